package org.fenmevex.moml.framework.pub.ui;

import android.text.style.URLSpan;
import android.view.View;

import org.fenmevex.moml.core.framework.LinkClickTask;
import org.fenmevex.moml.core.framework.MOMLBaseView;

/**
 * Replaces URLSpan's default action: posts a LinkClickTask on the view's handler 10 ms later.
 */
public class MOMLURLSpan extends URLSpan {
	private String url;
	public String scheme;
	public MOMLBaseView view;

	public MOMLURLSpan(String url, String scheme, MOMLBaseView _view) {
		super(url);
		this.url = url;
		this.scheme = scheme;
		this.view = _view;
	}

	@Override
	public void onClick(View arg0) {
		this.view.getHandler().postDelayed(new LinkClickTask(this), 10);			
	}
}
