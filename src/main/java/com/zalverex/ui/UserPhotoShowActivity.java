/*
 * Shows one photo fetched from the server and lets its author rename it, delete it, move it to
 * another album, or download the full-size file. create wires the views and click handlers,
 * onstart requests the photo, and databand fills the screen from the reply, revealing the
 * author-only controls when the current user id matches. Rename, delete, move and album-list
 * requests run on background threads that post a numbered message to mHandler, which dismisses the
 * progress dialog and updates the UI. Fields set in databand, such as folder_id and full_pic_all,
 * are read later by the click handlers and threads.
 */
package com.zalverex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.DataProgress;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.NetImageView;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.User;
import com.zalverex.model.UserPhotoFolder;
import com.zalverex.widget.RoundImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UserPhotoShowActivity extends BaseActivity {
	private RoundImageView img_head;
	private NetImageView img_detail;
	private TextView tv_name;

	private ProgressBar down_pb;

	/**
	 * full_pic_all is the absolute full-size image URL built in databand; both the full-screen
	 * viewer and downloadFile use it.
	 */
	private String full_pic_all = "", file_down_path = "";
	private String author_id = "", love_id = "", folder_name;
	/**
	 * folder_id is the photo's current album, taken from channel_id; GetAllFolder leaves that
	 * album out of the move choices.
	 */
	private int photo_id = 0, folder_id = 0;
	/**
	 * folder_datas and folders are parallel: entry i of the chooser labels is album i of the list,
	 * which is how menu_action turns a chosen index back into an album id.
	 */
	private ArrayList<UserPhotoFolder> folder_datas;
	private String folders[];

	@Override
	public void create() {
		layout(R.layout.user_photo_show);

		// The add button stays hidden until databand's User.IsMe check on love_id passes.
		hide(R.id.action);

		set_image(R.id.action_image, R.drawable.app_plus);
		onclick(R.id.action, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				start_activity(UserPhotoPostActivity.class,
						Json.parse("folder_id:" + folder_id));
			}
		});

		// photo_id must be set before load_cache_data and onstart, because both build their key or
		// URL from it.
		photo_id = intent.num("post_id", 0);
		loadViews();

		// With form_type 1 the title opens the album list for this photo's folder; otherwise the
		// title acts as back.
		if (intent.num("form_type", 0) == 1) {
			onclick(R.id.title, new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					start_activity(UserPhotoListActivity.class, true,
							Json.parse("folder_id:" + folder_id, "folder_name:"
									+ folder_name));
				}
			});
		} else {
			onclick(R.id.title, "onback");
		}

		// The cache is keyed per photo; onstart shows the loading dialog only when this cache came
		// back empty.
		load_cache_data("user_photo_show_" + photo_id);
	}

	@Override
	public void onstart() {
		if (Base.isEmpty(cache_data))
			MyApp.dialog(context, "正在加载中...");

		// The server is asked again even when cached data exists.
		get_server_data("/m/get_photo.aspx?id=" + photo_id);

		onstart_no_call = true;
	}

	protected void loadViews() {
		img_head = (RoundImageView) find(R.id.userPhoto);
		img_detail = (NetImageView) find(R.id.img_detail);
		tv_name = (TextView) find(R.id.tv_name);

		// Lets a long photo name scroll inside the label instead of being cut off.
		tv_name.setMovementMethod(ScrollingMovementMethod.getInstance());

		onclick(R.id.img_detail, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start_activity(UserPhotoFullActivity.class,
						Json.parse("url:" + full_pic_all));
			}
		});

		onclick(R.id.ll_change, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide(R.id.ll_name_show);
				show(R.id.ll_name_edit);
			}
		});

		onclick(R.id.ll_delete, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cutoff is three days before now. The photo date is parsed from the text
				// databand put in tv_date, and only a date_relat result of 1 opens the confirm
				// dialog that leads to delete_photo; any other result shows the too-old notice.
				Calendar c_now = Calendar.getInstance();
				c_now.add(Calendar.DATE, -3);
				Date date_now = c_now.getTime();
				Date created_at = Base.to_date(get_text(R.id.tv_date));

				if (Base.date_relat(created_at, date_now) == 1)
					dialog_yes_or_no("确定要删除吗？？", "确定", "取消", context,
							"delete_photo");
				else
					dialog_alert("提示", "该相片超过三天了，已成为双方共同的记忆了，无法删除哦！");
			}
		});

		onclick(R.id.ll_transfer, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (folders != null) {
					mHandler.sendEmptyMessage(5);
				} else {
					// The list is created here, before the thread starts, because GetAllFolder
					// clears and fills it. Once the choices are fetched, later taps reuse them
					// through message 5; until then each tap asks again.
					folder_datas = new ArrayList<UserPhotoFolder>();

					MyApp.dialog(context, "正在获取相册信息，请稍候！");

					new GetAllFolder().start();
				}
			}
		});

		onclick(R.id.but_change, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Names must be 1 to 50 characters. ChangeNameThread reads et_name again itself
				// rather than receiving txt_name.
				String txt_name = get_text(R.id.et_name);

				if (Base.isEmpty(txt_name))
					MyApp.toast("请输入要修改的名称！", 0);
				else if (txt_name.length() > 50)
					MyApp.toast("修改的名称长度不能超过50个字符！", 0);
				else {
					MyApp.dialog(context, "正在提交中...", false);

					new ChangeNameThread().start();
				}
			}
		});

		onclick(R.id.tv_cannel, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(R.id.ll_name_show);
				hide(R.id.ll_name_edit);

			}
		});

		down_pb = (ProgressBar) findViewById(R.id.down_pb);
		// The bar stays hidden until downloadFile starts a transfer.
		down_pb.setVisibility(View.INVISIBLE);

		onclick(R.id.btn_down, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp.toast("开始下载文件", 0);
				downloadFile();
			}
		});
	}

	/**
	 * Reached through the method name given to dialog_yes_or_no when the user confirms.
	 */
	public void delete_photo() {
		MyApp.dialog(context, "正在删除中...", false);

		new DeletePhotoThread().start();
	}

	/**
	 * Receives the chooser index; message 5 passes this method's name to dialog_chooser. Example:
	 * albums A (current), B, C give folders [B, C], so item 1 moves the photo to C. An index past
	 * the end of folder_datas only shows a toast.
	 */
	public void menu_action(int item) {
		if (folder_datas != null && folder_datas.size() > item) {
			MyApp.dialog(context, "正在执行中...", false);

			new Pthread(folder_datas.get(item)) {
				@Override
				public void run() {
					UserPhotoFolder folder = ((UserPhotoFolder) this.params[0]);
					String result = MyApp.http("/m/submit_photo.aspx?exec=5&pid="
							+ photo_id + "&pfid=" + folder.Id);

					Json json = get_data(result);

					// When i is not -9 a message is posted: i of 0 sends message 6 with the target
					// album's id and title, any other value sends message 1 with the server's s
					// text.
					if (json.num("i") != -9) {
						Message msg = mHandler.obtainMessage();

						Bundle bundle = new Bundle();
						if (json.num("i") == 0) {
							msg.what = 6;
							bundle.putString("folder_id", folder.Id);
							bundle.putString("folder_name", folder.Title);
						} else {
							msg.what = 1;
							bundle.putString("errorMessage", json.str("s"));
						}

						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
				}
			};
		} else {
			MyApp.toast("未知错误", 0);
		}
	}

	/**
	 * 填充数据
	 * 
	 * @param json
	 */
	@Override
	public void databand(Json json) {
		MyApp.dialog_dismiss();

		love_id = json.str("love_id");
		author_id = json.str("author_id");
		folder_id = json.num("channel_id");
		folder_name = json.str("channel");
		// A path starting with "/" is made absolute by prefixing the site host; any other value is
		// used as is.
		full_pic_all = json.str("full_pic").startsWith("/") ? ("http://www.photo-album.example"
				+ json.str("full_pic")) : json.str("full_pic");

		if (json.str("head").length() > 0) {
			// The avatar corner radius comes from the stored user data, defaulting to 0.
			img_head.roundRadius = MyApp.get_data("user_data").num(
					"head_round_radius", 0);
			FileUtil.download(img_head, json.str("head"));
		}

		set_text(R.id.tv_author, json.str("author"));
		set_text(R.id.tv_date, json.str("time"));
		img_detail.setImageUrl(json.str("pic"));
		img_detail.init();

		if (json.str("name").length() > 0) {
			set_text(R.id.et_name, json.str("name"));
			set_text(tv_name, json.str("name"));
			show(tv_name);
		}

		// The attribute block and download label appear only if size or wh is present; otherwise
		// the download button text is blanked.
		if (json.str("size").length() > 0 || json.str("wh").length() > 0) {
			if (json.str("size").length() > 0) {
				set_text(R.id.tv_size, json.str("size"));
				show(R.id.tv_size);
			}

			if (json.str("wh").length() > 0) {
				set_text(R.id.tv_width_height, json.str("wh"));
				show(R.id.tv_width_height);
			}

			set_text(R.id.btn_down, "点击下载");
			show(R.id.rl_attr);
		} else {
			set_text(R.id.btn_down, "");
			hide(R.id.rl_attr);
		}

		set_text(R.id.title, folder_name);

		if (User.IsMe(love_id, "love"))
			show(R.id.action);

		// Rename, delete and move controls appear only when the logged-in user id equals
		// author_id.
		if (MyApp.user.str("user_id").equals(author_id))
			show(R.id.ll_name_exec);
		else
			hide(R.id.ll_name_exec);
	}

	/**
	 * Every message first dismisses the progress dialog. Codes: 1 error alert, 2 error toast, 3
	 * rename done, 4 delete done, 5 open album chooser, 6 move done, -2 no other album to move to.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyApp.dialog_dismiss();

			switch (msg.what) {
			case 1: // 出错
				String errorMsg = msg.getData().getString("errorMessage");
				dialog_alert("错误提示", err(errorMsg));
				break;
			case 2: // 出错，使用Toast
				MyApp.toast(err(msg.getData().getString("errorMessage")), 0);
				break;
			case 3: // 修改名称
				show(R.id.ll_name_show);
				hide(R.id.ll_name_edit);
				// The label takes the text still in et_name, the same text ChangeNameThread sent.
				set_text(tv_name, get_text(R.id.et_name));
				MyApp.toast("修改成功", 0);
				break;
			case 4: // 删除
				// The stored pc count is lowered by one, never below zero, and saved.
				if (MyApp.love.num("pc") > 0) {
					MyApp.love.set("pc", MyApp.love.num("pc") - 1);
					MyApp.love.save("love");
				}

				MyApp.toast("删除成功", 0);
				start_activity(UserPhotoListActivity.class, true,
						Json.parse("folder_id:" + folder_id, "folder_name:"
								+ folder_name));
				break;
			case 5:
				dialog_chooser("选择目标相册", context, "menu_action", folders);
				break;
			case 6:
				String _id = msg.getData().getString("folder_id");
				String _name = msg.getData().getString("folder_name");

				// A move result needs a non-empty album id and a non-null name before opening that
				// album's list.
				if (!Base.isEmpty(_id) && _name != null) {
					MyApp.toast("相片转移成功", 0);
					start_activity(UserPhotoListActivity.class, true, Json.parse(
							"folder_id:" + _id, "folder_name:" + _name));

				} else {
					MyApp.toast("出现未知错误", 0);
				}
				break;
			case -2:
				MyApp.toast("没有多的相册可选，您需要再新建相册！", 0);
				break;

			default:
				break;
			}
		}
	};

	private class GetAllFolder extends Thread {
		@Override
		public void run() {
			// Lists the albums for the logged-in user's love_id.
			String result = MyApp.http("/m/get_album_photos.aspx?love_id="
					+ MyApp.user.str("love_id"));

			Message msg = new Message();

			Bundle bundle = new Bundle();
			Json json = Json.parse(result);
			if (json.num("i") == 0) {
				// Clearing first stops a repeat fetch from adding the same albums twice.
				folder_datas.clear();

				Json[] json_albums = json.jarr("album");
				// At least two albums are needed because the current one is left out; with 3
				// albums, folders gets length 2.
				if (json_albums.length >= 2) {
					folders = new String[json_albums.length - 1];
					int temp_i = 0;
					for (int i = 0; i < json_albums.length; i++)
						if (json_albums[i].num("id") != folder_id) {
							UserPhotoFolder album = new UserPhotoFolder();
							album.Id = json_albums[i].str("id");
							album.Title = json_albums[i].str("title");
							folder_datas.add(album);

							folders[temp_i] = json_albums[i].str("title");
							temp_i++;
						}

					msg.what = 5;
				} else {
					msg.what = -2;
				}

			} else {
				msg.what = 1;
				bundle.putString("errorMessage", json.str("s"));
			}

			msg.setData(bundle);
			mHandler.sendMessage(msg); // 向Handler发送消息,更新UI
		}
	}

	/**
	 * 修改名称
	 * 
	 */
	private class ChangeNameThread extends Thread {
		@Override
		public void run() {
			// Parameters go as "key:value" strings; exec 4 selects the rename.
			String[] params = { "id:" + photo_id,
					"new_name:" + get_text(R.id.et_name), "exec:4" };

			String result = MyApp.http("/m/submit_photo.aspx", params);
			Json json = get_data(result);

			if (json.num("i") != -9) {
				Message msg = mHandler.obtainMessage();

				Bundle bundle = new Bundle();
				if (json.num("i") == 0) {
					msg.what = 3;
				} else {
					msg.what = 1;
					bundle.putString("errorMessage", err(json.str("s")));
				}

				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 删除相片
	 * 
	 */
	private class DeletePhotoThread extends Thread {
		@Override
		public void run() {
			// exec 2 selects deletion of this photo.
			String result = MyApp.http("/m/submit_photo.aspx?exec=2&id=" + photo_id);

			Json json = get_data(result);

			if (json.num("i") != -9) {
				Message msg = mHandler.obtainMessage();

				Bundle bundle = new Bundle();
				if (json.num("i") == 0) {
					msg.what = 4;
				} else {
					msg.what = 1;
					bundle.putString("errorMessage", json.str("s"));
				}

				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 下载附件
	 * 
	 */
	private void downloadFile() {
		MyApp.toast("下载准备", 0);
		down_pb.setVisibility(View.VISIBLE);
		// The maximum of 100 matches the percentage values passed to ondownloading.
		down_pb.setMax(100);

		new Pthread() {
			@Override
			public void run() {
				DataProgress data_progress = new DataProgress() {
					@Override
					public void oncomplete(String local_file) {
						MyApp.invoke(new Prunnable(local_file) {
							@Override
							public void run() {
								down_pb.setVisibility(View.GONE);
								dialog_alert("下载完成", "文件保存在：" + this.params[0]);
							}
						});
					}

					@Override
					public void ondownloading(int percentage) {
						MyApp.invoke(new Prunnable(percentage) {
							@Override
							public void run() {
								down_pb.setProgress((Integer) this.params[0]);
							}
						});
					}

					@Override
					public void onerror(String msg) {
						MyApp.invoke(new Prunnable(msg) {
							@Override
							public void run() {
								down_pb.setVisibility(View.GONE);
								MyApp.toast("下载出错", 0);
							}
						});
					}
				};
				// The file is saved under FileUtil.down with the name taken from the full-size
				// URL. Each progress callback hands its work to MyApp.invoke before touching
				// down_pb.
				file_down_path = FileUtil.down
						+ FileUtil.file_name(full_pic_all);
				data_progress.down(full_pic_all, file_down_path);
			}
		};
	}

}
