/*
 * Lists the notes left for one love_id, fetching them all at once with page=all and paging them
 * locally ten at a time. create resolves the love_id, builds the list and binds cached JSON, while
 * onstart runs GetDataTask, which rebinds from page one or shows an empty-list tip. Reaching the
 * bottom sets isScrollLoading in onScroll, and the next scroll-state change advances pageIndex and
 * lets databand append the next slice of the same json. The owner gets a reply/delete context
 * menu; DelNote deletes on a thread and reports to the hander Handler, which refreshes the adapter
 * and lowers the love "nc" count.
 */
package com.zalverex.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;
import com.zalverex.model.UserNoteInfo;
import com.zalverex.widget.UserNoteAdapter;

import java.util.ArrayList;

public class UserNoteIndexActivity extends BaseActivity
{
	private UserNoteAdapter adapter;
	private ArrayList<UserNoteInfo> datas;
	private View isLoadingView;
	private ListView lv_data;
	private String loveId;
	/**
	 * Local page over the already-fetched notes array, starting at 1.
	 */
	private int pageIndex = 1;
	private boolean isLoading = false;
	/**
	 * Set by databand: true while the notes array holds more than pageIndex*10 entries.
	 */
	private boolean hasMore = false;
	private final int show_count = 10;
	/**
	 * Whole notes response that databand slices; replaced by the cached copy and by each fresh
	 * reply.
	 */
	private Json json = new Json();
	private boolean isScrollLoading = false;
	private boolean no_datas = false;
	/**
	 * Counts scroll-state changes since the last onScroll call, used to throttle the no-more
	 * toast.
	 */
	private int scroll_count = 0;
	private boolean is_me = false;

	@Override		
	public void create() {
		layout(R.layout.user_index_list);
		datas = new ArrayList<UserNoteInfo>();
		loveId = intent.str("love_id");
		// An empty love_id falls back to the logged-in user's, and "0" opens login instead. is_me
		// is taken after this fallback.
		if (loveId.length() <= 0)
			loveId = MyApp.user.str("love_id");
		if (User.isLogin())
			is_me = User.IsMe(loveId, "love");
		if ("0".equals(loveId)) {
			start_activity(LoginActivity.class, true);
		} else {
            loadViews();
			
			//载入缓存
			cache_name = "user_note_index_" + loveId;
			cache_data = MyApp.get(cache_name);
			if (!Base.isEmpty(cache_data))
			{
				json = Json.parse(cache_data);
				if (json.num("i") == 0)
				{
		            databand();
					// With cached notes shown, the loading footer is no longer needed.
					lv_data.removeFooterView(isLoadingView);
				}
			}
		}

	}
	
	@Override
	public void onstart() {
		GetDataTask task = new GetDataTask(this);
		// One request returns every note, so paging never calls the server again.
		task.execute("/m/get_notes.aspx?love_id="+loveId+"&page=all");
	}
	
	protected void loadViews() {
		isLoadingView = LayoutInflater.from(this).inflate(R.layout.is_loading, null);
		lv_data = (ListView) findViewById(R.id.lv_data);
		lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
			}
			
		});
		lv_data.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu,
					View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Non-owners get an empty menu, so no menu appears for them.
				if (is_me) {
					menu.setHeaderTitle("操作");
					// Item ids 0 and 1 are the cases handled in onContextItemSelected.
					menu.add(0, 0, 0, "回复");
					menu.add(0, 1, 1, "删除");
				}
			}
		});
		// The footer goes in before setAdapter, which older ListView versions require.
		lv_data.addFooterView(isLoadingView);
		lv_data.setOnScrollListener(lv_scroll);
		adapter = new UserNoteAdapter(context, datas);
		lv_data.setAdapter(adapter);
	}
	
	private AbsListView.OnScrollListener lv_scroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView sender, int firstVisibleItem,//当前第一个条目的角标值
		         int visibleItemCount,//总共显示的条目的数量
		         int totalItemCount) {//listView 适配器里面一共有多少条目
			scroll_count = 0;
			// At the bottom with nothing left, e.g. first 8 + visible 3 equal total 11 and hasMore
			// false.
			no_datas = firstVisibleItem + visibleItemCount == totalItemCount && !hasMore;
			isScrollLoading = false;
		     if(firstVisibleItem + visibleItemCount == totalItemCount && !isLoading && hasMore){
		            //显然，如果是当前最后一个条目的角标刚好是总条目数减一，就到底了
		            isScrollLoading = true;
		     }
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			scroll_count ++;
			// The toast needs more than two state changes without an onScroll in between, and only
			// after a further page was shown.
			if(no_datas && pageIndex>1 && scroll_count>2){
				MyApp.toast("没有更多的留言了", 0);
				scroll_count = 0;
			}
            // The page load is deferred from onScroll to here, so it happens once per state
            // change.
            if (isScrollLoading == true) {
                    log("onScroll:", "触发滚动事件");
                    pageIndex++;
                    databand();
                    isScrollLoading = false;
            }
		}
		
	};
	
	private class GetDataTask extends AsyncTask<String, Void, String> {

		public GetDataTask(Context context) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Set on the background thread so the scroll listener does not request paging
			// meanwhile.
			isLoading = true;
			String result = null;
			try {
				result = MyApp.http(params[0]);
			} catch (Exception e) {
				// On failure result stays null, so onPostExecute does nothing and the footer
				// remains.
				isLoading = false;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				json = Json.parse(result);
				log("result:"+result);
				log("cache_data:"+cache_data);
				if(json.num("i")==0){//如果成功读取到数据
					if(json.jarr("notes").length>0){//如果有数据
						show_list(true);
						// The list is rebound from page one and cached only when the response
						// differs from the cache.
						if(!result.equals(cache_data))
					        {
					            // Resetting to page 1 makes databand clear the list before
					            // rebinding.
					            pageIndex = 1;
					            databand();
					            //缓存数据
					            cache_data = result;
					            MyApp.set(cache_name, result);//缓存当前页数据
					        }
					}
					else{
						show_list(false);
						// An empty result hides the list behind a tip whose wording
						// depends on whether the viewer owns this love_id.
						View no_data = MyApp.inflate(R.layout.app_list_text_tip);
						String s = "";
						if(User.IsMe(loveId, "love")){
							s="可能小窝太过隐蔽，还暂时没有收到朋友们的祝福哦。";
						}else{
							s="还没有收到祝福，点击右下角的<留言祝福>抢先送上祝福吧";
						}
						((TextView)no_data.findViewById(R.id.tv_tip)).setText(s);
						((LinearLayout) find(R.id.layout_list)).addView(no_data);
					}
				}else{//读取失败
					MyApp.log(result);
					if (!Base.isEmpty(json.str("s")))
					{
						MyApp.toast(json.str("s"), 1);
					}
				}
				
				//隐藏进度块
				isLoading = false;
				// Runs for success and server error alike, but not for a null result.
				lv_data.removeFooterView(isLoadingView);
			}
		}
	}
	
	@Override
	public boolean onback(){
		return false;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menu_item){
		if (is_me) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menu_item.getMenuInfo();
	        // The footer follows the items, so the clicked position indexes datas directly.
	        int index = menuInfo.position;
	        final UserNoteInfo item = datas.get(index);
	        log("id:"+item.Id+"note_body:"+item.NoteBody+"name:"+item.UserName);
	        switch (menu_item.getItemId()) {
			case 0:
				// The reply screen gets the note's id, body, existing reply and author as
				// key:value pairs.
				this.start_activity(UserNoteReplyActivity.class, 
						Json.parse(
						"id:"+item.Id,
						"note_body:"+item.NoteBody,
						"note_reply:"+item.ReplyBody,
						"reply_user_name:"+item.UserName));
				break;
			case 1:
				new DelNote(item).start();
				break;
			default:
				break;
			}
		}
		return super.onContextItemSelected(menu_item);
	}

	private class DelNote extends Thread{
		private UserNoteInfo note;
		
		public DelNote(UserNoteInfo note){
			this.note = note;
		}
		
		public void run(){
			String url = "/m/submit_note.aspx?exec=2&id=" + note.Id;
			String result = MyApp.http(url);
			Json json = get_data(result);
			// A reply with i of -9 sends no message at all.
			if(json.num("i")!=-9){
				Message msg = new Message();
				Bundle data = new Bundle();
				if(json.num("i")==0){
					msg.what=0;
					// Taken out on the UI thread, before the handler shows the list again.
					runOnUiThread(new Runnable(){ public void run(){ datas.remove(note); } });
				}else{
					// Any other failure carries the server's s text in the message bundle.
					msg.what=-1;
					data.putString("errorMessage", json.str("s"));
				}
				msg.setData(data);
				hander.sendMessage(msg);
			}
		}
	}
	
	private Handler hander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			MyApp.dialog_dismiss();
			if(msg.what==0){
				// nc is lowered only while above zero, then saved under "love".
				if(MyApp.love.num("nc")>0){
					MyApp.love.set("nc", MyApp.love.num("nc")-1);
					MyApp.love.save("love");
				}
				adapter.set_data(datas);
				adapter.notifyDataSetChanged();
			}else{
				MyApp.toast(msg.getData().getString("errorMessage"), 0);
			}
		}
	};
	
	private void databand(){		
        if(pageIndex==1)
        {
            datas.clear();
        }
        
        // Worked example with 25 notes: page 2 takes indices 10 to 19 and leaves hasMore true,
        // while page 3 takes 20 to 24 and sets hasMore false.
        int i = (pageIndex-1)*10;
        int max_count = 10;
        Json[] jsonary = json.jarr("notes");
        // With fewer than ten notes, e.g. 4, max_count becomes 4 and page 1 takes indices 0 to 3.
        if(max_count>jsonary.length)
        	max_count = jsonary.length;
        log("max_count:"+max_count+" i:"+i+" length:"+jsonary.length+" pageIndex:"+pageIndex);
        while(i<pageIndex*max_count && i<jsonary.length){
        	UserNoteInfo note = new UserNoteInfo();
        	note.Id = jsonary[i].str("id");
        	note.NoteBody = jsonary[i].str("note");
        	note.UserName = jsonary[i].str("name");
        	note.CreatedAt = jsonary[i].str("created_at");
        	note.ReplyCount = jsonary[i].str("is_reply");
        	note.ReplyBody = jsonary[i].str("reply");
        	note.LoveID = jsonary[i].num("love_id", 0);
        	note.HeadImg = jsonary[i].str("head");
        	datas.add(note);
        	i++;
        }
        
        // Uses the fixed page size 10, not max_count.
        hasMore = jsonary.length > pageIndex*10;
        adapter.set_data(datas);
		adapter.notifyDataSetChanged();	
	}
}
