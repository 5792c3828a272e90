/*
 * Shows a bottom-anchored, screen-wide text input in one of two layouts and hands the typed text
 * to a listener. Type 2 uses a layout with its own title view, a cancel button and a save button.
 * Any other type uses the window title and a single submit button. With text present, the first
 * back press only warns and a second one closes, so typed text is not lost by one stray press.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.common.Base;
import com.zalverex.common.MyApp;
import com.zalverex.ui.R;

/**
 * ClassName: CustomInputDialog <br/>
 * Function: 自定义输入对话框. <br/>
 */
public class CustomInputDialog extends Dialog {

	private String title;
	private String hint;
	private String content;
	/**
	 * Public, and null until onCreate assigns it from the layout.
	 */
	public EditText et_edit;
	private OnCustomDialogListener customDialogListener;
	private boolean isExit = false;// 控制点一次ESC后退不取消误操作
	private int type;// 弹框类型，type=1---系统默认weidget，type=2---自定义weidget

	/**
	 * @param context
	 *            上下文环境
	 * @param type
	 *            弹框类型
	 * @param title
	 *            标题
	 * @param hint
	 *            提示语
	 * @param content
	 *            默认文本
	 * @param customDialogListener
	 *            回调接口，回调向客户输入的内容
	 */
	public CustomInputDialog(Context context, int type, String title, String hint, String content, OnCustomDialogListener customDialogListener) {
		super(context, R.style.CustomFootbarDialog);
		// 自定义弹框或title为空时，去掉弹框标题，改为无标题样式
		if (type == 2 || Base.isEmpty(title)) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		this.type = type;
		this.title = title;
		this.hint = hint;
		this.content = content;
		this.customDialogListener = customDialogListener;
		this.isExit = false;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// 调用父类的onCreate否则抛出异常

		if (type == 2) {
			setContentView(R.drawable.customtextareadialog);
		} else {
			setContentView(R.drawable.custominputdialog);
		}

		// Not cancelable, so back never closes the dialog by itself; only the key listener below
		// dismisses on back.
		this.setCancelable(false);// back不直接取消，由按键监听处理

		this.setOnKeyListener(new DialogInterface.OnKeyListener() {// 已编辑内容时需按两次返回键才关闭
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Acts on key-up only, so one press counts once. With text present, the
						// first back arms isExit and warns; the next back, or any back with empty
						// text, dismisses.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {// 按下返回键
							if (!isExit && !Base.isEmpty(String.valueOf(et_edit.getText()))) {
								isExit = true;
								MyApp.toast("已编辑了内容，为防止误操作，请再按一次退出编辑", Toast.LENGTH_SHORT);
							} else {
								dialog.dismiss();
							}
						}
						return false;
					}
				});

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		lp.width = MyApp.screen_width;// 宽度设为屏幕宽度
		dialogWindow.setAttributes(lp);

		et_edit = (EditText) findViewById(R.id.et_edit);
		et_edit.setOnClickListener(new View.OnClickListener() {// 点击编辑框时重置退出标记

					@Override
					public void onClick(View v) {
						isExit = false;
					}
				});

		if (!Base.isEmpty(hint)) {
			et_edit.setHint(hint);
		}

		// 设置初始化文字
		if (!Base.isEmpty(content)) {
			et_edit.setText(content);
		}

		// Both layouts send their confirm button to clickListener; only type 2 also has a cancel
		// button.
		if (type == 2) {// 自定义弹框
			TextView tv_title = (TextView) findViewById(R.id.tv_title);
			if (!Base.isEmpty(title)) {
				tv_title.setText(title);
			}
			findViewById(R.id.btn_cannel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			Button btn_save = (Button) findViewById(R.id.btn_save);
			btn_save.setOnClickListener(clickListener);

		} else {// 系统默认气泡
			if (!Base.isEmpty(title)) {
				setTitle(title);
			}
			findViewById(R.id.btn_submit).setOnClickListener(clickListener);
		}
	}

	/**
	 * 需要向客户输出文本，所以继续接口回调。 具备多个button照样适用，因为取决于客户的inteface
	 */
	public interface OnCustomDialogListener {
		public void btn_submit(String str, CustomInputDialog custom_dialog);// 提交文本至客户
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does not dismiss the dialog; the listener receives it and must close it if needed.
			customDialogListener.btn_submit(String.valueOf(et_edit.getText()), CustomInputDialog.this);
		}
	};
}
