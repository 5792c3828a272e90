/*
 * Takes text and picked image files and submits them in one upload, either as a new entry or as
 * images for an existing one. Picked files live in files, and each change rebuilds the attachment
 * rows. post checks the input, shows the waiting dialog and uploads from a Pthread. Both the reply
 * and a failure go through MyApp.invoke to posted, which hides the dialog and acts on the code i.
 */
package com.zalverex.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.DataProgress;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.StringArray;

/**
 * Posts a blog entry with up to 5 images or, given the id, body and img_count of an entry,
 * appends images to it up to 5 in all.
 */
public class UserBlogPostActivity extends BaseActivity {

	public StringArray files = new StringArray();
	private boolean is_append = false;

	@Override
	public void create() {
		layout(R.layout.user_blog_post);
		// A missing id reads as -1, so only a positive id means appending.
		is_append = intent.num("id") > 0;
		set_text(R.id.title, is_append ? "追加图片" : "发表碎片");
		set_text(R.id.action_title, "发表");
		// Handlers are bound by method name, so post, input_len and delete_file must keep these
		// names.
		onclick(R.id.action, this, "post");

		// A new entry has no img_count, which is read as 0, so it may take 5.
		max_file_count = 5 - intent.num("img_count", 0);
		form_photo_panel();
		hide(R.id.layout_photo_form);
		onclick(R.id.btn_upload_link, new PclickListener() {
			public void onclick() {
				show(R.id.layout_photo_form);
			}
		});

		if (is_append) {
			// The entry's text is shown as it stands: only images are added.
			set_text(R.id.et_desc, intent.str("body"));
			edit_text(R.id.et_desc).setEnabled(false);
		}
		ontextchanged(R.id.et_desc, this, "input_len");
		// Run once so the count shows for the prefilled body too.
		input_len();
	}

	public void input_len() {
		set_text(R.id.tv_input_len, get_text(R.id.et_desc).length() + "字");
	}

	public void upload_file_list() {
		start_activity_select_local_files(true, files, max_file_count);
	}

	public void onlocalfiles(String... selected_files) {
		for (String file : selected_files) {
			// Files already picked pass the limit check; the first new file over the limit stops
			// the loop, and the rest are dropped.
			if (!files.has(file) && files.size() >= max_file_count) {
				MyApp.toast("文件个数超过限制！");
				break;
			}
			files.put(file);
		}
		refresh_files();
	}

	public void delete_file(String file) {
		files.erase(file);
		refresh_files();
	}

	private void refresh_files() {
		current_file_count = files.size();
		set_file_count();
		ViewGroup attachements = (ViewGroup) find(R.id.attachements);
		attachements.removeAllViews();
		for (String file : files) {
			View view = MyApp.inflate(R.layout.upload_photo_item);
			set_text(view.findViewById(R.id.title), FileUtil.file_name(file));
			set_text(view.findViewById(R.id.desc), FileUtil.file_size(file));
			// Decoded at up to 200 px on this thread, for every row at each refresh.
			Bitmap thumbnail = FileUtil.image_bitmap_thumbnail(file);
			if (thumbnail != null) {
				((ImageView) view.findViewById(R.id.thumbnail)).setImageBitmap(thumbnail);
			}
			// The file is bound as the argument, so each row deletes its own.
			onclick(view.findViewById(R.id.delete), this, "delete_file", file);
			attachements.addView(view);
		}
	}

	public void post() {
		String body = get_text(R.id.et_desc);
		// Appending needs images, as the prefilled body alone adds nothing.
		if (is_append && files.size() == 0) {
			MyApp.toast("请先选择您要上传的相片");
			return;
		}
		if (Base.isEmpty(body) && files.size() == 0) {
			MyApp.toast("请输入碎片内容", Toast.LENGTH_SHORT);
			return;
		}
		dialog_waiting_show("正在发表中...", false);
		// Pairs split at the first colon, so a body with colons stays whole.
		final Json data = is_append ? Json.parse("id:" + intent.str("id"), "exec:3") : Json.parse("exec:1", "post_body:" + body);
		data.set("files", files.to_str());
		new Pthread() {
			public void run() {
				new DataProgress() {
					public void oncomplete(String reply) {
						MyApp.invoke(new Prunnable(get_data(reply)) {
							public void run() {
								posted((Json) params[0]);
							}
						});
					}

					public void onerror(String msg) {
						// A failure is turned into a reply with i of -11, so posted handles both
						// cases the same way.
						MyApp.invoke(new Prunnable(Json.parse("i:-11", "s:网络错误")) {
							public void run() {
								posted((Json) params[0]);
							}
						});
					}
				}.upload("/m/submit_blog.aspx", data);
			}
		};
	}

	private void posted(Json json) {
		dialog_waiting_hide();
		// -9 ends quietly once the dialog is hidden.
		if (json.num("i") == -9) {
			return;
		}
		if (json.num("i") == -100) {
			dialog_yes_or_no("您还没有登录，请先登录吧", "确定", "取消", context, "login");
		} else if (json.num("i") != 0) {
			dialog_alert("错误提示", err(json.str("s")));
		} else {
			if (!is_append) {
				// Only new entries add one to the stored bc count.
				MyApp.love.set("bc", MyApp.love.num("bc", 0) + 1);
				MyApp.love.save("love");
			}
			MyApp.toast("发表成功！", Toast.LENGTH_SHORT);
			// The home is opened anew so that its blog tab loads the first page again.
			start_activity(Qlv77Activity.class, Json.parse("tab_name:0", "is_show_toast:1"));
			finish();
		}
	}
}
