/*
 * Shows one of two drawables and keeps a boolean in step with it. check() and uncheck() set both,
 * toggle() flips through them, and every constructor starts unchecked.
 */
package com.zalverex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalverex.ui.R;

/**
 * ClassName: CheckBoxImage <br/>
 * Function: 模拟CheckBox的Image，带有check功能. <br/>
 */
public class CheckBoxImage extends ImageView {
	/**
	 * Changed only by check() and uncheck(), which also swap the drawable, so the two move
	 * together.
	 */
	private boolean checked = false; // 状态

	public CheckBoxImage(Context context) {
		super(context);
		init();
	}

	public CheckBoxImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CheckBoxImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		setImageResource(R.drawable.app_check_image_unchecked);
	}

	public void check() {
		checked = true;
		setImageResource(R.drawable.app_check_image_checked);
	}

	public void uncheck() {
		checked = false;
		setImageResource(R.drawable.app_check_image_unchecked);
	}

	public void toggle() {
		if (checked) {
			uncheck();
		} else {
			check();
		}
	}

	public boolean checked() {
		return checked;
	}
}
