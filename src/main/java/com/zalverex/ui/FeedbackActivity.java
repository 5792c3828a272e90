/*
 * Form for sending new feedback. It checks that the text and contact fields are filled, posts them
 * with the optional contact name to the feedback endpoint, and on any reply thanks the user and
 * closes the screen.
 */
package com.zalverex.ui;

import android.view.View;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;

public class FeedbackActivity extends BaseActivity {
	@Override
	public void create() {
		layout(R.layout.feedback);
		set_text(R.id.title, "建议反馈");
		onclick(R.id.btn_ok, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The description is checked before the contact field, so only the first empty
				// field gets the toast and the focus.
				if (get_text(R.id.et_desc).length() == 0) {
					MyApp.toast("请输入反馈内容", 0);
					set_focus(R.id.et_desc);
				} else if (get_text(R.id.et_contact_info).length() == 0) {
					MyApp.toast("请输入联系方式", 0);
					set_focus(R.id.et_contact_info);
				} else {
					// This matches the cache key FeedbacksActivity loads for its top-level list,
					// which is group 0.
					cache_name = "feedback_" + MyApp.user.str("user_id") + "_"
							+ 0;
					MyApp.dialog(context, "正在提交中...");
					// The contact name is sent even when empty, because it is never validated.
					submit_server_data(
							"/m/submit_feedback.aspx",
							Json.parse(
									"post_body:" + get_text(R.id.et_desc),
									"linkman:" + get_text(R.id.et_link_man),
									"contact_info:"
											+ get_text(R.id.et_contact_info)));
				}
			}
		});
	}

	@Override
	public void databand(Json servers_data) {
		MyApp.toast("提交成功，感谢您的支持!");
		finish();
	}
}
