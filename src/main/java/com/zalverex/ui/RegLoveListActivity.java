/*
 * Lists the homes awaiting activation, taken from the str_json extra, for a user in the temporary
 * login state. Tapping a row checks that the two users' sexes differ and then asks for
 * confirmation; the confirm dialog calls build_love by name with the row's love_id. build_love
 * posts check_code on a Pthread, and on the UI thread it either swaps the temporary user for the
 * full user and love data or shows the server message.
 */
package com.zalverex.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.Json;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.User;

public class RegLoveListActivity extends BaseActivity {
	public final ImageDownload down = new ImageDownload(); // 异步下载图片类
	private String code = "";

	@Override
	public void create() {
		layout(R.layout.reg_love_list);
		set_text(R.id.title, "待激活小窝列表");
		hide(R.id.action);
		// Everything below needs the temporary login; without it the screen redirects to login and
		// returns.
		if (!User.isLoginTemp()) {
			MyApp.toast("还未登陆或已超时", Toast.LENGTH_SHORT);
			start_activity(LoginActivity.class, true);
			return;
		}
		code = intent.str("code");
		adaptor = new ListAdapter(list_view(R.id.lv_data)) {
			@Override
			public void update_view(BaseViewHolder holder) {
				holder.set_text(R.id.tv_web_name, holder.str("webname"));
				holder.set_text(R.id.tv_domain, holder.str("domain"));
				holder.set_text(R.id.tv_user_name, holder.str("login_id"));
				if (holder.num("sex") == 1) {
					holder.show(R.id.male_ico);
					holder.hide(R.id.female_ico);
				} else {
					holder.hide(R.id.male_ico);
					holder.show(R.id.female_ico);
				}

				// An image is loaded only when love_head is non-empty, shown as a 60 by 60 dp
				// square.
				if (!Base.isEmpty(holder.str("love_head"))) {
					ImageView love_head = (ImageView) holder.find(R.id.head_img);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyApp.dip2pix(60), MyApp.dip2pix(60));
					love_head.setLayoutParams(lp);
					love_head.setAdjustViewBounds(true);
					down.download(love_head, holder.str("love_head"));
				}

			}

			@Override
			public void onclick(BaseViewHolder holder) {
				// A home needs one male and one female, so equal sex values only show an alert.
				if (MyApp.user_temp.num("sex") == holder.num("sex")) {
					// 小窝必须由一男一女组成
					dialog_alert("提示", "小窝必须由一男一女组成哦，您是不是点错了或是你俩有一方注册时性别选错了？");
				} else {
					dialog_yes_or_no("确定此小窝的创建者是您的另一半吗？", "是的", "取消", context, "build_love",
							holder.num("love_id"));
				}
			}
		};
		set_data();
	}

	private void set_data() {
		String json_loves = intent.str("str_json");
		// The adapter is cleared first so that a repeat call does not duplicate rows; each entry
		// in the loves array becomes one reg_love_item row.
		adaptor.clear();
		Json[] jsonary = Json.parse(json_loves).jarr("loves");
		for (int i = 0; i < jsonary.length; i++) {
			BaseViewHolder holder = new BaseViewHolder();
			holder.layout = R.layout.reg_love_item;
			holder.copy(jsonary[i]);
			adaptor.add(holder);
		}
		adaptor.refresh();
		set_text(R.id.tv_waitlist_code, "邀请码：" + code);
	}

	public void build_love(int love_id) {
		MyApp.dialog(context, "正在执行中...", false);
		// The network call runs off the UI thread; params[0] is love_id here and becomes the
		// parsed Json inside the posted runnable.
		new Pthread(love_id) {
			@Override
			public void run() {
				String[] url_params = new String[] { "love_id:" + params[0], "code:" + code,
						"user_id:" + MyApp.user_temp.str("user_id"), "token:" + MyApp.user_temp.str("token"), "t:check_code", "y:yes", "f:android" };

				String result = MyApp.http("/ajax/user.aspx", url_params);

				MyApp.ui_handler.post(new Prunnable(Json.parse(result)) {
					@Override
					public void run() {
						MyApp.dialog_dismiss();
						Json json = (Json) params[0];
						// An i value of 0 or more means success: the temporary user is cleared and
						// its stored copy nulled before the full user and love are saved and the
						// home screen opens.
						if (json.num("i") > -1) {
							MyApp.user_temp.clear();
							MyApp.set("user_temp", null);
							User.set_user(json);
							User.set_love(json);
							MyApp.toast("小窝激活成功");
							start_activity(Qlv77Activity.class, true);
						} else {
							MyApp.toast(err(json.str("msg")));
						}
					}
				});
			}
		};
	}
}
