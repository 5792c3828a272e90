/*
 * Shows a signed-in user's feedback and lets them post more. Without big_fb_group in the intent it
 * lists top-level threads, and clicking one opens this same screen for that thread's id. With a
 * group it shows the thread's replies and a reply box, and adds the opening entry carried in the
 * intent. Data cached under feedback_<user_id>_<group> shows first, and each server reply rebuilds
 * the list in databand. A post's reply also lands there, which clears the input before rebuilding.
 */
package com.zalverex.ui;

import android.graphics.Color;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.Json;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;

public class FeedbacksActivity extends BaseActivity {
	@Override
	public void create() {
		// Nothing is laid out unless the user is logged in.
		if (is_login()) {
			layout(R.layout.feedbacks);
			set_text(R.id.title, "建议反馈");
			show(R.id.action);
			set_text(R.id.action_title, "新增反馈");
			onclick(R.id.action, FeedbackActivity.class);
			onclick(R.id.btn_ok, "send_feedback");
			// big_fb_group is set only by this screen's own row click. When it is absent the value
			// is 0, which means the top-level list.
			fb_group = intent.num("big_fb_group", 0);
			if (fb_group > 0) {
				show(R.id.lv_send);
				hide(R.id.lv_tips);
			} else {
				hide(R.id.lv_send);
				show(R.id.lv_tips);
			}
			adaptor = new ListAdapter(list_view(R.id.lv_data)) {
				@Override
				public void update_view(BaseViewHolder holder) {
					TextView tv_send_man = holder.text_view(R.id.tv_send_man);
					// An is_admin value above 0 marks a staff reply, shown in red.
					if (holder.num("is_admin") > 0) {
						tv_send_man.setTextColor(Color.RED);
						tv_send_man.setText("管理员回复");
					} else {
						tv_send_man.setTextColor(Color.BLACK);
						tv_send_man.setText("您的反馈");
					}
					holder.set_text(R.id.tv_date, holder.str("created_at"));
					holder.set_text(R.id.tv_body, holder.str("body"));
					TextView tv_status = holder.text_view(R.id.tv_status);
					// Status shows only on top-level entries (fb_group 0): 1 is in progress, 2 is
					// solved, 3 is closed, and any other value is pending.
					if (holder.num("fb_group") == 0) {
						if (holder.num("status") == 1) {
							tv_status.setTextColor(Color.GREEN);
							tv_status.setText("解决中");
						} else if (holder.num("status") == 2) {
							tv_status.setTextColor(Color.BLUE);
							tv_status.setText("已解决");
						} else if (holder.num("status") == 3) {
							tv_status.setTextColor(Color.GRAY);
							tv_status.setText("已结束");
						} else {
							tv_status.setTextColor(Color.RED);
							tv_status.setText("待解决");
						}
					} else {
						holder.hide(tv_status);
					}
				}

				@Override
				public void onclick(BaseViewHolder holder) {
					// Rows open a thread only from the top level, so threads nest one level deep.
					// The clicked row, now carrying big_fb_group, becomes the next screen's
					// intent.
					if (fb_group <= 0) {
						holder.set("big_fb_group", holder.num("id"));
						start_activity(FeedbacksActivity.class, holder);
					}
				}
			};
			adaptor.list.setDivider(null);
			adaptor.list.setDividerHeight(10);
			load_cache_data("feedback_" + MyApp.user.str("user_id") + "_"
					+ fb_group);
		}
	}

	@Override
	public void onstart() {
		if (Base.isEmpty(cache_data)) {
			MyApp.dialog(context, "正在加载中...");
		}
		get_server_data("/a/user.aspx?t=feedbacks&fb_group=" + fb_group);
	}

	@Override
	public void databand(Json servers_data) {
		// This flag tells a post's reply apart from a normal load. It is reset so a later load
		// does not show the toast again.
		if (is_submit_data) {
			is_submit_data = false;
			set_text(R.id.et_desc, "");
			MyApp.toast("提交成功，感谢您的支持!", 1);
		}
		adaptor.clear();
		Json[] datas = servers_data.jarr("datas");
		for (int i = 0; i < datas.length; i++) {
			BaseViewHolder holder = new BaseViewHolder();
			holder.layout = R.layout.feedback_item;
			holder.copy(datas[i]);
			adaptor.add(holder);
		}
		// Inside a thread, the opening entry taken from the intent is added after all the replies.
		if (fb_group > 0) {
			BaseViewHolder holder = new BaseViewHolder();
			holder.layout = R.layout.feedback_item;
			holder.copy(intent);
			adaptor.add(holder);
		}
		adaptor.refresh();
	}

	private boolean is_submit_data = false;
	private int fb_group = 0;

	public void send_feedback() {
		if (get_text(R.id.et_desc).length() == 0) {
			MyApp.toast("请输入反馈内容", 0);
			set_focus(R.id.et_desc);
		} else {
			MyApp.dialog(context, "正在提交中...");
			is_submit_data = true;
			submit_server_data("/a/user.aspx", "t:feedback",
					"post_body:" + get_text(R.id.et_desc),
					"fb_group:" + fb_group);
		}
	}
}
