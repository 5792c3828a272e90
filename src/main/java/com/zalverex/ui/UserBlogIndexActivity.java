/*
 * Shows the posts of one love_id in pages from /m/get_blogs.aspx, caching the first page in MyApp
 * storage under a key built from that id. create resolves the id (extra, else the user's own, else
 * sends to login), builds the list with a loading footer and binds a cached first page at once;
 * onstart then fetches page 1 through GetDataTask, and scrolling to the end with more pages
 * fetches the next one. Replies are parsed into UserBlogInfo rows by blog_databand, which also
 * sets hasMore. A long press offers copy, and for the user's own posts adding images or deleting
 * within time limits; deleting asks for confirmation, then del_blog posts the request on a plain
 * Thread and removes the row on the UI handler.
 */
package com.zalverex.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.User;
import com.zalverex.model.UserBlogInfo;
import com.zalverex.widget.UserBlogIndexAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UserBlogIndexActivity extends BaseActivity{
	/**
	 * The single list handed to the adapter; blog_databand appends to it and onPostExecute clears
	 * it for a new first page.
	 */
	private ArrayList<UserBlogInfo> blogs;
	/**
	 * The post chosen in the last context menu, read later by del_blog once the user confirms.
	 */
	private UserBlogInfo blog_del;
	private UserBlogIndexAdapter adapter;
	private ListView lv_data;
	/**
	 * The page last requested; it grows on scroll, resets to 1 in onstart and steps back when a
	 * later page fails.
	 */
	private int pageIndex=1;
	/**
	 * Set by onScroll when the last row is visible, no request runs and more pages exist;
	 * onScrollStateChanged turns it into a request.
	 */
	private boolean isScrollLoading=false;
	private boolean isLoading=false;
	private boolean hasMore=false;
	/**
	 * True while the last row is visible and no more pages exist; it drives the no-more toast.
	 */
	private boolean no_datas=false;
	/**
	 * Only the first request shows the loading dialog; onPostExecute clears this flag.
	 */
	private boolean is_show_toast=false;
	private View isLoadingView;
	private String loveId;
	
	@Override
	public void create() {
		blogs = new ArrayList<UserBlogInfo>();
		this.loveId = intent.str("love_id");
		
		if(this.loveId.length()<=0)
			this.loveId = MyApp.user.str("love_id");
		
		// Neither the extra nor the signed-in user gives an id, so the login screen opens instead
		// of the list.
		if(this.loveId.length()<=0)
			start_activity(LoginActivity.class, true);
		else{
			layout(R.layout.user_index_list);

			this.is_show_toast=(intent.num("is_show_toast",0)==1);
			
			isLoadingView = LayoutInflater.from(this).inflate(R.layout.is_loading, null);

			lv_data=(ListView) this.findViewById(R.id.lv_data);
			
			lv_data.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
					// The loading footer is no post, and gets no menu.
					if(((AdapterView.AdapterContextMenuInfo) menuInfo).position >= blogs.size()) return;
					menu.setHeaderTitle("操作");
					menu.add(0, 0, 0, "复制");
					AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo; 
					// Only the poster gets the add-images and delete entries.
					if(MyApp.user.str("user_id").equals(blogs.get(info1.position).UserID)){
						Date date=Base.to_date(blogs.get(info1.position).CreatedAt);
						Calendar cal = Calendar.getInstance(); //当前时间
						Calendar hour_limit= Calendar.getInstance(); //3小时后的日期
						Calendar day_limit= Calendar.getInstance(); //3天后的日期
						hour_limit.setTime(date); //设置日期
						// A post made at 10:00 can get images until 13:00 the same day and can be
						// deleted until 10:00 three days later.
						hour_limit.add(Calendar.HOUR_OF_DAY, 3); //加3小时
						day_limit.setTime(date); //设置时间
						day_limit.add(Calendar.DATE, 3); //加3天
						SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						log(sdf.format(cal.getTime())+" "+sdf.format(hour_limit.getTime())+" "+sdf.format(day_limit.getTime()));
						// Images are offered only while the post has fewer than 5.
						if(cal.compareTo(hour_limit)<0&&blogs.get(info1.position).Images.length<5)
							menu.add(0, 1, 1, "追加图片");
						if(cal.compareTo(day_limit)<0)
							menu.add(0, 2, 2, "删除");
					}
				}
			});
			
			// The footer shows a loading row until a reply arrives; each request adds it and each
			// reply removes it.
			lv_data.addFooterView(isLoadingView);
	        lv_data.setOnScrollListener(lv_scroll);
			adapter=new UserBlogIndexAdapter(this.context,blogs);
			lv_data.setAdapter(adapter);

	        cache_name="user_blog_index_"+loveId;
	        cache_data=MyApp.get(cache_name);

	        // A cached first page with status 0 is shown at once; the fetch in onstart then
	        // compares its reply to this text.
	        if(!Base.isEmpty(cache_data)){
	            Json json=Json.parse(cache_data);
	            if(json.num("i")==0){
		            blog_databand(json);
		            lv_data.removeFooterView(isLoadingView);
	            }
	        }
		}
	}
	
	@Override
	public void onstart() {
		GetDataTask runner = new GetDataTask(this);
		// Page 1 is always fetched again on start. The list is rebuilt only if the reply differs
		// from the cache, or when later pages were shown.
		if (pageIndex > 1) cache_data = null;
		pageIndex = 1;
		runner.execute("/m/get_blogs.aspx?love_id="+loveId+"&page=1");
		onstart_no_call = true;
	}
	
	/**
	 * Counts scroll state changes since the last onScroll call; the no-more toast needs more than
	 * 2.
	 */
	private int scroll_count=0;
	
	private AbsListView.OnScrollListener lv_scroll=new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView sender,int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
			scroll_count=0;
			
			no_datas=(firstVisibleItem+visibleItemCount==totalItemCount
					&& !hasMore);
			
			isScrollLoading = false;
			if(firstVisibleItem+visibleItemCount==totalItemCount && !isLoading && hasMore){
				isScrollLoading = true;
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			scroll_count++;
			
			if(no_datas&&pageIndex>1&&scroll_count>2)
			{
				MyApp.toast("没有更多的碎片了",Toast.LENGTH_SHORT);
				scroll_count=0;
			}
			
			if(isScrollLoading)
			{
				log("onScroll:","触发滚动事件");
				// The page number goes up before the request; onPostExecute lowers it again if
				// that page fails.
				pageIndex++;
				lv_data.addFooterView(isLoadingView);
				GetDataTask runner = new GetDataTask(context);
				runner.execute("/m/get_blogs.aspx?love_id="+loveId+"&page="+pageIndex);
				isScrollLoading=false;
			}
		}
		
	};

	@Override
	public boolean onback() {
	    return false;  
	}
	
	private class GetDataTask extends AsyncTask<String, Void, String> {
		/**
		 * The context argument is not kept; the task uses the activity's fields.
		 */
		public GetDataTask(Context context) {
		}

		@Override
		protected void onPreExecute() {
			// Set before the request starts, so a scroll meanwhile asks for no page twice. It is
			// cleared on a failed request and again after every reply.
			isLoading = true;
			if(is_show_toast)
				MyApp.dialog(context, "正在加载中..");
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if the request throws, and that null reaches onPostExecute.
			String s = null;
			try {
				s=MyApp.http(params[0]);
			} catch (Exception e) {
				isLoading = false;
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			is_show_toast=false;
			MyApp.dialog_dismiss();

			Json json=Json.parse(result);
			if(json.num("i")==0)
			{
				Json blogs_json[]=json.jarr("blogs");
				// An empty first page hides the list behind a tip; an empty later page leaves the
				// rows shown.
				if (blogs_json.length>0) {
					show_list(true);
					if(pageIndex==1){
						// An unchanged first page is not bound again, so the rows already shown
						// stay as they are.
						if(!result.equals(cache_data)){
							blogs.clear();
						    cache_data=result;
						    MyApp.set(cache_name, result);
				            blog_databand(json);
						}
					}else{
						blog_databand(json);
					}
				}else if(pageIndex==1){
					show_list(false);
					View ll = MyApp.inflate(R.layout.app_list_text_tip);
					String tip="这家主人近来比较忙，没有在这里留下任何记录";
					// The tip differs when the list belongs to the signed-in user.
					if(User.IsMe(loveId,"love")){
						tip="您还没有发布碎片哦，点击下方红心即可发布！";
					}
					((TextView)ll.findViewById(R.id.tv_tip)).setText(tip);
					((LinearLayout)find(R.id.layout_list)).addView(ll);
				}
			}else{
				MyApp.log(result);
				// A later page that failed is asked for again on the next scroll.
				if(pageIndex>1) pageIndex--;
				if(!Base.isEmpty(json.str("s")))
					MyApp.toast(json.str("s"),Toast.LENGTH_LONG);
			}
			
			isLoading = false;
			lv_data.removeFooterView(isLoadingView);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {  
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Records the post for every menu choice, and del_blog uses it after confirmation.
		blog_del=blogs.get(menuInfo.position);

		log("del_blog", "blog_id:"+blog_del.Id+" position:"+menuInfo.position);
		
		int itemId = item.getItemId();
		switch (itemId) {
		case 0:
			Base.copy(this.context,blog_del.Title);
			MyApp.toast("已复制到剪切板");
			break;
		case 1:
			// The post screen gets the id, text and current image count of the chosen post.
			start_activity(UserBlogPostActivity.class, Json.parse("id:"+blog_del.Id
					, "body:"+blog_del.Title, "img_count:"+blog_del.Images.length));
			break;
		case 2:
			if(!MyApp.user.str("user_id").equals(blog_del.UserID))
			{
				MyApp.toast("您只能删除自己所发的哦。。", Toast.LENGTH_SHORT);
				return super.onContextItemSelected(item);
			}
		    
			Calendar c_now = Calendar.getInstance(); 
			// date_now is three days before now; deletion goes on only when Base.date_relat of the
			// post time and this moment returns 1, otherwise an alert shows.
			c_now.add(Calendar.DATE,-3);
			Date date_now = c_now.getTime();
			Date created_at=Base.to_date(blog_del.CreatedAt);
			log(Base.get_date_str(date_now.getTime())+" | "+Base.get_date_str(created_at.getTime()));
			
			if(Base.date_relat(created_at, date_now)!=1){
				dialog_alert("提示","该碎片超过三天了，已成为双方共同的记忆了，无法删除哦！");
				return super.onContextItemSelected(item);
			}
			
			// Confirmation names del_blog as the action to run.
			dialog_yes_or_no("确定要删除吗？？","确定","取消"
	        		,context,"del_blog");
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	public void del_blog(){
		UserBlogIndexActivity.this.dialog_waiting_show("正在删除中...",false);
				
		new Thread(){
			public void run() {
				// The request runs off the UI thread, and the list changes are posted back through
				// MyApp.ui_handler.
				String result = MyApp.http("/m/submit_blog.aspx", "id:"+blog_del.Id,"exec:2");
				Json json = UserBlogIndexActivity.this.get_data(result);
				if(json.num("i")==-9)return;
				
				MyApp.ui_handler.post(new Prunnable(json) {
					public void run() {
						UserBlogIndexActivity.this.dialog_waiting_hide();
						
						Json json=(Json)params[0];
						
						if(json.num("i")==0){
							// The "bc" count is lowered only while above zero, so it never goes
							// negative.
							if(MyApp.love.num("bc")>0){
								MyApp.love.set("bc", MyApp.love.num("bc")-1);
								MyApp.love.save("love");
							}
							
							// Removed by object identity, using the post recorded from the menu.
							blogs.remove(blog_del);
							adapter.set_data(blogs);  
							adapter.notifyDataSetChanged();
						}else{
							MyApp.toast(Base.isEmpty(json.str("s"))?"删除失败，服务器端返回了一个错误信息":json.str("s"));
						}
					}
				});        		
			}
		}.start();
	}
	
	/**
	 * Appends the reply's posts to blogs; a caller that wants a fresh first page clears the list
	 * before calling.
	 */
	private void blog_databand(Json json){
		Json blogs_json[]=json.jarr("blogs");
		
		for(int i=0;i<blogs_json.length;i++)
		{
			UserBlogInfo m = new UserBlogInfo();
			m.Id=blogs_json[i].str("id");
			m.Title=blogs_json[i].str("title");
			m.CreatedAt=blogs_json[i].str("created_at");
			m.UserID=blogs_json[i].str("user_id");
			m.LoginID=blogs_json[i].str("login_id");
			m.UserSex=blogs_json[i].str("sex");
			m.UserHead=blogs_json[i].str("head");
			
	        Json imgs[]=blogs_json[i].jarr("images");
	        
	        int photo_count=imgs.length;
	        // The array takes the full image count but only the first 10 are filled, and entries
	        // with an empty src stay null: 12 images give 12 slots with slots 10 and 11 null.
	        m.Images = new String[photo_count];
	        
	        for (int j=0;j<photo_count && j<10;j++){
	        	if(!Base.isEmpty(imgs[j].str("src"))){
	            	 m.Images[j]=imgs[j].str("src");
	             }
			}
			
			blogs.add(m);
		}
		
		// Only a "more" value of 1 lets scrolling request another page.
		this.hasMore = (json.num("more")==1);
		adapter.set_data(blogs);  
		adapter.notifyDataSetChanged();
	}


}
