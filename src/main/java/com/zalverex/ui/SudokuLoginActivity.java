/*
 * Draws a gesture pattern and either checks it against the per-user stored password to unlock the
 * app, or records a new one by asking for it twice. The mode comes from the exec_type extra, and
 * onstart switches to setup when nothing is stored. The completion listener reads isLogin on each
 * completion, so that switch takes effect. A successful setup stores the pattern under
 * locus_password_<user_id> and returns setup_status:1 to the caller.
 */
package com.zalverex.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.widget.LocusPasswordView;

public class SudokuLoginActivity extends BaseActivity
{
	private LocusPasswordView lpv; // 密码设置控件
	private boolean isLogin = true; // 是登陆状态还是设置状态，登陆状态需要顶部显示头像、而设置状态显示提示文字
	private String firstPassword = ""; // 设置手势密码时用到，表示第一次输入的手势密码

	private int err_count = 0;

	@Override
	public void create()
	{
		layout(R.layout.sudoku_login);

		// Only exec_type setup_pass selects setup; any other value opens the screen in unlock
		// mode.
		isLogin = !intent.str("exec_type").equals("setup_pass");
		
		if (isLogin)
		{
			hide(R.id.tv_sudoku_title);
			show(R.id.userPhoto);
			FileUtil.download(image_view(R.id.userPhoto), MyApp.user.str("head"));
		}

		onclick(R.id.btn_get_pass, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog_yes_or_no("您可以重新登陆来清掉手势解锁密码，登陆成功后您可以通过<个人设置>来重置解锁密码！", "登陆解锁", "我再想想", context, "clear_sudoku_login");
			}
		});

		lpv = (LocusPasswordView) findViewById(R.id.mLocusPassWordView);
		lpv.setOnCompleteListener(new LocusPasswordView.OnCompleteListener()
		{

			public void onComplete(String mPassword)
			{
				log("mPassword", "onComplete isLogin:" + isLogin);
				if (isLogin)
				{
					if (verifyPassword(mPassword))
					{
						// Clearing MyApp.isLocusPass before opening Qlv77Activity records that the
						// unlock passed.
						MyApp.isLocusPass = false;
						start_activity(Qlv77Activity.class);
						finish();
					}
					else
					{
						// The recovery button appears after the third wrong attempt, when
						// err_count reaches 3, the first value above 2.
						err_count ++;
						MyApp.toast("密码输入错误,请重新输入", 0);
						lpv.clearPassword();
						
						if(err_count > 2)
						{
							show(R.id.btn_get_pass);
						}
					}
				}
				else
				{
					// An empty firstPassword means no first entry has been made yet. Every outcome
					// of the second entry resets it to empty, so a mismatch starts setup again
					// from the first entry.
					if ("".equals(firstPassword))
					{
						firstPassword = mPassword;
						MyApp.toast("请再次输入确认", 0);
						lpv.clearPassword();
					}
					else
					{
						if (firstPassword.equals(mPassword))
						{
							firstPassword = "";
							MyApp.setStoredValue("locus_password_" + MyApp.user.str("user_id"), mPassword);
							MyApp.toast("设置成功，下次访问时将需要滑动解锁", 1);
							start_activity_set_result(true,Json.parse("setup_status:1"));
						}
						else
						{
							firstPassword = "";
							MyApp.toast("两次输入的密码不一致，请重新输入！", 0);
							lpv.clearPassword();
						}
					}
				}
			}
		});
	}

	/**
	 * 未设置手势密码时提示先设置，否则提示输入手势密码
	 */
	@Override
	public void onstart()
	{
		TextView toastTv = (TextView) findViewById(R.id.tv_sudoku_title);
		if (getPassword().equals(""))
		{
			MyApp.toast("您还没有设置手势解锁密码，请先设置一个吧！", 0);
			isLogin = false;
		}
		else
		{
			toastTv.setText("请输入手势密码");
			lpv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 点击“我忘记了”帮助用户清除手势密码
	 */
	public void clear_sudoku_login()
	{
		// The clear_locus_password extra asks LoginActivity to clear the password after a fresh
		// login, and this screen finishes so it cannot be reached by going back.
		Intent intent1 = new Intent(this, LoginActivity.class);
		intent1.putExtra("clear_locus_password", "yes");
		startActivity(intent1);
		this.finish();
	}

	/**
	 * 获取已保存的手势密码
	 */
	private String getPassword()
	{
		return MyApp.getStoredValue("locus_password_" + MyApp.user.str("user_id"));

	}

	/**
	 * 校验密码
	 * 
	 * @param inputPsw
	 *            输入的密码
	 * @return
	 */
	public boolean verifyPassword(String inputPsw)
	{
		boolean verify = false;
		// Empty input is rejected, so nothing matches while no password is stored.
		if (!Base.isEmpty(inputPsw) && inputPsw.equals(getPassword()))
		{
			verify = true;
		}
		return verify;
	}

}
