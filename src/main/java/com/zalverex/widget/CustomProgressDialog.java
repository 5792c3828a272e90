/*
 * Builds the waiting dialog on the topmost parent activity with the given cancel setting, and
 * fills in its message once the content is set. The turning image starts when the window gains
 * focus.
 */
package com.zalverex.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.ui.R;

/**
 * The waiting dialog: a turning image and a message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context, boolean cancelable) {
		// A tab's activity has no window of its own to show a dialog on: its top parent has.
		while (context instanceof Activity && ((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.drawable.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCancelable(cancelable);
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Drawable loading = ((ImageView) findViewById(R.id.loadingImageView)).getDrawable();
		// An AnimationDrawable animates only once its window is shown, so start waits for the
		// focus change rather than creation.
		if (loading instanceof AnimationDrawable) {
			((AnimationDrawable) loading).start();
		}
	}

	public CustomProgressDialog setMessage(String message) {
		((TextView) findViewById(R.id.tv_loadingmsg)).setText(message);
		return this;
	}
}
