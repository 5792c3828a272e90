/*
 * Builds the settings screen for a logged-in user: it links each row to its target activity or
 * handler, shows the stored love style and avatar corner radius as two-option toggles, counts
 * cached notifications by type and shows whether a gesture password is stored. The view fields are
 * looked up only inside the login branch of create, so set_love_style and set_head_round_radius
 * must not run before it or when logged out. Toggle clicks pass isSave true so the choice is
 * saved, while create passes false just to paint the current values. The gesture row starts
 * SudokuLoginActivity with request code 1, and onactivityresult reads the stored password again to
 * update the label.
 */
package com.zalverex.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.JsonArray;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.UpdateApk;

public class SettingsActivity extends BaseActivity
{

	private TextView tv_notify_system_count;
	private TextView tv_notify_user_count;
	private TextView tv_notify_follow_count;
	private LinearLayout layout_love_style_0;
	private LinearLayout layout_love_style_1;
	private TextView tv_love_style_0;
	private TextView tv_love_style_1;
	private LinearLayout layout_head_round_radius_0;
	private LinearLayout layout_head_round_radius_1;
	private TextView tv_head_round_radius_0;
	private TextView tv_head_round_radius_1;
	
	@Override
	public void create()
	{
		layout(R.layout.setting);
		set_text(R.id.title, "系统设置");

		if (is_login())
		{
			tv_notify_system_count = (TextView) findViewById(R.id.tv_notify_system_count);
			tv_notify_user_count = (TextView) findViewById(R.id.tv_notify_user_count);
			tv_notify_follow_count = (TextView) findViewById(R.id.tv_notify_follow_count);

			onclick(R.id.layout_notifys, NotifyListActivity.class);
			onclick(R.id.layout_update_love, SettingUserInfoActivity.class, Json.parse("set_type:2"));
			onclick(R.id.layout_update_user, SettingUserInfoActivity.class, Json.parse("set_type:1"));
			// The love user's id is read once here, so this link keeps that id even if MyApp.user
			// changes while the screen is open.
			onclick(R.id.layout_look_loveuser, UserInfoActivity.class,Json.parse("user_id:"+MyApp.user.str("love_user_id")));
			layout_love_style_0 = (LinearLayout) find(R.id.layout_love_style_0);
			layout_love_style_1 = (LinearLayout) find(R.id.layout_love_style_1);
			tv_love_style_0 = text_view(R.id.tv_love_style_0);
			tv_love_style_1 = text_view(R.id.tv_love_style_1);

			// The array holds the arguments for set_love_style: the chosen item, and true so the
			// choice is saved.
			onclick(layout_love_style_0, context, "set_love_style", new Object[] { 0, true });
			onclick(layout_love_style_1, context, "set_love_style", new Object[] { 1, true });
			
			layout_head_round_radius_0 = (LinearLayout) find(R.id.layout_head_round_radius_0);
			layout_head_round_radius_1 = (LinearLayout) find(R.id.layout_head_round_radius_1);
			tv_head_round_radius_0 = text_view(R.id.tv_head_round_radius_0);
			tv_head_round_radius_1 = text_view(R.id.tv_head_round_radius_1);

			// The left option passes 128 and the right passes 0; set_head_round_radius highlights
			// the right option only for 0, so any other stored value shows the left one selected.
			onclick(layout_head_round_radius_0, context, "set_head_round_radius", new Object[] { 128, true });
			onclick(layout_head_round_radius_1, context, "set_head_round_radius", new Object[] { 0, true });

			onclick(R.id.layout_function, SettingFunctionActivity.class);
			
			// An empty value under the per-user key locus_password_<user_id> means no gesture
			// password is set; the same key is read and cleared elsewhere in this screen and by
			// SudokuLoginActivity.
			if(!Base.isEmpty(MyApp.getStoredValue("locus_password_" + MyApp.user.str("user_id"))))
			{
				set_sudoku_login(true);
			}
			onclick(R.id.layout_sudoku,new View.OnClickListener()
			{

				public void onClick(View v)
				{
					if (Base.isEmpty(MyApp.getStoredValue("locus_password_" + MyApp.user.str("user_id"))))
					{
						// Request code 1 is the value onactivityresult checks before it refreshes
						// the label after setup.
						start_activity_for_result(SudokuLoginActivity.class,1,"exec_type:setup_pass");
					}
					else
					{
						dialog_yes_or_no("您确定要清除手势密码吗？", "是的", "取消", context, "sudoku_login_close");
					}
				}
				
			});
			onclick(R.id.layoutHelp, HelpActivity.class);
			onclick(R.id.layoutCheckUpdate, new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					new UpdateApk(context).get_service_version();
				}
			});
			onclick(R.id.layoutFeedback, FeedbacksActivity.class);
			onclick(R.id.layoutAbout, AboutActivity.class);
			onclick(R.id.btn_exit_login, new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					dialog_yes_or_no("确定要注销登录吗？", "确定", "取消", context, "logout");
				}
			});

			// With isSave false the stored choices are repainted without being saved again or
			// raising a toast; a missing head_round_radius falls back to 0, which selects the
			// right option.
			set_love_style(MyApp.user.num("love_style"), false);
			set_head_round_radius(MyApp.user_data.num("head_round_radius", 0), false);

			JsonArray notify_jsons = JsonArray.parse(Json.parse_jarr(MyApp.get("notifys_" + MyApp.user.str("user_id"))));

			// Any type other than 2 or 3, including a missing one, counts as a system
			// notification. Example: types 1, 2, 5, 3, 3 give system 2, user 1, follow 2.
			int notify_type_1 = 0, notify_type_2 = 0, notify_type_3 = 0;
			for (Json j : notify_jsons)
			{
				if (j.num("type") == 1)
				{
					notify_type_1++;
				}
				else if (j.num("type") == 2)
				{
					notify_type_2++;
				}
				else if (j.num("type") == 3)
				{
					notify_type_3++;
				}
				else
				{
					notify_type_1++;
				}
			}
			tv_notify_system_count.setText("" + notify_type_1);
			tv_notify_user_count.setText("" + notify_type_2);
			tv_notify_follow_count.setText("" + notify_type_3);
		}
	}

	public void set_love_style(int item, boolean isSave)
	{
		// Only item 1 selects the second option; every other value selects the first. The dark
		// text colour marks the selected option and the grey one marks the other.
		if (item == 1)
		{
			layout_love_style_0.setBackgroundResource(R.drawable.notify_space_0);
			layout_love_style_1.setBackgroundResource(R.drawable.notify_space_4);

			tv_love_style_0.setTextColor(Color.rgb(161, 161, 161));
			tv_love_style_1.setTextColor(Color.rgb(20, 31, 64));
		}
		else
		{
			layout_love_style_0.setBackgroundResource(R.drawable.notify_space_1);
			layout_love_style_1.setBackgroundResource(R.drawable.notify_space_0);

			tv_love_style_0.setTextColor(Color.rgb(20, 31, 64));
			tv_love_style_1.setTextColor(Color.rgb(161, 161, 161));
		}

		if (isSave)
		{
			// The item is handed to save_love_style behind a waiting dialog rather than saved
			// inline, since saving makes an HTTP request.
			dialog_waiting(false, context, "save_love_style", "正在提交中..", item);

		}
	}

	public void set_head_round_radius(int round_radius, boolean isSave)
	{
		if (round_radius == 0)
		{
			layout_head_round_radius_0.setBackgroundResource(R.drawable.notify_space_0);
			layout_head_round_radius_1.setBackgroundResource(R.drawable.notify_space_1);

			tv_head_round_radius_0.setTextColor(Color.rgb(161, 161, 161));
			tv_head_round_radius_1.setTextColor(Color.rgb(20, 31, 64));
		}
		else
		{
			layout_head_round_radius_0.setBackgroundResource(R.drawable.notify_space_1);
			layout_head_round_radius_1.setBackgroundResource(R.drawable.notify_space_0);

			tv_head_round_radius_0.setTextColor(Color.rgb(20, 31, 64));
			tv_head_round_radius_1.setTextColor(Color.rgb(161, 161, 161));
		}

		// Unlike the love style, the radius is kept only in local user_data, and no server call is
		// made.
		if (isSave)
		{
			MyApp.user_data.set("head_round_radius", round_radius);
			MyApp.save_data("user_data", MyApp.user_data);
			MyApp.toast("数据保存成功，在首页刷新后即可看到效果！", 0);
		}
	}
	public void save_love_style(int item)
	{
		// The local copy is written before the request, so it keeps the new style even when the
		// server reports failure.
		MyApp.user.set("love_style", item);
		MyApp.user.save("user");
		
		String result = MyApp.http("/m/settings.aspx?t=3&style_item=" + item);
		
		Json json = get_data(result);
		
		// A result whose i is -9 gets no toast at all; otherwise 0 means success and any other
		// value means failure. The toast is posted through MyApp.ui_handler rather than shown from
		// this method's thread.
		if (json.num("i") != -9)
		{
			MyApp.ui_handler.post(new Prunnable(json)
			{
				public void run()
				{
					if (((Json) params[0]).num("i") == 0)
					{
						MyApp.toast("数据保存成功，在首页刷新后即可看到效果！");
					}
					else
					{
						MyApp.toast("保存失败了哦");
					}
				}
			});
		}
	}
	
	/**
	 * Writing an empty string clears the password, because the rest of the code treats an empty
	 * value as not set.
	 */
	public void sudoku_login_close()
	{
		set_sudoku_login(false);
		MyApp.setStoredValue("locus_password_" + MyApp.user.str("user_id"), "");
	}
	
	//切换手势密码已开启/未开启的提示文字
	private void set_sudoku_login(boolean b)
	{
		if(b)
		{
			show(R.id.tv_sudoku_login_close);
			hide(R.id.tv_sudoku_login_open);
		}
		else
		{
			hide(R.id.tv_sudoku_login_close);
			show(R.id.tv_sudoku_login_open);
		}
	}
	
	/*
	 * 判断设置手势密码是否成功，如果用户已经退出提交了，也认为它的手势失败
	 */
	@Override
	public void onactivityresult(int requestCode,Intent data)
	{
		// The stored value is read back instead of the result intent, so a setup that was
		// abandoned or mismatched leaves the label showing not set.
		if(requestCode == 1)
		{
			if(Base.isEmpty(MyApp.getStoredValue("locus_password_" + MyApp.user.str("user_id"))))
				set_sudoku_login(false);
			else
				set_sudoku_login(true);
		}
	}
}
