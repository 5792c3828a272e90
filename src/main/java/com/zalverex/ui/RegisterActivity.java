/*
 * Runs a sign-up screen with two paths: an index panel leads either to a couple-site form (a
 * domain plus a man's and a woman's account) or to a single-user form, and each back button
 * returns to the index. Each submit button checks its fields on the UI thread, shows a progress
 * dialog and starts a worker thread that posts to /m/register.aspx. The worker reports back to
 * mHandler with a message code. After a couple sign-up succeeds, the returned token is kept in
 * auto_login_token, and the success dialog starts AutoLoginThread for whichever account the user
 * picks. The worker threads set the auto_login fields before sending their message, and the
 * handler reads them only after it arrives.
 */
package com.zalverex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;

public class RegisterActivity extends BaseActivity {

	@Override
	public void create() {
		layout(R.layout.register);

		// loadViews looks views up by id, so it has to run after layout has set the content.
		loadViews();
	}

	/**
	 * The click handlers below switch panels by hiding one of these and showing another.
	 */
	private LinearLayout layout_register_index;
	private LinearLayout layout_register_qlv77;
	private LinearLayout layout_register_user;

	private Button btn_link_reg_qlv77;
	private Button btn_link_reg_user;

	private EditText edtDomain; // 网站域名
	private EditText edtMAccID; // 男人的用户名
	private EditText edtMAccPwd; // 男人的密码
	private EditText edtFAccID; // 女人的用户名
	private EditText edtFAccPwd; // 女人的密码
	private TextView btn_qlv77_return;
	private Button btn_reg_qlv77;

	private EditText edt_login_id;
	private EditText edt_password;
	private RadioGroup radio_but_sex;
	private TextView btn_user_return;
	private Button btn_reg_user;

	private TextView tv_domain_help;
	private TextView tv_main_url;
	private TextView tv_input_domain;

	/**
	 * auto_login_id is set by the success dialog ("1" for the man's account, "2" for the woman's).
	 * auto_login_token is set by RegstionThread and later by AutoLoginThread. Both are read by
	 * AutoLoginThread to build its request.
	 */
	private String auto_login_id = "";
	private String auto_login_token = "";
	private Json auto_login_json;
	/**
	 * Makes check_domain_input toast only on the first change of a run of rejected input; it goes
	 * back to true once the input is accepted again.
	 */
	private boolean input_domain_toast = true;
	/**
	 * 0 means no choice yet, 1 male, 2 female; the single-user submit refuses 0.
	 */
	private int user_sex = 0;

	protected void loadViews() {

		layout_register_index = (LinearLayout) findViewById(R.id.layout_register_index);
		layout_register_qlv77 = (LinearLayout) findViewById(R.id.layout_register_qlv77);
		layout_register_user = (LinearLayout) findViewById(R.id.layout_register_user);

		btn_link_reg_qlv77 = (Button) findViewById(R.id.btn_link_reg_qlv77);
		btn_link_reg_qlv77.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layout_register_index.setVisibility(View.GONE);
				layout_register_qlv77.setVisibility(View.VISIBLE);
			}
		});

		btn_link_reg_user = (Button) findViewById(R.id.btn_link_reg_user);
		btn_link_reg_user.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layout_register_index.setVisibility(View.GONE);
				layout_register_user.setVisibility(View.VISIBLE);
			}
		});

		// 立即体验
		edtDomain = (EditText) findViewById(R.id.edt_domain);
		ontextchanged(R.id.edt_domain, context, "check_domain_input");

		edtMAccID = (EditText) findViewById(R.id.edt_m_acc_id);
		edtMAccPwd = (EditText) findViewById(R.id.edt_m_acc_pwd);
		edtFAccID = (EditText) findViewById(R.id.edt_f_acc_id);
		edtFAccPwd = (EditText) findViewById(R.id.edt_f_acc_pwd);

		tv_domain_help = (TextView) findViewById(R.id.tv_domain_help);
		tv_domain_help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The help text is shown through NotifyActivity, with its options passed as
				// key:value strings to Json.parse.
				String body = "这里输入的是您在电脑网页上访问时的域名，"
						+ "例如，您输入的是abc，那么您在电脑上就可以在浏览器上输入http://site.example/abc 即可访问!";
				start_activity(NotifyActivity.class,
						Json.parse("body:" + body, "notification_id:0",
								"no_open_btn:true"));
			}
		});

		tv_main_url = (TextView) findViewById(R.id.tv_main_url);
		tv_input_domain = (TextView) findViewById(R.id.tv_input_domain);

		// 立即体验 -> 返回
		btn_qlv77_return = (TextView) findViewById(R.id.btn_qlv77_return);
		btn_qlv77_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				layout_register_qlv77.setVisibility(View.GONE);
				layout_register_index.setVisibility(View.VISIBLE);
			}
		});

		btn_reg_qlv77 = (Button) findViewById(R.id.btn_reg_qlv77);
		btn_reg_qlv77.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String str_domain = edtDomain.getText().toString().trim();
				// Logs the position of "?" in the domain, or -1 when there is none.
				log("char_chk", str_domain.indexOf("?") + "");
				// 信息检查
				int len_web_domain = str_domain.length();
				// Checks run in a fixed order and stop at the first failure, which toasts and
				// focuses that field. For example, a trimmed domain of "a" has length 1 and fails
				// here before any account is looked at.
				if (len_web_domain < 2 || len_web_domain > 20) {
					MyApp.toast("网站域名长度必须为2-20位!", 0);
					edtDomain.requestFocus();
				} else if (!Base.check_char(str_domain)) {
					MyApp.toast("网站域名只为能数字、字母或汉字!", 0);
					edtDomain.requestFocus();
				} else {
					int len_m_acc_id = edtMAccID.getText().toString().trim()
							.length();
					if (len_m_acc_id < 4 || len_m_acc_id > 20) {
						MyApp.toast("先生帐号长度必须为4-20位!", 0);
						edtMAccID.requestFocus();
					} else if (!Base.check_char(edtMAccID.getText().toString().trim())) {
						MyApp.toast("先生帐号只为能数字、字母或汉字!", 0);
						edtMAccID.requestFocus();
					} else {
						int len_m_acc_pwd = edtMAccPwd.getText().toString()
								.trim().length();
						// Passwords are only length-checked; they are not passed to check_char.
						if (len_m_acc_pwd < 3 || len_m_acc_pwd > 20) {
							MyApp.toast("先生登陆密码长度必须为3-20位!", 0);
							edtMAccPwd.requestFocus();
						} else {
							int len_f_acc_id = edtFAccID.getText().toString()
									.trim().length();
							if (len_f_acc_id < 4 || len_f_acc_id > 20) {
								MyApp.toast("女士帐号长度必须为4-20位!", 0);
								edtFAccID.requestFocus();
							} else if (!Base.check_char(edtFAccID.getText()
									.toString().trim())) {
								MyApp.toast("女士帐号只为能数字、字母或汉字!", 0);
								edtFAccID.requestFocus();
							} else {
								int len_f_acc_pwd = edtFAccPwd.getText()
										.toString().trim().length();
								if (len_f_acc_pwd < 3 || len_f_acc_pwd > 20) {
									MyApp.toast("女士登陆密码长度必须为3-20位!", 0);
									edtFAccPwd.requestFocus();
								} else {
									// Both ids are trimmed and compared with equals, so the check
									// is case-sensitive: "Abcd" and "abcd" count as different.
									if (edtMAccID.getText().toString().trim().equals(edtFAccID
											.getText().toString().trim())) {
										MyApp.toast("先生帐号和女士帐号不能相同!", 0);
									} else {
										// The progress dialog stays up until mHandler dismisses it
										// when the reply arrives.
										MyApp.dialog(context, "正在提交中...", false);
										// 网站注册判断
										new RegstionThread().start();
									}
								}
							}
						}
					}
				}
			}
		});

		// 个人体验
		edt_login_id = (EditText) findViewById(R.id.edt_login_id);
		edt_password = (EditText) findViewById(R.id.edt_password);

		radio_but_sex = (RadioGroup) findViewById(R.id.radio_but_sex);
		radio_but_sex
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					// Any other checkedId leaves user_sex unchanged.
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radio_male) {
							user_sex = 1;
						} else if (checkedId == R.id.radio_female) {
							user_sex = 2;
						}
					}
				});

		// 个人注册 -> 返回
		btn_user_return = (TextView) findViewById(R.id.btn_user_return);
		btn_user_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				layout_register_user.setVisibility(View.GONE);
				layout_register_index.setVisibility(View.VISIBLE);
			}
		});

		btn_reg_user = (Button) findViewById(R.id.btn_reg_user);
		btn_reg_user.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 信息检查
				int len_acc_id = edt_login_id.getText().toString().trim()
						.length();
				if (len_acc_id < 4 || len_acc_id > 20) {
					MyApp.toast("帐号长度必须为4-20位!", 0);
					edt_login_id.requestFocus();
				} else if (!Base.check_char(edt_login_id.getText().toString().trim())) {
					MyApp.toast("帐号只为能数字、字母或汉字!", 0);
					edt_login_id.requestFocus();
				} else {
					int len_acc_pwd = edt_password.getText().toString().trim()
							.length();
					if (len_acc_pwd < 3 || len_acc_pwd > 20) {
						MyApp.toast("登陆密码长度必须为3-20位!", 0);
						edt_password.requestFocus();
					} else {
						if (user_sex == 0) {
							MyApp.toast("请选择您的性别!", 0);
						} else {
							MyApp.dialog(context, "正在提交中...", false);
							// 个人注册判断
							new RegstionUserThread().start();
						}
					}
				}
			}
		});

		// Help opens with show_type 2, and the feedback button opens FeedbackActivity.
		onclick(R.id.btn_help, HelpActivity.class, Json.parse("show_type:2"));
		onclick(R.id.btn_fb, FeedbackActivity.class);
	}

	// 网站域名输入
	public void check_domain_input() {
		// The length is counted on the untrimmed text. With 2 or more characters the preview is
		// shown, so "ab" shows it; with fewer, "a" for instance, the help text comes back and the
		// preview is cleared.
		int domain = edtDomain.getText().length();
		if (domain > 1) {
			tv_domain_help.setVisibility(View.GONE);
			tv_main_url.setVisibility(View.VISIBLE);
			tv_input_domain.setVisibility(View.VISIBLE);
			String new_str = Base.replace_char(edtDomain.getText().toString());
			// If replace_char returns text of the same length, the text is echoed into the
			// preview. Otherwise the preview keeps its last accepted text, and the toast fires
			// once until the input is accepted again.
			if (new_str.length() == domain) {
				tv_input_domain.setText(edtDomain.getText());
				input_domain_toast = true;
			} else {
				if (input_domain_toast) {
					MyApp.toast("网站域名只为能数字、字母或汉字!", 0);
				}
				input_domain_toast = false;
			}
		} else {
			tv_domain_help.setVisibility(View.VISIBLE);
			tv_main_url.setVisibility(View.GONE);
			tv_input_domain.setVisibility(View.GONE);
			tv_input_domain.setText("");
		}
	}

	/**
	 * Handles the workers' codes: 0 couple registered, 1 failure carrying errorMessage, 2
	 * auto-login succeeded, 3 auto-login failed, 4 single user registered. Each code first
	 * dismisses the progress dialog.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			MyApp.dialog_dismiss();
			switch (msg.what) {
			// 注册成功
			case 0:
				AlertDialog.Builder regDlg = new AlertDialog.Builder(context);
				// The dialog can't be cancelled, so the only way out is to pick one of the two
				// accounts to log in with.
				regDlg.setCancelable(false);
				regDlg.setTitle("注册成功");
				regDlg.setMessage("欢迎你们加入七夕情侣网，接下来你们可以开启幸福之旅了！");
				regDlg.setPositiveButton("男帐号登陆",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								auto_login_id = "1";
								MyApp.dialog(context, "正在登陆中...", false);
								new AutoLoginThread().start();
							}
						});
				regDlg.setNegativeButton("女帐号登陆",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								auto_login_id = "2";
								MyApp.dialog(context, "正在登陆中...", false);
								new AutoLoginThread().start();
							}
						});
				Dialog dialog = regDlg.create();
				dialog.show();
				break;
			// 注册失败
			case 1:
				String errorMsg = msg.getData().getString("errorMessage");
				dialog_alert("提示", err(errorMsg));
				break;
			// 自动登录成功
			case 2:
				// auto_login_json was stored by AutoLoginThread before it sent code 2.
				User.set_love(auto_login_json);
				MyApp.xg_reg();
				start_activity(Qlv77Activity.class);

				// 记录自动登录信息
				log("auto_login", "yes");

				MyApp.toast("注册成功!", 0);

				// finish removes this screen, so going back from Qlv77Activity does not return to
				// registration.
				finish();
				break;
			// 自动登录失败
			case 3:
				// If auto-login fails, the user is sent to the login screen instead.
				start_activity(LoginActivity.class, true);
				break;
			case 4: // 个人注册成功
				MyApp.toast("注册成功!", 1);
				start_activity(RegWaitActivity.class, true);
				break;
			}
		}
	};

	/* 网站注册判断 */
	private class RegstionThread extends Thread {
		public void run() {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// The domain is sent twice, as both txt_domain and txt_web_name. The fields are read
			// from this worker thread.
			String[] params = {
					"txt_domain:"
							+ edtDomain.getText().toString().trim(),
					"txt_web_name:"
							+ edtDomain.getText().toString().trim(),
					"txt_m_acc_id:" + edtMAccID.getText().toString().trim(),
					"txt_m_acc_pwd:" + edtMAccPwd.getText().toString().trim(),
					"txt_f_acc_id:" + edtFAccID.getText().toString().trim(),
					"txt_f_acc_pwd:" + edtFAccPwd.getText().toString().trim() };
			String result = MyApp.http("/m/register.aspx", params);
			log("web", result);

			Json json = Json.parse(result);
			// A reply with "i" equal to 0 means success and carries the login token in "t"; any
			// other value carries its message in "s".
			if (json.num("i") == 0) {
				msg.what = 0;
				auto_login_token = json.str("t");
			} else {
				msg.what = 1;
				bundle.putString("errorMessage", json.str("s"));
			}

			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/* 个人注册判断 */
	private class RegstionUserThread extends Thread {
		public void run() {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			String[] params = { "login_id:" + edt_login_id.getText().toString().trim(),
					"password:" + edt_password.getText().toString().trim(),
					"sex:" + user_sex, "t:reg_user" };
			String result = MyApp.http("/m/register.aspx", params);
			log("web", result);

			Json json = Json.parse(result);
			if (json.num("i") == 0) {
				msg.what = 4;
				// On success the whole reply is handed to User.set_user_temp before
				// RegWaitActivity opens.
				User.set_user_temp(json);
			} else {
				msg.what = 1;
				bundle.putString("errorMessage", json.str("s"));
			}

			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/* 自动登录 */
	private class AutoLoginThread extends Thread {
		public void run() {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// The token and the chosen account, "1" or "2", go in the query string.
			String result = MyApp.http("/m/register.aspx?reg_login="
					+ auto_login_token + "&uid=" + auto_login_id);
			log("AutoLoginThread", result + "");

			Json json = Json.parse(result);
			if (json.num("i") == 0) {
				msg.what = 2;
				User.set_user(json);

				auto_login_json = json;
				// The token is replaced by the "token" field of the login reply.
				auto_login_token = json.str("token");

			} else {
				msg.what = 3;
			}

			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

}
