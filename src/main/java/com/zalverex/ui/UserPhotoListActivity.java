/*
 * Shows the photos of one folder ten at a time, with a tap-to-load-more footer. The whole folder
 * is fetched once, with page=all, on a worker thread and kept parsed in json. databand then copies
 * the current page's slice of json's images into datas and posts a message to updateImageHander.
 * The handler uses the message code to update the title, the add button, the footers and the
 * adapter. A cached response stored under a key for the folder is shown before the fetch.
 */
package com.zalverex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;
import com.zalverex.model.UserPhotoList;
import com.zalverex.widget.UserPhotoListAdapter;

import java.util.ArrayList;

public class UserPhotoListActivity extends BaseActivity {
	/**
	 * Page size. It sets both the slice databand takes and the hasMore threshold.
	 */
	private final int show_count = 10;
	private int pageIndex = 1;
	/**
	 * Set by databand. It decides whether the load-more footer is shown.
	 */
	private boolean hasMore = false;
	/**
	 * Keeps a second fetch from starting while one is still running.
	 */
	private boolean isLoading = false;

	private ArrayList<UserPhotoList> datas;
	private ListView lv_data;
	private UserPhotoListAdapter adapter;
	private View isLoadingView;
	private View canLoadingView;
	private int folder_id = 0;
	private String loveId = "";
	private String folder_name = "";
	/**
	 * Holds the whole parsed response; each page is read from it.
	 */
	private Json json = new Json();

	@Override
	public void create() {
		layout(R.layout.app_list_and_header);

		folder_id = intent.num("folder_id", 0);
		
		set_image(R.id.action_image, R.drawable.app_plus);
		// The add button stays hidden until the handler finds that the folder belongs to the
		// current user.
		hide(R.id.action);
		onclick(R.id.action, UserPhotoPostActivity.class, Json.parse("folder_id:" + folder_id));

		folder_name = intent.str("folder_name");
		if (!Base.isEmpty(folder_name)) {
			set_text(R.id.title, folder_name);
		}

		datas = new ArrayList<UserPhotoList>();

		isLoadingView = LayoutInflater.from(this).inflate(R.layout.is_loading,
				null);
		canLoadingView = LayoutInflater.from(this).inflate(R.layout.can_loading,
				null);
		lv_data = (ListView) findViewById(R.id.lv_data);
		// A footer is present when setAdapter is called so that footers can be added and removed
		// later on older platform versions. The load-more footer is then removed until hasMore
		// calls for it.
		lv_data.addFooterView(canLoadingView);
		adapter = new UserPhotoListAdapter(this, datas);
		lv_data.setAdapter(adapter);
		lv_data.removeFooterView(canLoadingView);
		canLoadingView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lv_data.removeFooterView(canLoadingView);
				lv_data.addFooterView(isLoadingView);
				// The next page comes from the json already held; no new request is made.
				pageIndex++;
				databand();
			}
		});
		lv_data.addFooterView(isLoadingView);

		cache_name = "user_photo_list_" + folder_id;
		cache_data = MyApp.get(cache_name);
		if (!Base.isEmpty(cache_data)) {
			json = Json.parse(cache_data);
			if (json.num("i") == 0) {
				databand();
				updateImageHander.sendEmptyMessage(2);
			}
		}
	}

	public void onstart() {
		getImages task = new getImages();
		task.start();
		onstart_no_call = true;
	}

	private Handler updateImageHander = new Handler() {
		public void handleMessage(Message msg) {
			// Each message first dismisses any open dialog.
			MyApp.dialog_dismiss();
			// Code 1: there are no images, so the list is hidden and a compact tip is shown.
			if (msg.what == 1) {
				hide(lv_data);
				View no_data = MyApp.inflate(R.layout.app_list_text_tip);
				View layout = no_data.findViewById(R.id.layout_list_no_data);
				layout.setMinimumHeight(MyApp.dip2pix(40));
				layout.setBackgroundDrawable(null);
				((LinearLayout) find(R.id.layout_list)).addView(no_data);
			} else if (msg.what == 2) {
				set_text(R.id.title, folder_name);
				if (User.IsMe(loveId, "love"))
					show(R.id.action);
				// Both footers are removed and load-more is added back only when hasMore is true,
				// so footers never pile up.
				lv_data.removeFooterView(isLoadingView);
				lv_data.removeFooterView(canLoadingView);
				if (hasMore)
					lv_data.addFooterView(canLoadingView);
				adapter.set_data_photos(datas, json.jarr("images"));
				adapter.notifyDataSetChanged();
			} else if (msg.what == 3) {
				// Code 3: the response matched the cache and datas is already bound, so only the
				// title, the add button and the footers change.
				set_text(R.id.title, folder_name);
				if (User.IsMe(loveId, "love"))
					show(R.id.action);
				lv_data.removeFooterView(isLoadingView);
				if (hasMore)
					lv_data.addFooterView(canLoadingView);
			} else if (msg.what == -1) {
				// Code -1: the error text travels in the message bundle.
				lv_data.removeFooterView(isLoadingView);
				MyApp.toast(msg.getData().getString("errorMessage"), 0);
			}
		}
	};

	private void databand() {
		// 分页大小及更多显示
		Json[] json_photos = json.jarr("images");
		if (json_photos.length != 0) {
			int max_count = show_count;
			if (max_count > json_photos.length)
				max_count = json_photos.length;
			// 循环添加新的数据
			log("max_count:" + max_count + " i:" + ((pageIndex - 1) * show_count)
					+ " length:" + json_photos.length + " pageIndex:"
					+ pageIndex);
			// The slice starts at (pageIndex-1)*10 and stops at pageIndex*max_count or at the end
			// of the array. With 25 images, page 1 takes 0–9, page 2 takes 10–19 and page 3 takes
			// 20–24. With 4 images, max_count is 4 and page 1 takes 0–3.
			for (int i = ((pageIndex - 1) * show_count); i < (pageIndex * max_count)
					&& i < json_photos.length; i++) {
				UserPhotoList pic = new UserPhotoList();
				pic.Id = json_photos[i].num("id");
				pic.PicName = json_photos[i].str("photo_name");
				pic.PicHref = json_photos[i].str("photo_path");
				pic.PicSize = json_photos[i].str("size");
				pic.Width = json_photos[i].num("width");
				pic.Height = json_photos[i].num("height");
				pic.CreatedAt = json_photos[i].str("time");

				pic.FolderId = json_photos[i].num("folder_id");
				pic.FolderName = json_photos[i].str("folder_name");
				pic.PicCount = json_photos[i].num("photo_count");
				pic.LoveId = json_photos[i].str("love_id");
				pic.UserId = json_photos[i].str("user_id");
				pic.LoginId = json_photos[i].str("login_id");
				pic.NickName = json_photos[i].str("nickname");
				pic.UserHead = json_photos[i].str("userhead");

				datas.add(pic);
			}
			// These values from the response replace the intent's folder name and drive the title
			// and the ownership check in the handler.
			loveId = json.str("love_id");
			folder_name = json.str("title");
			// For example, 25 images on page 2 give 25 > 20, so hasMore is true; on page 3, 25 >
			// 30 is false.
			hasMore = json_photos.length > (pageIndex * show_count);
			updateImageHander.sendEmptyMessage(2);
		} else {
			updateImageHander.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean onback() {
		// Inside a parent activity, back handling is left to the parent; otherwise this activity
		// finishes itself.
		if (getParent() != null) {
			return false;
		} else {
			finish();
			return true;
		}
	}

	private class getImages extends Thread {
		@Override
		public void run() {
			if (!isLoading) {
				isLoading = true;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// A blocking request on this worker thread; parsing and list changes then move to
				// the UI thread.
				final String result = MyApp.http("/m/get_photos.aspx?fid="
						+ folder_id + "&page=all");
				// The list the adapter shows is changed on the UI thread only.
				runOnUiThread(new Runnable() { public void run() {
				json = Json.parse(result);
				isLoading = false;
				if (json.num("i") == 0) {
					msg.what = 2;
					// On page 1, a response that differs from the cache replaces datas and the
					// cache. A matching one yields code 3.
					if (pageIndex == 1) {
						if (!result.equals(cache_data)) {
							datas.clear();
							cache_data = result;
							MyApp.set(cache_name, result);
							databand();
						} else {
							msg.what = 3;
						}
					} else {
						// On later pages, the current page is appended from the new response.
						databand();
					}
				} else {
					msg.what = -1;
					bundle.putString("errorMessage", json.str("s"));
					msg.setData(bundle);
					updateImageHander.sendMessage(msg);
				}
				}});
			}
		}
	}
}
