/*
 * Link span that handles clicks later: onClick posts a LinkClickTask for this span on the owning
 * view's handler after 10 ms, and the span carries the URL, callback method name and view.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.text.style.URLSpan;
import android.view.View;

import org.fenmevex.moml.core.framework.LinkClickTask;
import org.fenmevex.moml.core.framework.MOMLBaseView;

public class MOMLURLSpan extends URLSpan {
	private String url;
	public String onClickLinkMethodName;
	public MOMLBaseView view;

	public MOMLURLSpan(String url, String onClickLinkMethodName, MOMLBaseView view) {
		super(url);
		this.url = url;
		this.onClickLinkMethodName = onClickLinkMethodName;
		this.view = view;
	}

	@Override
	public void onClick(View widget) {
		this.view.getHandler().postDelayed(new LinkClickTask(this), 10);			
	}
}
