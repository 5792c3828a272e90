/*
 * Slides itself by translation rather than relayout, showing at most one of the two side panels
 * given to setBrotherLayout, which must be called before setPage.
 */
package com.zalverex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The home's centre page. Page 1 slides it right to show the left panel, page 2 slides it left
 * to show the right panel, and page 0 brings it back and hides both panels.
 */
public class HomeCenterLayout extends LinearLayout {
	private LinearLayout left, right;
	private int page = 0;

	public HomeCenterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBrotherLayout(LinearLayout left, LinearLayout right) {
		this.left = left;
		this.right = right;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
		// Any page other than 1 or 2 hides both panels and centres the page.
		left.setVisibility(page == 1 ? View.VISIBLE : View.GONE);
		right.setVisibility(page == 2 ? View.VISIBLE : View.GONE);
		// The centre keeps 64dp on screen beside the panel, which leaves that much margin.
		float shift = getWidth() - 64 * getResources().getDisplayMetrics().density;
		setTranslationX(page == 1 ? shift : page == 2 ? -shift : 0);
	}
}
