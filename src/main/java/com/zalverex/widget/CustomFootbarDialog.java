/*
 * Shows a bottom-anchored, screen-wide panel that forwards each tap to the listener given at
 * construction and then closes itself. onCreate inflates the layout, sizes the window and wires
 * three title buttons to title_click and eight function entries to function_click. If the current
 * user's love_style is 1, the title bar background is swapped.
 */
package com.zalverex.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalverex.common.MyApp;
import com.zalverex.ui.R;

/**
 * ClassName: CustomFootbarDialog <br/>
 * Function: 自定义选择器Dialog. <br/>
 */
public class CustomFootbarDialog extends Dialog {
	/**
	 * back回调的pos：0-down; 1-left; 2-right
	 */
	private OnCustomDialogListener customDialogListener;

	/**
	 * Both click handlers call this listener without a null check, so it must not be null.
	 */
	public CustomFootbarDialog(Context context, OnCustomDialogListener customDialogListener) {
		super(context, R.style.CustomFootbarDialog);
		setCancelable(true);
		this.customDialogListener = customDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_footbar_exec);
		setCancelable(true);
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {// 按下返回键时关闭对话框
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Dismisses on back but returns false, so the key still reaches the normal
						// dialog handling.
						if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下返回键
							dialog.dismiss();
						}
						return false;
					}
				});

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		lp.width = MyApp.screen_width;// 宽度设为屏幕宽度
		dialogWindow.setAttributes(lp);

		((View) findViewById(R.id.btn_footbar_exec_title_down)).setOnClickListener(title_click);
		((View) findViewById(R.id.btn_footbar_exec_title_left)).setOnClickListener(title_click);
		((View) findViewById(R.id.btn_footbar_exec_title_right)).setOnClickListener(title_click);

		((View) findViewById(R.id.layout_footbar_function_addblog)).setOnClickListener(function_click);
		((View) findViewById(R.id.layout_footbar_function_addphoto)).setOnClickListener(function_click);
		findViewById(R.id.layout_footbar_function_blogs).setOnClickListener(function_click);
		findViewById(R.id.layout_footbar_function_photomanage).setOnClickListener(function_click);
		findViewById(R.id.layout_footbar_function_memorialday).setOnClickListener(function_click);
		findViewById(R.id.layout_footbar_function_notepad).setOnClickListener(function_click);
		findViewById(R.id.layout_footbar_function_notify).setOnClickListener(function_click);
		((View) findViewById(R.id.layout_footbar_function_feedback)).setOnClickListener(function_click);

		if (MyApp.user.num("love_style") == 1) {
			((View) findViewById(R.id.layout_footbar_exec_title)).setBackgroundResource(R.drawable.profile_footbar_bg_blue);
		}
	}

	// 直接点击跳转
	private View.OnClickListener title_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Maps the pressed button to pos: left gives 1, right gives 2, and the down button or
			// any other view gives 0.
			int pos = 0;
			int id = v.getId();
			if (id == R.id.btn_footbar_exec_title_left) {
				pos = 1;
			} else if (id == R.id.btn_footbar_exec_title_right) {
				pos = 2;
			}
			customDialogListener.back(pos, CustomFootbarDialog.this);
			dismiss();
		}
	};

	public interface OnCustomDialogListener {// 底栏操作的回调接口
		public void back(int pos, CustomFootbarDialog footbar_dialog);

		public void function(int function_id, CustomFootbarDialog footbar_dialog);
	}

	private View.OnClickListener function_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyApp.log("function_click", "" + v.getId());
			// The view's resource id is passed as function_id, so the listener must compare it
			// with the layout's R.id values.
			customDialogListener.function(v.getId(), CustomFootbarDialog.this);
			dismiss();
		}
	};

}
