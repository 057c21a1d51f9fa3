/*
 * A Runnable wrapper that lets a link tap be queued; when it runs, it passes the span's view,
 * function name and URL to MOMLContext.callFunction.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLURLSpan;

/**
 * A tapped link: calls the label's onClickLink function, which the span carries, with the URL.
 */
public class LinkClickTask implements Runnable {
	private final MOMLURLSpan span;

	public LinkClickTask(MOMLURLSpan span) {
		this.span = span;
	}

	@Override
	public void run() {
		// callFunction does nothing when the name is empty or no script handler is set.
		span.view.getMomlContext().callFunction(span.view, span.onClickLinkMethodName, span.getURL());
	}
}
