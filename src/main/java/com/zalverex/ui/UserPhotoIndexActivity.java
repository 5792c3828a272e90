/*
 * Shows the photo albums that belong to a love_id, taken from the intent or else from the
 * logged-in user; a "0" id opens the login screen instead. A cached response stored under a key
 * for that id fills the list at once. onstart then fetches fresh data on an AsyncTask, and
 * onPostExecute rebuilds the list only when the response differs from the cache. photo_databand
 * turns album JSON into UserPhotoFolder objects in the albums list the adapter shares. Tapping a
 * row opens the photo list for that folder.
 */
package com.zalverex.ui;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;
import com.zalverex.model.UserPhotoFolder;
import com.zalverex.widget.UserPhotoIndexAdapter;

import java.util.ArrayList;

public class UserPhotoIndexActivity extends BaseActivity {

	private ArrayList<UserPhotoFolder> albums;
	private ListView lv_data;
	private UserPhotoIndexAdapter adapter;
	private View isLoadingView;
	private String loveId = "";

	@Override
	public void create() {
		albums = new ArrayList<UserPhotoFolder>();

		// A non-empty intent value takes precedence; an empty one falls back to the current user's
		// love_id.
		loveId = intent.str("love_id");
		if (loveId.length() <= 0)
			loveId = MyApp.user.str("love_id");
		// A "0" id counts as not logged in, so the login screen opens and no list is built.
		if ("0".equals(loveId)) {
			start_activity(LoginActivity.class, true);
		} else {
			layout(R.layout.user_index_list);

			isLoadingView = LayoutInflater.from(this).inflate(
					R.layout.is_loading, null);
			lv_data = (ListView) findViewById(R.id.lv_data);
			lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A position past the end of albums, such as the loading footer row, gets a
					// toast instead of an IndexOutOfBoundsException from get().
					if (albums.size() > position) {
						UserPhotoFolder album = albums.get(position);
						start_activity(UserPhotoListActivity.class,
								Json.parse("folder_id:" + album.Id,
										"folder_name:" + album.Title));
					} else
						MyApp.toast("出现了错误了哦");
				}
			});

			// On older platform versions addFooterView has to be called before setAdapter.
			lv_data.addFooterView(isLoadingView);
			adapter = new UserPhotoIndexAdapter(context, albums);
			lv_data.setAdapter(adapter);

			cache_name = "user_photo_index_" + loveId;
			cache_data = MyApp.get(cache_name);
			// Only a cached response with status i == 0 is shown. The loading footer goes away
			// now, and the network result may replace the list later.
			if (!Base.isEmpty(cache_data)) {
				Json json = Json.parse(cache_data);
				if (json.num("i") == 0) {
					photo_databand(json);

					lv_data.removeFooterView(isLoadingView);
				}
			}
		}
	}

	@Override
	public void onstart() {
		GetDataTask task = new GetDataTask();
		// doInBackground runs the request off the UI thread; onPostExecute runs on the UI thread,
		// so it can safely change albums and the list.
		task.execute(new String[] { "/m/get_album_photos.aspx?love_id="
				+ loveId });
		onstart_no_call = true;
	}

	@Override
	public boolean onback() {
		return false;
	}

	private void photo_databand(Json json) {
		Json[] json_albums = json.jarr("album");
		for (int i = 0; i < json_albums.length; i++) {
			UserPhotoFolder album = new UserPhotoFolder();
			album.Id = json_albums[i].str("id");
			album.Title = json_albums[i].str("title");
			album.Count = json_albums[i].str("pic_count");
			Json[] json_imgs = json_albums[i].jarr("images");
			// Preview slots are at least the number of images sent and at most 8. For example,
			// count 3 with 5 images gives 5 slots. Count 12 with 2 images gives 12, capped to 8,
			// with 2 slots filled and 6 left as 0 and null.
			int index_show_count = json_albums[i].num("count");
			if (index_show_count < json_imgs.length)
				index_show_count = json_imgs.length;
			if (index_show_count > 8)
				index_show_count = 8;
			album.Photo_ids = new int[index_show_count];
			album.Images = new String[index_show_count];
			// "count" may exceed the images actually sent; only read existing ones
			for (int j = 0; j < index_show_count && j < json_imgs.length; j++) {
				String img = json_imgs[j].str("src");
				// An image with an empty src leaves its slot at 0 and null.
				if (!Base.isEmpty(img)) {
					album.Photo_ids[j] = json_imgs[j].num("id");
					album.Images[j] = img;
				}
			}
			albums.add(album);
		}
		// Albums are appended to the list, so callers clear albums first when they replace its
		// contents.
		adapter.set_data(albums);
		adapter.notifyDataSetChanged();
	}

	private class GetDataTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				result = MyApp.http(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				Json json = Json.parse(result);
				if (json.num("i") == 0) {
					Json[] json_albums = json.jarr("album");
					if (json_albums.length > 0) {
						show_list(true);
						// A response equal to the cache is already on screen, so rebuilding it
						// would only add the same albums a second time.
						if (!result.equals(cache_data)) {
							albums.clear();
							cache_data = result;
							MyApp.set(cache_name, result);
							photo_databand(json);
						}
					} else {
						// With no albums, the list is hidden and a tip is added. Its wording
						// depends on whether loveId is the current user's own.
						show_list(false);
						View no_data = MyApp.inflate(R.layout.app_list_text_tip);
						String s = "";
						if (User.IsMe(loveId, "love"))
							s = "点击下方红心把你们精彩的瞬间，美好的回忆都拿出来分享一下吧。。。";
						else
							s = "这家主人太过神密，把记忆都深埋在心里，没舍得拿出来分享";
						((TextView)no_data.findViewById(R.id.tv_tip)).setText(s);
						((LinearLayout) find(R.id.layout_list)).addView(no_data);
					}
				} else {
					// A non-zero i means an error, and the server message s is toasted when
					// present.
					MyApp.log(result);
					if (!Base.isEmpty(json.str("s")))
						MyApp.toast(json.str("s"), 1);
				}
				// Runs for any non-null result; if the request threw, the result is null and the
				// loading footer stays.
				lv_data.removeFooterView(isLoadingView);
			}
		}
	}
}
