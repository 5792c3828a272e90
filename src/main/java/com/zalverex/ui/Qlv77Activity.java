/*
 * Home screen of the app, built in create in a fixed order: it first redirects to the
 * registration-wait, login or pattern-lock screen and stops there, then adds three tabs filled
 * from MyApp.love and wires a three-pane layout. HomeCenterLayout holds the pane state as page 0
 * (center), 1 (left) or 2 (right); home_pos, the footer dialog and onback all move between these
 * pages. Incoming notification extras can open a user page or the notify list right after setup.
 * Back returns to page 0 first, and only a second press within 1700 ms leaves the app.
 */
package com.zalverex.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.common.Base;
import com.zalverex.common.BaseTabActivity;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.UpdateApk;
import com.zalverex.common.User;
import com.zalverex.widget.CustomFootbarDialog;
import com.zalverex.widget.HomeCenterLayout;
import com.zalverex.widget.SoftAdapter;

/***
 * 应用程序首个页面
 */
@SuppressWarnings("deprecation")
public class Qlv77Activity extends BaseTabActivity {
	private ImageView userPhoto;
	private SoftAdapter adapter;
	public static boolean slide_menu_state = false;
	private final static int SETTING_HEADIMAGE = 2; // 更换头像
	private HomeCenterLayout centerLayout;

	@Override
	public void create() {
		layout(R.layout.qlv77_love);

		// Cleared on every create because onback and the exit menu item set it to true just before
		// finish.
		MyApp.isProgramExit = false;

		// The temporary-login check must come before the full-login check; each redirect returns
		// so none of the layout wiring below runs.
		if (User.isLoginTemp()) {
			start_activity(RegWaitActivity.class, true);
			return;
		}

		if (!User.isLogin()) {
			start_activity(LoginActivity.class, true);
			return;
		}

		// The pattern lock is demanded only when isLocusPass is set and a non-empty value is
		// stored under locus_password_ plus the user id; onback sets isLocusPass on a double-back
		// exit, so a later create in the same process asks for the pattern.
		if (MyApp.isLocusPass
				&& (!"".equals(MyApp.getStoredValue("locus_password_"
						+ MyApp.user.str("user_id"))))) {
			start_activity(SudokuLoginActivity.class, true);
			return;
		}

		// 检查应用更新
		new UpdateApk(context).checkUpdate(MyApp.system_data.num("app_version",
				0), false);

		if (intent.num("notification_id") > 0) {
			Base.closeNotification(context, intent.num("notification_id"));
		}
		
		onclick(R.id.action, SettingsActivity.class); // 设置按钮
		userPhoto = (ImageView) findViewById(R.id.userPhoto); // 用户头像
		// Opened with request code SETTING_HEADIMAGE so that onactivityresult can reload the photo
		// and nickname when that screen returns.
		onclick_for_result(R.id.userPhoto, SettingUserInfoActivity.class, SETTING_HEADIMAGE, Json.parse("set_type:2")); // 编辑用户信息
	
		set_style_index(); // style_index 皮肤全局索引
		final String[] tab_names = { "碎片", "回忆", "祝福" };
		tab_add(tab_names[0], UserBlogIndexActivity.class,
				Json.parse("love_id:" + MyApp.user.str("love_id"),
				"is_show_toast:" + intent.num("is_show_toast", 0)));
		tab_add(tab_names[1], UserPhotoIndexActivity.class,
				Json.parse("love_id:" + MyApp.user.str("love_id")));
		tab_add(tab_names[2], UserNoteIndexActivity.class,
				Json.parse("love_id:" + MyApp.user.str("love_id")));
		// The tab_name extra indexes tab_names, so it must be 0, 1 or 2; with no extra, num falls
		// back to 0 and the first tab is selected.
		tab_switch(tab_names[intent.num("tab_name", 0)]);

		User love_info = MyApp.love;
		if (!love_info.is_love_null()) {
			// 登陆、初始化小窝信息后 布置页面..
			show(R.id.footer_bar_layout);
			set_text(R.id.title, love_info.str("n")); // 头部title
			set_text(R.id.loveName, love_info.str("n")); // 左边菜单小窝名称
			set_text(R.id.tv_desc, love_info.str("d")); // 左边菜单小窝说明

			// tabs.get(0..2) depends on the three tab_add calls above, in that order; each tab's
			// userTagNum shows the love values under keys bc, pc and nc.
			TextView tv_tab1 = (TextView) tabs.get(0).tab
					.findViewById(R.id.userTagNum);
			TextView tv_tab2 = (TextView) tabs.get(1).tab
					.findViewById(R.id.userTagNum);
			TextView tv_tab3 = (TextView) tabs.get(2).tab
					.findViewById(R.id.userTagNum);

			tv_tab1.setText(love_info.str("bc"));
			tv_tab2.setText(love_info.str("pc"));
			tv_tab3.setText(love_info.str("nc"));

			String head = love_info.str("h");
			if (head.length() > 0)
				FileUtil.download(userPhoto, head);
			set_text(R.id.userName, "(" + MyApp.user.str("nickname") + ")");

			// The help button appears only while the numeric bc and pc values add up to less than
			// 3, e.g. 1 + 1 = 2 shows it and 2 + 1 = 3 hides it.
			if ((love_info.num("bc")) + (love_info.num("pc")) < 3) {
				// 显示 帮助、使用说明
				show(R.id.btn_help_head);
				onclick(R.id.btn_help_head, HelpActivity.class, Json.parse("show_type:1"));
			}
		}

		LinearLayout leftLayout = (LinearLayout) findViewById(R.id.homeLeft);
		LinearLayout rightLayout = (LinearLayout) findViewById(R.id.homeRight);
		centerLayout = (HomeCenterLayout) findViewById(R.id.homeCenter);
		// Both side panes start hidden and are handed to centerLayout, whose getPage value drives
		// home_pos and onback.
		leftLayout.setVisibility(View.GONE);
		rightLayout.setVisibility(View.GONE);
		centerLayout.setBrotherLayout(leftLayout, rightLayout);

		// 我关注的小窝列表
		onclick(R.id.my_follow_loves, IndexUsersActivity.class, Json.parse("from_type:1"));
		// 关注我的小窝列表
		onclick(R.id.follow_me_loves, IndexUsersActivity.class, Json.parse("from_type:2"));
		// 系统推荐小窝列表
		onclick(R.id.system_commend_loves, IndexUsersActivity.class,
				Json.parse("from_type:0"));

		// 右边-小窝搜索
		onclick(R.id.btn_search_user, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String search_key = get_text(R.id.et_search_user_key).toString()
						.trim();
				// The key is trimmed first, so " a " becomes "a" with length 1 and only gets the
				// toast.
				if (search_key.length() < 2) {
					MyApp.toast("关键字至少需要2位!", Toast.LENGTH_SHORT);
				} else {
					start_activity(SearchLoveActivity.class, Json.parse("s_type:1",
							"key:" + search_key));
				}
			}
		});

		// 切换页面卡片
		onclick(R.id.footer_left_btn_layout, "home_pos", 1);
		// 切换到右备能
		onclick(R.id.footer_right_btn_layout, "home_pos", 2);
		// 点击备能
		onclick(R.id.bottom_home_layout_execs, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// function dispatches on the tapped view id, and an id not listed does nothing;
				// back forwards its position to home_pos.
				new CustomFootbarDialog(context,
						new CustomFootbarDialog.OnCustomDialogListener() {

							@Override
							public void function(int fun_id,
									CustomFootbarDialog dialog) {
								if (fun_id == R.id.layout_footbar_function_addblog) {
									// 发表碎片
									start_activity(UserBlogPostActivity.class);
								} else if (fun_id == R.id.layout_footbar_function_addphoto) {
									// 发表相册
									start_activity(UserPhotoPostActivity.class);
								} else if (fun_id == R.id.layout_footbar_function_blogs) {
									// 碎片管理
									start_activity(UserBlogLogsActivity.class);
								} else if (fun_id == R.id.layout_footbar_function_photomanage) {
									// 相册管理
									start_activity(UserPhotoFoldersActivity.class);
								} else if (fun_id == R.id.layout_footbar_function_memorialday) {
									// 纪念日管理
									start_activity(MemorialDayListActivity.class);
								} else if (fun_id == R.id.layout_footbar_function_notepad) {
									// 记事本管理
									start_activity(NotepadsActivity.class);
								} else if (fun_id == R.id.layout_footbar_function_notify) {
									// 提醒
									start_activity(NotifyListActivity.class);
								} else if (fun_id == R.id.layout_footbar_function_feedback) {
									// 反馈 BUG
									start_activity(FeedbacksActivity.class);
								}
							}

							@Override
							public void back(int pos,
									CustomFootbarDialog dialog) {
								home_pos(pos);
							}
						}).show();
			}
		});

		/* 初始化备能列表 */
		ListView lv_right_apps = (ListView) findViewById(R.id.lv_right_apps);
		lv_right_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int item_id, long data_id) {
				// Routing depends on from_to: 0 starts the in-app class cls with extras cls_ext, 1
				// opens web_url through ACTION_VIEW, and any other value only shows a toast.
				SoftAdapter.AppInfo data_exec = (SoftAdapter.AppInfo) adapter
						.getItem(item_id);
				if (data_exec.from_to == 0) {
					// 家园内的页面
					start_activity(data_exec.cls, data_exec.cls_ext);
				} else if (data_exec.from_to == 1) {
					// 浏览器打开地址
					Intent viewIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(data_exec.web_url));
					startActivity(viewIntent);
				} else {
					MyApp.toast("暂不支持这种方式", Toast.LENGTH_SHORT);
				}
			}

		});
		// The click listener reads the adapter field only when an item is clicked, so assigning it
		// after setting the listener is fine.
		adapter = new SoftAdapter(this);
		lv_right_apps.setAdapter(adapter);

		// A non-empty notify_type means the activity came from a notification: a positive love_id
		// opens that home, and otherwise the notify list opens; both pass isCall:true.
		if (!Base.isEmpty(intent.str("notify_type"))) {
			if (intent.num("love_id") > 0) {
				start_activity(IndexUserActivity.class,
						Json.parse("love_id:" + intent.num("love_id"), "isCall:true"));
				return;
			}

			start_activity(NotifyListActivity.class, Json.parse("isCall:true"));
		}
	}

	private long last_back_pressed = 0l;

	@Override
	public void oncreate() {
		// The back button restarts this activity with is_show_toast:1, which create then passes on
		// to the first tab.
		onclick(R.id.back, Qlv77Activity.class, Json.parse("is_show_toast:1"));
	}

	/**
	 * Each side toggles against page 0, so from page 2 a pos of 1 goes to page 0 rather than page
	 * 1; any pos other than 1 or 2 is ignored.
	 */
	public void home_pos(int pos) {
		if (pos == 1) {
			// 左 导航、设置界面
			if (centerLayout.getPage() == 0) {
				centerLayout.setPage(1);
			} else {
				centerLayout.setPage(0);
			}
		} else if (pos == 2) {
			// 右 功能界面
			if (centerLayout.getPage() == 0) {
				centerLayout.setPage(2);
			} else {
				centerLayout.setPage(0);
			}
		}
	}

	/**
	 * Only love_style 1 changes the footer and tab drawables; any other value restyles just the
	 * back button. The back button height is set to 30 dp converted to pixels in both cases.
	 */
	public void set_style_index() {
		int style = MyApp.user.num("love_style");
		find(R.id.back).getLayoutParams().height = MyApp.dip2pix(30);
		if (style == 1) {
			set_background(R.id.back, R.drawable.btn_style_blue);
			set_background(R.id.footer_bar_layout,
					R.drawable.profile_footbar_bg_blue);
			set_tab_drawable(R.drawable.tab_on_blue, R.drawable.tab_off_blue);
		} else {
			// 默认风格
			set_background(R.id.back, R.drawable.btn_style_red);
		}

		set_text(R.id.back_title, "");
		hide(R.id.back_button);
		set_image(R.id.back_image, R.drawable.love_home_refresh);
		set_image(R.id.action_image, R.drawable.love_home_setup);
	}

	@Override
	public void onactivityresult(int requestCode, Intent date) {
		switch (requestCode) {
		case SETTING_HEADIMAGE:
			if (!User.isLogin()) {
				return;
			}

			if (!Base.isEmpty(MyApp.love.str("h"))) {
				userPhoto.setBackgroundDrawable(null);
				FileUtil.download(userPhoto, MyApp.love.str("h"));
			}
			set_text(R.id.userName, "(" + MyApp.user.str("nickname") + ")");

			break;
		}
	}

	@Override
	public boolean onback() {
		// The null check matters because the redirect paths in create return before centerLayout
		// is assigned.
		if (centerLayout != null && centerLayout.getPage() != 0) {
			// 返回主页面
			centerLayout.setPage(0);
			return true;
		}

		// 按两次退出程序
		if (intent.boo("notify_call")) {
			finish();
			return false;
		} else {
			long current_pressed = System.currentTimeMillis();
			if ((current_pressed - last_back_pressed) < 1700) {
				// Exiting this way sets isLocusPass, so the next create asks for the pattern lock
				// if one is stored.
				MyApp.isLocusPass = true;
				MyApp.isProgramExit = true;
				finish();
				return false;
			} else {
				last_back_pressed = current_pressed;
				MyApp.toast("再次点击后退出程序", 1700);
			}
			return false;
		}
	}

	/**
	 * *********************************************************************
	 * *******************************************************************
	 * ************************ 以下菜单所需代码 ******************************
	 * ******************************************************************
	 * *********************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 3, 2 and 1 are matched in onOptionsItemSelected; the order arguments 1 to 3 put
		// help first and exit last.
		menu.add(Menu.NONE, 3, 1, "帮助").setIcon(R.drawable.menu_help)
				.setAlphabeticShortcut('H');
		menu.add(0, 2, 2, "设置").setIcon(R.drawable.menu_setting)
				.setAlphabeticShortcut('S');
		menu.add(0, 1, 3, "退出").setIcon(R.drawable.menu_exit)
				.setAlphabeticShortcut('E');

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Marks the exit like the double-back path does, but leaves isLocusPass unchanged.
			MyApp.isProgramExit = true;
			finish();
			break;
		case 2:
			start_activity(SettingsActivity.class);
			break;
		case 3:
			start_activity(HelpActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

}
