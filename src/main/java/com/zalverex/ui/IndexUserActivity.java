/*
 * Shows one user's profile page for the love_id passed in, with three tabs built from that id, a
 * follow toggle and a box for posting a blessing note. Each start fetches the profile again;
 * databand fills in the title, avatar, tab counts and footer only when the response differs from
 * cache_data. Follow and note requests run on their own threads and report back through the hander
 * field with an int code, which dismisses the progress dialog and updates the footer or the notes
 * tab. The follow_type field is written by the follow thread and read by the click handler and by
 * hander.
 */
package com.zalverex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseTabActivity;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.User;
import com.zalverex.widget.CustomInputDialog;

/*
 * 用户首页
 */

public class IndexUserActivity extends BaseTabActivity {
	private ImageView userPhoto;// 用户头像
	private String loveId = ""; // 对方ＩＤ
	private int follow_type = 0; // 关注类型 0:未关注 1:已关注
	private final String[] tab_names = { "碎片", "回忆", "祝福" }; // 标签名
	CustomInputDialog dialog = null; // 自定义输入框
	private boolean isCall = false; // 唤起

	@Override
	public void create() {
		layout(R.layout.profiles);
		hide(R.id.action); // 隐藏顶部工具栏
		// Any other value, or a missing extra, leaves isCall false; when true, the global exit
		// flag is cleared before the page builds.
		isCall = intent.str("isCall").equals("true");
		if (isCall) {
			if (MyApp.isProgramExit) {
				MyApp.isProgramExit = false;
			}
		}
		loveId = Base.getExtString(this, "love_id");
		// With no id there is nothing to load, so this falls back to the user list and returns
		// before any tab, listener or cache is set up.
		if (Base.isEmpty(loveId)) {
			start_activity(IndexUsersActivity.class, true);
			return;
		}

		if (!Base.isEmpty(intent.str("love_name")))
			set_text(R.id.title, intent.str("love_name"));
		if (intent.num("notification_id") > 0) {
			Base.closeNotification(context, intent.num("notification_id"));
		}

		onclick(R.id.footer_left_btn_layout, new View.OnClickListener() {// 点击关注
					public void onClick(View v) {
						if (!User.isLogin()) {
							dialog_yes_or_no_login();
						} else {
							// Unfollowing asks for confirmation first, and the last argument names
							// set_follow as the action run on confirm; following needs no
							// confirmation.
							if (follow_type == 1)
								dialog_yes_or_no("您确定要取消对此小窝的关注吗？", "确定", "取消",
										context, "set_follow");
							else
								set_follow();
						}
					}
				});

		onclick(R.id.footer_right_btn_layout, new View.OnClickListener() {// 点击留言
					public void onClick(View v) {
						dialog = new CustomInputDialog(context, 1, null,
								"请输入祝福内容", null,
								new CustomInputDialog.OnCustomDialogListener() {

									@Override
									public void btn_submit(String content,
											CustomInputDialog dialog) {
										// 提交祝福到服务器
										if (Base.isEmpty(content)) {
											MyApp.toast("请输入祝福内容", 0);
										} else if (content.length() > 500) {
											MyApp.toast(
													"祝福太重了，我们搬不到啊，极限就是500个字符哦!",
													0);
										} else {
											// 保存数据
											MyApp.dialog(context,
													"正在提交中...", false);
											// The input dialog stays open here; hander closes it
											// only on success (code 2), so on a server error the
											// text is kept.
											new submit_note(content).start();
										}
									}
								});
						dialog.show();
						MyApp.invoke(context, "show_key");
						dialog.et_edit.requestFocus();
					}
				});

		userPhoto = (ImageView) findViewById(R.id.userPhoto);
		// Tab order matters: databand reads the counts from tabs 0, 1 and 2 in this order, and
		// hander switches to tab_names[2] after a note is posted.
		tab_add(tab_names[0], UserBlogIndexActivity.class,
				Json.parse("love_id:" + loveId));
		tab_add(tab_names[1], UserPhotoIndexActivity.class,
				Json.parse("love_id:" + loveId));
		tab_add(tab_names[2], UserNoteIndexActivity.class,
				Json.parse("love_id:" + loveId));

		// The tab_name extra is an index into tab_names, so it must be 0 to 2; it defaults to 0,
		// the first tab.
		tab_switch(tab_names[intent.num("tab_name", 0)]);
		// get_profile later compares each fresh response with cache_data and stores new ones under
		// cache_name.
		load_cache_data("index_love_profile_" + loveId);

	}

	@Override
	public void onstart() {
		// The profile is fetched on every start, so follow state and counts change after returning
		// from other screens.
		get_profile();
		onstart_no_call = true;
	}

	// 获取用户
	private void get_profile() {
		// When a cached copy exists the page is already usable, so no blocking dialog is shown.
		if (Base.isEmpty(cache_data)) {
			MyApp.dialog(context, "正在加载中...");
		}
		new Pthread() {
			@Override
			public void run() {
				String result = MyApp.http("/m/profiles.aspx?love_id=" + loveId);
				// The result is carried in params[0] of the Prunnable so the callback can read it
				// where MyApp.invoke runs it.
				MyApp.invoke(new Prunnable(result) {
					@Override
					public void run() {
						MyApp.dialog_dismiss();
						String result = (String) params[0];
						if (Base.isEmpty(result)) {
							MyApp.toast("加载时出现错误");
							return;
						}
						Json json = Json.parse(result);
						// i of 0 means success; an identical response is skipped, so views are not
						// rebound and nothing is written to the cache.
						if (json.num("i") == 0) {
							if (!result.equals(cache_data)) {
								cache_data = result;
								MyApp.set(cache_name, result);
								databand(json);
							}
						} else {
							MyApp.toast("加载时出现错误");
						}
					}
				});
			}
		};
	}

	public void set_follow() {
		MyApp.dialog(context, "正在执行中...", false);
		new setFollow().start();
	}

	@Override
	public void databand(Json json) {
		if (json.num("i") == 0) {
			set_text(R.id.title, json.str("web_name"));
			set_text(R.id.loveName, json.str("web_name"));
			set_text(R.id.tv_desc, json.str("d_o_love"));
			hide(R.id.userName);
			// 显示标签下面的数量
			((TextView) tabs.get(0).tab.findViewById(R.id.userTagNum))
					.setText(json.str("blog_count"));
			((TextView) tabs.get(1).tab.findViewById(R.id.userTagNum))
					.setText(json.str("photo_count"));
			((TextView) tabs.get(2).tab.findViewById(R.id.userTagNum))
					.setText(json.str("note_count"));

			// 显示头像
			String head = json.str("head").trim();
			// An empty or all-blank head value skips the download and leaves the current photo.
			if (head.length() > 0) {
				FileUtil.download(userPhoto, head);
			}
			// 加载关注
			follow_type = json.num("follow");
			if (follow_type == 1) {
				set_text(R.id.footer_left_btn_tv, "取消关注");
				set_background(R.id.footer_left_btn_img, R.drawable.footbar_unfollow);
			} else {
				set_text(R.id.footer_left_btn_tv, "添加关注");
				set_background(R.id.footer_left_btn_img, R.drawable.footbar_follow);
			}

			show(R.id.footer_bar_layout);
			hide(R.id.footer_center_btn_layout);
			set_text(R.id.footer_right_btn_tv, "留言祝福");
			set_background(R.id.footer_right_btn_img, R.drawable.footbar_note);

			// Only love_style 1 changes the footer background; other values keep the layout's
			// default.
			if (MyApp.user.num("love_style") == 1) {
				set_background(R.id.footer_bar_layout,
						R.drawable.profile_footbar_bg_blue);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, so
	 * handleMessage runs there and may touch views; codes are 0 follow updated, 2 note posted, -1
	 * follow error, -2 note error.
	 */
	private Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyApp.dialog_dismiss();
			if (msg.what == 0) {// 关注状态已更新
				if (follow_type == 1) {
					set_text(R.id.footer_left_btn_tv, "取消关注");
					set_background(R.id.footer_left_btn_img, R.drawable.footbar_unfollow);
				} else {
					set_text(R.id.footer_left_btn_tv, "添加关注");
					set_background(R.id.footer_left_btn_img, R.drawable.footbar_follow);
				}
			} else if (msg.what == 2) {
				MyApp.toast("提交成功", 0);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				tab_switch(tab_names[2], true);
			} else if (msg.what == -1) {// 其他错误
				String errorMessage = err(msg.getData().getString("errorMessage"));
				// A follow error is shown in an alert whose action is act_finish.
				dialog_alert("错误提示", errorMessage, "确定", context, "act_finish");
			} else if (msg.what == -2) {
				String errorMessage = msg.getData().getString("errorMessage");
				MyApp.toast(errorMessage, 0);
			}
		}
	};

	/**
	 * The request adds cancel=true when already following, so the same URL toggles the state; the
	 * reply "0" or "1" becomes the new follow_type.
	 */
	private class setFollow extends Thread {
		public void run() {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			try {
				String url = "/follow.aspx?followee_id=" + loveId + "&follow_type=77&style=100";
				if (follow_type == 1) {
					url += "&cancel=true";
				}
				String result = MyApp.http(url);
				// A null result throws here and is caught below, giving the generic error message.
				if (result.equals("0")) {
					follow_type = 0;
					msg.what = 0;
				} else if (result.equals("1")) {
					follow_type = 1;
					msg.what = 0;
				} else {
					msg.what = -1;
					Json json = Json.parse(result);
					// Other replies are parsed as JSON, and a non-empty s field replaces the raw
					// text as the message.
					if (!Base.isEmpty(json.str("s")))
						result = json.str("s");
					bundle.putString("errorMessage", result);
				}
			} catch (Exception e) {
				msg.what = -1;
				bundle.putString("errorMessage", "出现了未知错误");
				e.printStackTrace();
			} finally {
				// Running in finally means a message is sent on every outcome, so hander always
				// dismisses the progress dialog.
				msg.setData(bundle);
				hander.sendMessage(msg);
			}
		}
	}

	/**
	 * 提交祝福
	 */
	private class submit_note extends Thread {
		private String note_body;

		public submit_note(String body) {
			this.note_body = body;
		}

		public void run() {
			// With no logged-in user the nickname is sent as an empty string.
			String nickname = "";
			if (MyApp.user != null)
				nickname = MyApp.user.str("nickname");
			String[] params = { "loveid:" + loveId, "value:" + note_body,
					"nickname:" + nickname, "exec:" + 3 };
			String result = MyApp.http("/m/submit_note.aspx", params);
			Json json = get_data(result); // 解析服务器返回json
			// An i of -9 ends the thread without sending any message to hander.
			if (json.num("i") == -9) {
				return;
			}
			Message msg = new Message();
			Bundle bundle = new Bundle();
			if (json.num("i") == 0) { // 服务器返回成功
				msg.what = 2;
			} else { // 服务器返回错误
				msg.what = -2;
				bundle.putString("errorMessage", json.str("s"));
			}
			msg.setData(bundle);
			hander.sendMessage(msg);
		}
	}

}
