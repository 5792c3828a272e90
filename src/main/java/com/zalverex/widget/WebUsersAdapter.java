/*
 * Binds web user entries to rows showing the site name in bold, two names, a line of counters, a
 * rounded head image and a follow button. Tapping the name or the head reads the whole entry from
 * the view tag. It opens Qlv77Activity when User.IsMe matches the entry's LoveId, and
 * IndexUserActivity for anyone else. The follow button carries {LoveId, Like} as its tag, and its
 * listener checks login and runs a BookExecTask against follow.aspx with follow type 77. The task
 * then updates the button, its tag and the matching myData entries from the reply, so rebinding
 * keeps the new state.
 */
package com.zalverex.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.common.Base;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;
import com.zalverex.model.WebUserList;
import com.zalverex.ui.IndexUserActivity;
import com.zalverex.ui.LoginActivity;
import com.zalverex.ui.Qlv77Activity;
import com.zalverex.ui.R;

import java.util.ArrayList;

public class WebUsersAdapter extends BaseAdapter {
	
    protected Context myContext = null;
    protected ArrayList<WebUserList> myData = null;
	
    public final ImageDownload down = new ImageDownload();
	
    private int round_radius = 0;
        
    public WebUsersAdapter(Context c, ArrayList<WebUserList> data) {
    	this.myContext = c;
    	this.myData = data;
    	
    	// Read once per adapter from the "user_data" store, with 0 passed as the fallback, and
    	// applied to every head image when its row is inflated.
    	round_radius = MyApp.get_data("user_data").num("head_round_radius", 0);
    }
    
	@Override
	public int getCount() {
		return myData.size();
	}

	@Override
	public Object getItem(int position) {
		return myData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the entry's LoveId rather than its position.
		return myData.get(position).LoveId;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = MyApp.inflate(R.layout.index_users_item);
			holder.web_name = (TextView) convertView.findViewById(R.id.tv_web_name);
			holder.web_name.setOnClickListener(show_click);
			
			holder.head_img = (RoundImageView) convertView.findViewById(R.id.head_img);
			holder.head_img.roundRadius = round_radius;
			holder.head_img.setOnClickListener(show_click);
			
			holder.male_name = (TextView) convertView.findViewById(R.id.tv_male_name);
			holder.female_name = (TextView) convertView.findViewById(R.id.tv_female_name);
			holder.data_num = (TextView) convertView.findViewById(R.id.tv_data_num);
			
			holder.btn_like = (Button)convertView.findViewById(R.id.btn_like);
			holder.btn_like.setOnClickListener(btn_like_click);
					
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		WebUserList info = myData.get(position);
		holder.web_name.setText(info.WebName);
		TextPaint tp = holder.web_name.getPaint();
		tp.setFakeBoldText(true);
		
		holder.male_name.setText(info.MaleName);
		holder.female_name.setText(info.FeMaleName);
		
		// The whole entry is stored as the tag so show_click can read LoveId and WebName without a
		// position.
		holder.web_name.setTag(info);
		holder.head_img.setTag(info);
		
		// The second element decides whether a click sends cancel=true.
		int[] follow = new int[]{ info.LoveId, info.Like };
		holder.btn_like.setTag(follow);
		
		holder.data_num.setText(
				"人气："+info.call_count+"  关注数："+info.follow_love_count+"  被关注数："+info.love_follow_count+
				"\n碎片："+info.blog_count+"  相片："+info.photo_count+"  留言："+info.note_count+"  收藏："+info.collect_count
				);
		
		// Visibility is reset to VISIBLE first because a recycled row may have hidden the button
		// for the user's own entry. INVISIBLE rather than GONE keeps the button's space in the
		// layout.
		holder.btn_like.setVisibility(View.VISIBLE);
		if (User.IsMe( info.LoveId+"", "love" )) {
			holder.btn_like.setVisibility(View.INVISIBLE);
		} else if (info.Like == 0) {
			holder.btn_like.setBackgroundResource(R.drawable.btn_like_style);
			holder.btn_like.setText("关注");
		} else {
			holder.btn_like.setBackgroundResource(R.drawable.btn_liked_style);
			holder.btn_like.setText("已关注");
		}
		
		if (info.HeadImg.length() > 0) {
			holder.head_img.setAdjustViewBounds(true);
			
			down.download(holder.head_img, info.HeadImg);
		} else {
			// Clearing the drawable keeps a recycled row from showing the previous row's head when
			// this entry has no image.
			holder.head_img.setImageDrawable(null);
		}
		
		return convertView;
	}
	
	protected class ViewHolder{
		public TextView web_name;
		public RoundImageView head_img;
		public TextView male_name;
		public TextView female_name;
		public TextView data_num;
		
		public Button btn_like;
	}
	
	private View.OnClickListener show_click = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			WebUserList user = (WebUserList)sender.getTag();			
			
			// The LoveId is turned into a string for User.IsMe and checked with the "love" kind,
			// as in getView.
			if(User.IsMe(user.LoveId+"", "love")) {
				Intent intent = new Intent(myContext, Qlv77Activity.class);
				myContext.startActivity(intent);
			} else {
				Intent intent = new Intent(myContext, IndexUserActivity.class);
				// Both values are passed as strings.
				intent.putExtra("love_id", user.LoveId+"");
				intent.putExtra("love_name", user.WebName+"");
				
				myContext.startActivity(intent);
			}
		}
	};
	
	//关注/取消关注
	protected View.OnClickListener btn_like_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!User.isLogin()) {
				AlertDialog.Builder ad=new AlertDialog.Builder(myContext);
				ad.setTitle("错误"); 
				ad.setMessage("登陆后才能进行关注哦？");
				
				ad.setPositiveButton("马上登陆", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(myContext, LoginActivity.class);
						myContext.startActivity(intent);
					}
				});
				
				ad.setNegativeButton("稍后再说", null);
				
				ad.create().show();
				return;
			}
			
			int[] follow_ids = (int[])v.getTag();
			// For example, the tag {7, 0} gives
			// "/follow.aspx?followee_id=7&follow_type=77&style=100"; with a Like of 1,
			// "&cancel=true" is appended.
			String url = "/follow.aspx?followee_id="+follow_ids[0]+"&follow_type=77&style=100";
			if (follow_ids[1] == 1)
				url += "&cancel=true";
			
			BookExecTask task = new BookExecTask(v, follow_ids[0]);
			task.execute(url);
		}
	};
	
	/**
	 * The type field holds the followee's LoveId passed in from the click. It is used to rebuild
	 * the button's tag and to find the matching entries after the reply.
	 */
	private class BookExecTask extends AsyncTask<String, Void, String> {
		private View sender;
		private int type;
	 
		public  BookExecTask(View _sender, int _type) {
			sender = _sender;
			type = _type;
		}
	 
		protected void onPreExecute() {
			//为了防止exectue方法多次被调用，在执行
			//任务执行之前最好先使按钮不可用
			sender.setEnabled(false);
			MyApp.dialog(myContext, "正在执行中..", false);
		}
	 
		protected String doInBackground(String... params) {
	        String result = null;
	        try {
	            // Any exception leaves result null and sends the reply to the error branch below.
	            result = MyApp.http(params[0]);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	 
	        return result;
		}
	 
		protected void onPostExecute(String result) {
			//处理完毕，按钮可用
			sender.setEnabled(true);
			MyApp.dialog_dismiss();
				
			// A reply of "0" sets the unfollowed look and Like 0 on every entry with this LoveId;
			// "1" does the same for the followed state. Updating myData keeps rebinding from
			// restoring the old label.
			if ("0".equals(result)) {
				sender.setBackgroundResource(R.drawable.btn_like_style);
				((Button)sender).setText("关注");
				
				int[] follow = new int[]{ type, 0 };
				sender.setTag(follow);
				for (WebUserList info : myData) if (info.LoveId == type) info.Like = 0;
	    		   
			} else if ("1".equals(result)) {
				sender.setBackgroundResource(R.drawable.btn_liked_style);
				((Button)sender).setText("已关注");
	    		   
				int[] follow = new int[]{ type, 1 };
				sender.setTag(follow);
				for (WebUserList info : myData) if (info.LoveId == type) info.Like = 1;
	    		   
			} else {
				Json json = Json.parse(result);
				
				// Shows the server's message "s" when present; otherwise the raw reply, or a generic
				// error when there is none.
				if (Base.isEmpty(json.str("s"))) {
					MyApp.toast(MyApp.err(result), Toast.LENGTH_LONG);
				} else {
					MyApp.toast(json.str("s"), Toast.LENGTH_LONG);
				}
			}
		}
	}
}
