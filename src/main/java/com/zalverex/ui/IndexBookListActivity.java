/*
 * Shows a paged list of books of one content type, filtered by a category the user picks from a
 * dialog. create builds the list, its footers and click handlers, and fills the category arrays
 * from a JSON string held by MyApp; onstart then calls get_list, which shows a cached first page
 * at once and starts GetListThread to fetch the current page over HTTP. The reply is handled on
 * the UI thread, which appends rows to data, advances pageIndex and messages hander to refresh the
 * list and decide whether the "load more" footer is shown. Picking a category clears data and
 * pageIndex before fetching again.
 */
package com.zalverex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;
import com.zalverex.model.WebBookList;
import com.zalverex.widget.WebBooksAdapter;

import java.util.ArrayList;

/**
 * 类：列表
 */
public class IndexBookListActivity extends BaseActivity {

	/**
	 * Rows backing the adapter; changed on the UI thread, cleared on a category change or a
	 * changed first page, otherwise only appended to.
	 */
	private ArrayList<WebBookList> data;
	/**
	 * Parallel to sys_class_ids: index i holds a category's label and its id. Until get_class
	 * replaces them they hold the single "all" entry with id 0.
	 */
	private String[] sys_class		= { "全部" };
	private int[] sys_class_ids		= new int[1];
	private ListView lv_data;
	private View sys_tags_list;
	
	private View isLoadingView;
	private View canLoadingView;
	
	/**
	 * Content type from the intent; picks which category JSON is read and is part of the request
	 * and the cache name.
	 */
	private int c_type				= 1;
	private int cid					= 0;
	/**
	 * Next page to request; starts at 1 and grows by one after each successful reply.
	 */
	private int pageIndex			= 1;
	private boolean hasMore			= false;
	/**
	 * Set on the worker thread and cleared on the UI thread, so at most one request is in flight.
	 */
	private boolean isLoading		= false;
	private TextView tv_tag_current;
	
	@Override
	public void create() {
		layout(R.layout.index_books);
		data = new ArrayList<WebBookList>();
		isLoadingView = LayoutInflater.from(this).inflate(R.layout.is_loading, null);
		canLoadingView = LayoutInflater.from(this).inflate(R.layout.can_loading, null);
		c_type = intent.num("c_type", 1);

		lv_data = (ListView) findViewById(R.id.lv_data);

		lv_data.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// A tap on a footer arrives with position == data.size() and is ignored here.
				if (position < data.size()) {
					WebBookList book = data.get(position);
					Intent intent = new Intent(context, IndexBookShowActivity.class);
					// The post id sent on is the adapter's row id, while the title comes from the
					// row in data.
					int i = (int) id;
					intent.putExtra("post_id", i);
					intent.putExtra("book_title", book.Title);
					startActivity(intent);
				}
			}
		});

		// Adding the footer before setAdapter and removing it after lets footers be added later on
		// older Android versions, whose ListView only supports footers if one was present when the
		// adapter was set.
		lv_data.addFooterView(canLoadingView);
		WebBooksAdapter adapter = new WebBooksAdapter(this, data);
		lv_data.setAdapter(adapter);
		lv_data.removeFooterView(canLoadingView);
		canLoadingView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Swaps the "load more" footer for the loading footer until hander replaces it.
				lv_data.removeFooterView(canLoadingView);
				lv_data.addFooterView(isLoadingView);
				get_list();
			}
		});
		tv_tag_current			= (TextView) findViewById(R.id.tv_tag_current);
		sys_tags_list = findViewById(R.id.sys_tags_list);
		sys_tags_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View sender) {
				// The chooser calls back menu_action by name with the picked index.
				dialog_chooser("选择分类", context, "menu_action", sys_class);
			}
		});
		get_class();
	}

	public void onstart() {
		get_list();
		onstart_no_call = true;
	}

	public void menu_action(int item) {
		// Label and id are checked separately; only an index with an id resets the list and
		// refetches.
		if (sys_class.length > item) {
			tv_tag_current.setText(sys_class[item]);
		}
		if (sys_class_ids.length > item) {
			cid = sys_class_ids[item];
			data.clear();
			pageIndex = 1;
			lv_data.removeFooterView(canLoadingView);
			get_list();
		}
	}

	/**
	 * 函数：加载分类
	 */
	private void get_class() {
		String result;
		if (c_type == 1) {
			result = MyApp.blog_class;
		} else {
			result = MyApp.photo_class;
		}
		Json json = Json.parse(result);
		if (json.num("i") == 0) {
			Json[] json_class = json.jarr("d");
			// Number of fixed entries before the server's categories: 1, or 2 when logged in,
			// which adds "my favourites" with id 77777. With 3 server categories and a login, both
			// arrays have 5 slots and the server entries fill slots 2 to 4.
			int c_count = 1; if (User.isLogin()) c_count += 1; 
			sys_class = new String[json_class.length  + c_count];
			sys_class_ids = new int[json_class.length + c_count];
			sys_class[0] = "全部";			
			sys_class_ids[0] = 0;
			if (User.isLogin()) {
				sys_class[1] = "我收藏的";
				sys_class_ids[1] = 77777;
			}
			for (int i = 0; i < json_class.length; i++) {
				sys_class[i + c_count] = json_class[i].str("name");				
				sys_class_ids[i + c_count] = json_class[i].num("id");
			}
			if (sys_class.length > 0) {
				tv_tag_current.setText(sys_class[0]);
			}
			lv_data.removeFooterView(canLoadingView);
		} else {
			lv_data.removeFooterView(isLoadingView);
			MyApp.log(result);
			MyApp.toast(err(json.str("s")), 0);
		}
	}


	/**
	 * 函数：读取列表
	 */
	private void get_list() {
		// Only the first page is cached, per type and category, e.g. "index_books_1_0"; a cached
		// success is bound and shown at once while the thread still fetches.
		if (pageIndex == 1) {
			cache_name = "index_books_" + c_type + "_" + cid;
			cache_data = MyApp.get(cache_name);
			if (!Base.isEmpty(cache_data)) {
				Json json = Json.parse(cache_data);
				if (json.num("i") == 0) {
					book_databand(json);
					hander.sendEmptyMessage(1);
				}
			}
		}
		// The blocking dialog appears only when nothing cached is on screen.
		if (Base.isEmpty(cache_data)) {
			MyApp.dialog(context,"正在加载中...");
		}
		new GetListThread().start();
	}

	/**
	 * 获取列表线程
	 * 
	 */
	private class GetListThread extends Thread {
		public void run() {
			// A thread started while another request runs exits without sending any message; that
			// request's reply then asks again if the class or page changed meanwhile.
			if (!isLoading) {
				isLoading = true;
				// Snapshots the category and page so the UI side can tell whether they changed
				// while the request ran.
				final int request_cid = cid, request_page = pageIndex;
				final String result = MyApp.http("/m/get_web_books.aspx" + "?c_type=" + c_type + "&cid=" + request_cid + "&page=" + request_page);
				// The list the adapter shows is changed on the UI thread only.
				runOnUiThread(new Runnable() { public void run() {
				if (request_cid != cid || request_page != pageIndex) {
					isLoading = false;
					new GetListThread().start();
					return;
				}
				Message msg = new Message();
				Bundle bundle = new Bundle();
				Json json = Json.parse(result);
				if (json.num("i") == 0) {
					if (pageIndex == 1) {
						// A first page identical to the cache is not rebound, since it is already
						// shown; pageIndex still advances.
						if (!result.equals(cache_data)) {
							data.clear();
							cache_data = result;
							MyApp.set(cache_name, result);
							book_databand(json);
						}						
					} else {						
						book_databand(json);
					}
					pageIndex = pageIndex + 1;
					msg.what = 1;
				} else {
					msg.what = -1;
					bundle.putString("errorMessage", json.str("s"));
				}
				isLoading = false;
				msg.setData(bundle);
				hander.sendMessage(msg);
				}});
			}
		}
	}

	/**
	 * Handler 刷新页面
	 */
	private Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			MyApp.dialog_dismiss();
			if (msg.what == 1) {
				log("msg.what", "....." + data.size());
				lv_data.invalidateViews();//刷新列表
				// Both footers are removed first so at most one stays, and "load more" comes back
				// only when the reply said more pages exist.
				lv_data.removeFooterView(isLoadingView);
				lv_data.removeFooterView(canLoadingView);
				if (hasMore) {
					lv_data.addFooterView(canLoadingView);
				} else {
					lv_data.removeFooterView(canLoadingView);
				}
			} else if (msg.what == -1) {
				lv_data.removeFooterView(isLoadingView);
				String errorMsg = msg.getData().getString("errorMessage");
				MyApp.toast(err(errorMsg), 0);
			}
		}
	};

	/**
	 * 绑定列表数据
	 * @param json
	 */
	private void book_databand(Json json) {
		// Appends to data without clearing it; callers clear it first when the list starts over.
		if (json.num("i") == 0) {
			Json[] jsonary = json.jarr("body");
			for (int i = 0; i < jsonary.length; i++) {
				WebBookList info = new WebBookList();
				info.Id			= jsonary[i].num("id");
				info.CID		= jsonary[i].num("cid");
				info.CType		= jsonary[i].num("c_type");
				info.Ico		= jsonary[i].str("ico");
				info.Title		= jsonary[i].str("title");
				info.Desc		= jsonary[i].str("desc");
				info.CreatedAt	= jsonary[i].str("time");
				info.Like		= jsonary[i].num("is_like");
				data.add(info);
			}
			// Only a "more" value of exactly 1 counts as more pages.
			hasMore = json.num("more") == 1;
		}
	}
}
