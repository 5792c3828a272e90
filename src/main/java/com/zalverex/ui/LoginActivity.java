/*
 * Signs a user in with a name and password and routes by the server's i code. A login click checks
 * for empty fields and network, then sends trimmed credentials through submit_server_data_nocache;
 * the answer arrives in submit_result. Success stores the user and opens the main screen, a
 * pending account opens the waiting screen, and repeated wrong passwords offer a search for the
 * account.
 */
package com.zalverex.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 用户登录
 */
public class LoginActivity extends BaseActivity {

	private Button btnLogin;
	private TextView btnRegister;
	private EditText edtName;
	private EditText edtPassword;
	private int err_count = 0;
	private boolean clear_locus_password = false;

	@Override
	public void create() {
		layout(R.layout.login);

		// Only the exact value "yes" turns on clearing of the gesture password after login.
		clear_locus_password = intent.str("clear_locus_password").equals(
				"yes");
		loadViews();
	}

	protected void loadViews() {
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnRegister = (TextView) findViewById(R.id.btn_reg);
		edtName = (EditText) findViewById(R.id.edt_name);
		edtName.setText(MyApp.getStoredValue("last_login_id"));
		edtPassword = (EditText) findViewById(R.id.edt_pwd);

		// 点击注册
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!MyApp.networkAvailable(context)) {
					MyApp.toast("网络还未打开哦！", 0);
					return;
				}
				start_activity(RegisterActivity.class);
			}
		});

		// 登录按钮
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fields are checked after trimming, so input made only of spaces counts as empty.
				if (edtName.getText().toString().trim().length() == 0) {
					MyApp.toast("请输入用户名!", 0);
					return;
				}
				if (edtPassword.getText().toString().trim().length() == 0) {
					MyApp.toast("请输入密码!", 0);
					return;
				}
				if (!MyApp.networkAvailable(context)) {
					MyApp.toast("网络还未打开哦！", 0);
					return;
				} else {
					MyApp.dialog(context, "正在登录中...", false);
					submit_server_data_nocache("/m/login.aspx",
							"uid:" + edtName.getText().toString().trim(),
							"pwd:" + edtPassword.getText().toString().trim());
				}
			}
		});

		onclick(R.id.btn_help, HelpActivity.class, Json.parse("show_type:2"));
		onclick(R.id.btn_fb, FeedbackActivity.class);

	}

	@Override
	public void submit_result(Json json) {
		// The counter gives one retry: the first failure makes it 1, the second makes it 2, which
		// is over 1, so it resets to 0 and offers search_user.
		if (json.num("i") == -1 || json.num("i") == -2) {
			MyApp.toast("用户名或密码不正确！", 1);
			err_count++;
			if (err_count > 1) {
				err_count = 0;
				dialog_yes_or_no(
						"密码忘记了？要不要试逐步输入些信息来获得些提示？",
						"好的", "我再试试", context, "search_user");
			}
		} else if (json.num("i") == 0) {// 登录成功

			User.set_user(json);// 设置用户
			User.set_love(json);// 设置love
			if (clear_locus_password) {
				MyApp.toast("登录成功，手势解锁密码被清除，请重设!", 0);
				// MyApp.user is read after User.set_user, and an empty stored value clears this
				// user's gesture password.
				MyApp.setStoredValue("locus_password_"
						+ MyApp.user.str("user_id"), "");
			} else
				MyApp.toast("登录成功!", 0);

			MyApp.xg_reg();

			MyApp.isLocusPass = false;
			start_activity(Qlv77Activity.class);
			finish();
		} else if (json.num("i") == 2) {
			// An i of 2 stores only a temporary user and opens the registration waiting screen
			// rather than the main one.
			User.set_user_temp(json);// 设置用户
			MyApp.toast("登录成功!", 0);
			start_activity(RegWaitActivity.class);
			finish();
		} else {
			MyApp.toast(err(json.str("s")), 0);
		}
	}

	public void search_user() {
		// The typed account name is passed on as the search key.
		start_activity(SearchLoveActivity.class, Json.parse("key_text:"
				+ edtName.getText().toString().trim()));
	}

	// 延时一秒后弹出键盘
	@Override
	public void onstart() {
		final Timer tim = new Timer();
		// TimerTask runs on the Timer's own thread, not the UI thread, after 1000 ms; the thread
		// ends after it.
		tim.schedule(new TimerTask() {
			@Override
			public void run() {
				show_key();
				tim.cancel();
			}
		}, 1000);
	}
	
	/**
	 * Backing out sets both global flags before the screen closes.
	 */
	public boolean onback() {
		MyApp.isLocusPass = true;
		MyApp.isProgramExit = true;
		finish();
		return false;
	}
}
