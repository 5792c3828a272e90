/*
 * Shows the notes left for one love_id as a list, binding them ten at a time from one notes array
 * that is fetched once. create binds a cached response, stored under a key that includes the
 * love_id. onstart then fetches page 1 in a GetDataTask and rebinds from the first row only when
 * the response text differs from that cache. Each later page comes from scrolling to the bottom,
 * which binds the next slice of the same array through databand. isLoading, hasMore and pageIndex
 * are shared by the scroll handler, databand and the task.
 */
package com.zalverex.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.FileUtil;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.Json;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.User;
import com.zalverex.widget.RoundImageView;

public class UserNoteIndexActivity_1 extends BaseActivity {	
	private ListView lv_data;
	private View isLoadingView;
	
	/**
	 * isLoading stops a second scroll-driven bind while one is running; hasMore starts false and
	 * is set only by databand, so scrolling loads nothing before the first bind.
	 */
	private boolean isLoading=false;
	private boolean hasMore=false;
	private int pageIndex=1;
	private final int show_count=10;
	private Json json=new Json();
	
	private String loveId;
	
	/**
	 * Counts bottom-scroll events; the no-more toast needs more than two of them, and the count
	 * restarts after each toast.
	 */
	private int scroll_count=0;
	
	private boolean is_me=false;
	
	public final ImageDownload down=new ImageDownload();
	
	public int round_radius=0;
	
	@Override
	public void create() {		
		layout(R.layout.user_index_list);
		loveId=intent.str("love_id");
		// is_me is decided after the fallback to the signed-in user's id.
		if(loveId.length()<=0)loveId=MyApp.user.str("love_id");
		if(User.isLogin())is_me=User.IsMe(loveId, "love");
		// For a love_id of "0", the login screen opens and create returns before the list and
		// adapter are set up.
		if("0".equals(loveId)){
			start_activity(LoginActivity.class, true);
			return;
		}
		round_radius=MyApp.get_data("user_data").num("head_round_radius",0);
		
		lv_data=list_view(R.id.lv_data);	
		// The loading footer is removed by databand at the start of each bind and re-added by the
		// scroll handler before a later page is bound.
		isLoadingView=LayoutInflater.from(context).inflate(R.layout.is_loading, null);
		lv_data.addFooterView(isLoadingView);
		adaptor=new ListAdapter(lv_data){
			
			public void update_view(BaseViewHolder holder) {
				
				RoundImageView head_img=(RoundImageView)holder.find(R.id.head_img);
				
				head_img.roundRadius = round_radius;
				head_img.setAdjustViewBounds(true);
				
				// Avatar choice: a love_id below 1 gets the anonymous picture, an empty head value
				// gets the default picture, and any other head value is downloaded.
				if(holder.num("love_id")<1){
					FileUtil.image_show(head_img,R.drawable.user_anonymity_pic);
				}else if(Base.isEmpty(holder.str("head"))){
					FileUtil.image_show(head_img,R.drawable.user_pic_bg_50);
				}else{
					down.download(head_img, holder.str("head"));
				}			
				holder.set_text(R.id.tv_name, holder.str("name"));
				holder.set_text(R.id.tv_note,holder.str("note"));
				holder.set_text(R.id.tv_date,holder.str("created_at"));	
				
				if(holder.num("is_reply",0)==0){
					holder.hide(R.id.tv_is_reply);
					holder.hide(R.id.tv_reply_body);					
				}else{					
					holder.show(R.id.tv_is_reply);
					holder.show(R.id.tv_reply_body);
					
					holder.set_text(R.id.tv_is_reply,"回复：");
					holder.set_text(R.id.tv_reply_body,holder.str("reply"));
					
				}				
				
			}
			
            public String context_menu_title(BaseViewHolder holder){
				return is_me?"操作":null;
			}

            // Both the menu title and its items are null unless is_me is true.
            public String[] context_menus(BaseViewHolder holder){
				String[] menu_items=is_me?new String[] {"回复","删除"}:null;
				return menu_items;
			}

			public void context_menu_click(BaseViewHolder holder,int menu_item){
				// Item 0 opens the reply screen with the note's id, text, current reply and author
				// name, which are the keys UserNoteReplyActivity reads from its intent.
				if (menu_item==0) {
						start_activity(UserNoteReplyActivity.class, Json.parse("id:"+holder.num("id"),"note_body:"+holder.str("note"),"note_reply:"+holder.str("reply"),"reply_user_name:"+holder.str("name")));
				} else {
					if(menu_item==1){
						dialog_waiting_show();
						new Pthread(holder){

							@Override
							public void run() {
								BaseViewHolder holder=(BaseViewHolder)params[0];
								// The delete request runs off the UI thread; the response and the
								// row's holder are handed to the UI handler, where the list is
								// changed.
								String content=MyApp.http("/m/submit_note.aspx?exec=2&id="+holder.str("id"));
								MyApp.ui_handler.post(new Prunnable(content,holder){

										@Override
										public void run() {
											dialog_waiting_hide();
											Json json_del=get_data(params[0].toString());
											if(json_del.num("i")==-9)return;
											if(json_del.num("i")==0){
												// On success the saved note count nc is lowered by
												// one only while it is above 0, and then the row is
												// removed.
												if(MyApp.love.num("nc")>0){
													MyApp.love.set("nc",MyApp.love.num("nc")-1);
													MyApp.love.save("love");
												}
												adaptor.remove((BaseViewHolder)params[1]);
												adaptor.refresh();
											}else{
												MyApp.toast(err(json_del.str("s")),0);
											}
										}

									});
							}

						};
					}
				}
			};
			
			
			public void onscroll_bottom() {
                scroll_count+=1;
				// Example: on page 3 with hasMore false, the third bottom-scroll event shows the
				// toast and resets the counter; while pageIndex is 1 the toast never shows.
				if (pageIndex>1 && scroll_count>2 && !hasMore) {
					MyApp.toast("没有更多的留言了",0);
					scroll_count=0;
				}else{
					if (!isLoading && hasMore) {
						log("onScroll:", "触发滚动事件");					
						pageIndex+=1;
						lv_data.addFooterView(isLoadingView);									
						databand(false);
					}
				}
			}
		};
		cache_name="user_note_index_"+loveId;	
		cache_data=MyApp.get(cache_name);
		if(!Base.isEmpty(cache_data)){
			json=Json.parse(cache_data);			
			if(json.num("i")==0){
				databand(true);
			}
		}
	}

	public void onstart() {
		GetDataTask task = new GetDataTask(this);		
		task.execute("/m/get_notes.aspx?love_id=" + loveId + "&page=" + 1);		
	}	


	private void databand(boolean is_refresh){
		if(lv_data.getFooterViewsCount()>0)
			lv_data.removeFooterView(isLoadingView);
		// A refresh bind skips this guard, which matters in onPostExecute, where isLoading is
		// still true from doInBackground.
		if ((isLoading || !hasMore) && !is_refresh)return;
		isLoading = true;
		Json[] notes = json.jarr("notes");
		int max_count=show_count;
		if(max_count>notes.length){max_count=notes.length;}						
		log("max_count:" + max_count + " i:" + (pageIndex - 1) * show_count + " length:" + notes.length + " pageIndex:" + pageIndex);
		// Example with 25 notes: page 1 binds indexes 0-9, page 2 binds 10-19, and page 3 binds
		// 20-24 because the loop also stops at notes.length.
		for (int i = (pageIndex - 1) * show_count; i < (pageIndex) * max_count && i < notes.length; i++) {
			BaseViewHolder holder = new BaseViewHolder();
			holder.layout = R.layout.user_note_list_item;
			holder.copy(notes[i]);						
			adaptor.add(holder);
		} 
		// With 25 notes, hasMore is true after page 1 (25 > 10) and after page 2 (25 > 20), and
		// false after page 3 (25 > 30 fails).
		hasMore = (notes.length > pageIndex * show_count);	
		adaptor.refresh_pos();
		isLoading = false;
	}

	@Override	
	public boolean onback() {		
		return false;
	}

	private class GetDataTask extends AsyncTask<String, Void, String> {		
		
		public GetDataTask(Context context) {			
			
		}		

		protected void onPreExecute() {
			
		}

		protected String doInBackground(String... params) {
			// isLoading is set during the fetch; after an exception it is cleared and null is
			// returned, which onPostExecute ignores.
			isLoading = true;
			String result = null;
			try {
				result = MyApp.http(params[0]);
			} catch (Exception e) {
				isLoading = false;
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {			
			if(result==null)return;
			json = Json.parse(result);
			if (json.num("i") == 0) {
				// A non-empty notes array is bound. An empty one replaces everything in
				// layout_list with a tip whose text depends on whether the love_id belongs to the
				// signed-in user.
				if(json.jarr("notes").length>0){
					// A result equal to the cache is already bound, so it is not bound again; a new
					// one replaces the rows from page 1.
					if(!result.equals(cache_data)){//有新数据
						adaptor.clear();
						pageIndex=1;
						databand(true);//重新加载数据
						cache_data=result;//缓存新数据
						MyApp.set(cache_name,cache_data);//缓存新数据
					}
				}else{
					((LinearLayout)find(R.id.layout_list)).removeAllViews();
					View no_data=MyApp.inflate(R.layout.app_list_text_tip);
					String s=User.IsMe(loveId, "love")?"可能小窝太过隐蔽，还暂时没有收到朋友们的祝福哦。":"还没有收到祝福，点击右下角的<留言祝福>抢先送上祝福吧";
					((TextView)no_data.findViewById(R.id.tv_tip)).setText(s);
					((LinearLayout)find(R.id.layout_list)).addView(no_data);
				}
			}else{
				MyApp.toast(err(json.str("s")),1);
			}			
			isLoading = false;
		}
	}
}
