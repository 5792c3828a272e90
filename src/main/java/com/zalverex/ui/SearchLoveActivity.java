/*
 * Searches users by keyword within a chosen field and lists the matches. s_type indexes sys_class
 * and is sent as t_search. A worker thread fetches the JSON, then on the UI thread it refills data
 * and hands a message to searchHandler, which shows the list or the no-data text. A search starts
 * from the button, or at once when the intent carries an s_type of 0 or more.
 */
package com.zalverex.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.model.WebUserList;
import com.zalverex.widget.WebUsersAdapter;

import java.util.ArrayList;

public class SearchLoveActivity extends BaseActivity {

	@Override
	public void create() {
		
		layout(R.layout.search_love);
		set_text(R.id.title, "用户搜索");
		hide(R.id.action);
		
		data = new ArrayList<WebUserList>();
		tv_s_type = (TextView)findViewById(R.id.tv_s_type);
		tv_no_data = (TextView)findViewById(R.id.tv_no_data);
		sys_tags_list = (View)findViewById(R.id.sys_tags_list);  
		sys_tags_list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View sender) {
				// dialog_chooser is given sys_class as the options; menu_action, named here,
				// receives the chosen index.
				dialog_chooser("选择查找字段", context, "menu_action", sys_class);
			}
		});
		
		lv_detail = (ListView)findViewById(R.id.lv_detail);
		et_search = (EditText)findViewById(R.id.et_search);
		et_search.setText(intent.str("key_text"));
		but_search = (Button)findViewById(R.id.but_search);
		but_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View sender) {
				String search_key = et_search.getText().toString();
				// The length check uses the untrimmed text, so " a" (two characters) passes.
				if (search_key.length() < 2) {
					MyApp.toast("关键字至少需要2位!", 0);
				} else if (search_key.indexOf("%") > -1 || search_key.indexOf("'") > -1) {
					et_search.setText("");
					MyApp.toast("关键字至少包含受限字符!", 1);
				} else {
					MyApp.dialog(SearchLoveActivity.this, "正在检索数据...");
					new getLoveSearch(search_key).start();			
				}
			}
		});
		
		// type
		int _type = intent.num("s_type");
		// The search text comes from "key" and replaces the "key_text" value set above.
		if (_type > -1) {
			s_type = _type;
			String search_key = intent.str("key");
			tv_s_type.setText(sys_class[s_type]);
			et_search.setText(search_key);
			MyApp.dialog(this, "正在检索数据...");
			new getLoveSearch(search_key).start();
		}
	}
	
	private String sys_class[]= { "情侣域名","网站名称","用户名"};
	private TextView tv_s_type;
	private TextView tv_no_data;
	private View sys_tags_list;
	private ListView lv_detail;		
		
	private ArrayList<WebUserList> data;
	private EditText et_search;
	private Button but_search;
	/**
	 * The default of 2 selects the third label, the user-name field.
	 */
	private int s_type = 2;

	public void menu_action(int item){
		// The label changes only for an index inside sys_class, but s_type takes the index either
		// way.
		if (sys_class.length > item) {
			tv_s_type.setText(sys_class[item]);
		}
		s_type = item;
	}
	
	private class getLoveSearch extends Thread {
		private String txt_key = "";
		private getLoveSearch(String txt) {
			txt_key = txt;
		}
		public void run() {
			// f_type is fixed at 3. The keyword is passed through Uri.encode, while s_type is sent
			// as it is.
			final String result = MyApp.http("/m/get_web_loves.aspx?f_type=3&t_search=" + s_type + "&key=" + Uri.encode(txt_key));
			// The list the adapter shows is changed, and the handler told, on the UI thread only.
			runOnUiThread(new Runnable() { public void run() {
			Json json = Json.parse(result);			
			Message msg = new Message();
			Bundle bundle = new Bundle();
			if (json.num("i") == 0) {
				// The list is cleared and refilled before the message is handled, so the handler
				// sees the new contents.
				data.clear();
				Json[] jsonary = json.jarr("lovers");
				for(int i = 0;i<jsonary.length;i++){
					WebUserList info = new WebUserList();
					info.LoveId = jsonary[i].num("id");
					info.WebName = jsonary[i].str("web_name");
					info.HeadImg = jsonary[i].str("headimg");
					info.MaleName = jsonary[i].str("male_name");
					info.FeMaleName = jsonary[i].str("female_name");
					info.call_count = jsonary[i].num("call_c");
					info.follow_love_count = jsonary[i].num("f_l_c");
					info.love_follow_count = jsonary[i].num("l_f_c");
					info.blog_count = jsonary[i].num("b_c");
					info.photo_count = jsonary[i].num("p_c");
					info.note_count = jsonary[i].num("n_c");
					info.collect_count = jsonary[i].num("c_c");
					info.Like = jsonary[i].num("is_like");
					data.add(info);
				}
				msg.what = 1;
			} else {
				msg.what = -1;
				bundle.putString("errorMessage", json.str("s"));
			}
			msg.setData(bundle);
			// dispatchMessage runs handleMessage right away on this UI-thread runnable instead of
			// queuing it.
			searchHandler.dispatchMessage(msg);
			}});
		}
	}
	
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			MyApp.dialog_dismiss();
			if (msg.what == 1) {
				log("msg.what", "....." + data.size());
				// An empty result shows tv_no_data and leaves the list's current adapter in place,
				// told that its list, which is data, is empty now.
				if (data.size() == 0) {
					tv_no_data.setVisibility(View.VISIBLE);
					if (lv_detail.getAdapter() != null) ((WebUsersAdapter) lv_detail.getAdapter()).notifyDataSetChanged();
				} else {
					tv_no_data.setVisibility(View.GONE);
					lv_detail.setDivider(null);
					
					// A new adapter is built over the shared data list for each non-empty result.
					WebUsersAdapter adapter = new WebUsersAdapter(SearchLoveActivity.this, data);
					lv_detail.setAdapter(adapter);
				}
			} else {
				MyApp.toast("出现了错误", 0);
			}
		}
	};
	
	

}
