/*
 * A container control that adds nothing to MOMLBaseView; its constructor passes parentLayout on,
 * so the base adds this view to it, or to the context's root view when it is null.
 */
package org.fenmevex.moml.framework.pub.ui;

import org.fenmevex.moml.core.framework.ElementInfo;
import org.fenmevex.moml.core.framework.MOMLBaseView;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * The container control: the controls made with it as their parent are placed inside it.
 */
public class MOMLUIFrameLayout extends MOMLBaseView {

	public MOMLUIFrameLayout(MOMLContext momlContext, MOMLUIFrameLayout parentLayout, ElementInfo elementInfo) {
		super(momlContext, parentLayout, elementInfo);
	}
}
