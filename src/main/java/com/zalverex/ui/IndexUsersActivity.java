/*
 * Lists user pages from one of three sources, chosen from a menu, and loads them page by page.
 * menu_action resets to page 1 and calls get_list, which first binds any cached copy of page 1 and
 * then starts GetListThread. The thread fetches the page and posts it to the UI thread, where
 * book_databand appends the entries to datas and decides, from the more flag, whether a "load
 * more" footer is shown. Tapping that footer fetches the next page with the same get_list path.
 */
package com.zalverex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.model.WebUserList;
import com.zalverex.widget.WebUsersAdapter;

import java.util.ArrayList;

/*
 * 用户列表
 */
public class IndexUsersActivity extends BaseActivity {
	/**
	 * The index chosen here is the f_type sent to the server and part of the cache key.
	 */
	private String[] sys_class = { "系统推荐", "我关注的", "关注我的" };

	private int f_type = 0; // 访问类型
	private ListView lv_data;
	private int pageIndex = 1; // 页码
	private boolean hasMore = false; // 是否有下页
	private boolean isLoading = false;// 是否处于下载状态
	private ArrayList<WebUserList> datas;
	private View canLoadingView;
	private View isLoadingView;
	private String loveId = "";

	@Override
	public void create() {
		layout(R.layout.app_list_and_header);

		set_text(R.id.title, "用户广场");
		set_image(R.id.action_image, R.drawable.app_menu);
		// MyApp.user must be set before this screen opens; its love_id filters the list and marks
		// the viewer's own entry.
		loveId = MyApp.user.str("love_id");

		datas = new ArrayList<WebUserList>();
		isLoadingView = LayoutInflater.from(this)
				.inflate(R.layout.is_loading, null);
		canLoadingView = LayoutInflater.from(this).inflate(
				R.layout.can_loading, null);

		f_type = intent.num("from_type", 0);
		log("start_index_blogs_act", f_type + "");
		lv_data = (ListView) findViewById(R.id.lv_data);
		lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 点击查看详细
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						log("love_id:" + loveId + "|" + id);
						// A tap on the viewer's own page opens the main screen instead of the
						// public profile.
						if (loveId.length() > 0
								&& loveId.equals(id + "")) {
							start_activity(Qlv77Activity.class);
						} else {
							WebUserList user = (WebUserList)datas.get(position);
							start_activity(IndexUserActivity.class, Json
									.parse("love_id:" + id, "love_name:" + user.WebName));
						}
					}
				});

		// ListView only accepts footers added before setAdapter on older Android versions, so a
		// footer is added and removed at once to let later footers work.
		lv_data.addFooterView(canLoadingView); // 设置列表底部视图
		WebUsersAdapter adapter = new WebUsersAdapter(this, datas);
		lv_data.setAdapter(adapter);
		lv_data.removeFooterView(canLoadingView);

		canLoadingView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The clickable footer is swapped for the loading one while the next page is
				// fetched.
				lv_data.removeFooterView(canLoadingView);
				lv_data.addFooterView(isLoadingView);
				get_list();
			}
		});

		if (f_type < sys_class.length)
			set_text(R.id.title, sys_class[f_type]);
		onclick(R.id.action, new View.OnClickListener() {
			public void onClick(View sender) {
				// dialog_chooser takes the name menu_action, called with the chosen index.
				dialog_chooser("数据源", context, "menu_action", sys_class);
			}
		});
	}

	@Override
	public void onstart() {
		// Each start shows page 1 again, as choosing a source does.
		menu_action(f_type);
	}

	// 菜单选择事件
	public void menu_action(int item) {
		// An index outside sys_class is ignored, leaving the current list as is.
		if (sys_class.length > item) {
			set_text(R.id.title, sys_class[item]);
			f_type = item;
			datas.clear();
			pageIndex = 1;
			lv_data.removeFooterView(canLoadingView);
			get_list();
		}
	}

	/**
	 * 获取用户列表
	 */
	private void get_list() {
		// Only page 1 is cached; showing the cached copy first fills the list before the network
		// answers.
		if (pageIndex == 1) {
			cache_name = "index_loves_" + loveId + "_" + f_type;
			cache_data = MyApp.get(cache_name);
			log(cache_name + ":" + cache_data);
			if (!Base.isEmpty(cache_data)) {
				Json json = Json.parse(cache_data);
				if (json.num("i") == 0) {
					book_databand(json);
				}
			}
		}
		// cache_data still holds page 1 on later pages, so the loading dialog appears only when
		// nothing was ever cached.
		if (Base.isEmpty(cache_data))
			MyApp.dialog(context, "正在加载中...");
		new GetListThread().start();
	}

	private class GetListThread extends Thread {
		public void run() {
			// isLoading makes a second thread that starts while a fetch is running do nothing.
			if (!isLoading) {
				isLoading = true;
				String result = MyApp.http("/m/get_web_loves.aspx?f_type=" + f_type
						+ "&loveid=" + loveId + "&page=" + pageIndex);
				// For page 1, a response equal to the cache skips rebinding. No response (null) is
				// handed on too, so the dialog goes.
				if (pageIndex > 1 || !String.valueOf(result).equals(cache_data)) {
					MyApp.ui_handler.post(new Prunnable(result) {
						public void run() {
							MyApp.dialog_dismiss();
							String result = (String) params[0];
							Json json = Json.parse(result);
							if (json.num("i") == 0) {
								// A fresh page 1 replaces the cached entries that were bound
								// earlier, so datas is cleared before binding.
								if (pageIndex == 1) {
									cache_data = result;
									MyApp.set(cache_name, result);
									datas.clear();
								}
								book_databand(json);
								pageIndex++;
							}
						}
					});
				} else {
					// When page 1 equals the cache, the cached entries are already shown, so only
					// the page counter moves, from 1 to 2.
					pageIndex++;
				}
				isLoading = false;
			}
		}
	}

	/**
	 * 用户列表数据绑定
	 */
	private void book_databand(Json json) {
		show_list(true);
		if (json.num("i") == 0) {
			Json[] jsons = json.jarr("lovers");
			for (int i = 0; i < jsons.length; i++) {
				WebUserList info = new WebUserList();
				info.LoveId = jsons[i].num("id");
				info.WebName = jsons[i].str("web_name");
				info.HeadImg = jsons[i].str("headimg");
				info.MaleName = jsons[i].str("male_name");
				info.FeMaleName = jsons[i].str("female_name");
				info.call_count = jsons[i].num("call_c");
				info.follow_love_count = jsons[i].num("f_l_c");
				info.love_follow_count = jsons[i].num("l_f_c");
				info.blog_count = jsons[i].num("b_c");
				info.photo_count = jsons[i].num("p_c");
				info.note_count = jsons[i].num("n_c");
				info.collect_count = jsons[i].num("c_c");
				info.Like = jsons[i].num("is_like");
				datas.add(info);
			}
			// more equal to 1 means a next page exists; any other value hides the load-more
			// footer.
			hasMore = json.num("more") == 1;
			// 无数据的情况
			if (datas.size() == 0) {
				hide(lv_data);
				View no_data = MyApp.inflate(R.layout.app_list_text_tip);
				((LinearLayout) find(R.id.layout_list)).addView(no_data);
				return;
			}
			lv_data.invalidateViews();
			// Both footers are removed first so at most one footer is attached afterwards.
			lv_data.removeFooterView(isLoadingView);
			lv_data.removeFooterView(canLoadingView);
			if (hasMore) {
				lv_data.addFooterView(canLoadingView);
			}
		} else {
			lv_data.removeFooterView(isLoadingView);
			lv_data.invalidateViews();
			MyApp.log("" + json);
			MyApp.toast(err(json.str("s")), 0);
		}
	}
}
