/*
 * Binds web book entries to rows with a bold title, a description, a creation time, an optional
 * icon and a like button, and toggles the like on the server. Each like button carries an int
 * array of {Id, Like, follow type} as its tag. btn_like_click checks login, builds a follow.aspx
 * query from that array and runs a BookExecTask. The task disables the button and shows a progress
 * dialog, sends the request off the UI thread, then updates the button, its tag and the matching
 * entries in myData from the reply. Keeping myData in step matters because getView rebuilds the
 * tag from info.Like whenever a row is rebound.
 */
package com.zalverex.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.common.ImageDownload;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;
import com.zalverex.model.WebBookList;
import com.zalverex.ui.LoginActivity;
import com.zalverex.ui.R;

import java.util.ArrayList;

public class WebBooksAdapter extends BaseAdapter {
	
    protected Context myContext = null;
    protected ArrayList<WebBookList> myData = null;
    
    /**
     * The icon size is fixed in pixels from 76x68 dips, computed once per adapter.
     */
    private int ico_width = MyApp.dip2pix(76.0F);
    private int ico_height = MyApp.dip2pix(68.0F);
	
    public final ImageDownload down = new ImageDownload();
	
    public WebBooksAdapter(Context c, ArrayList<WebBookList> data) {
    	this.myContext = c;
    	this.myData = data;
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
		return myData.get(position).Id;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = MyApp.inflate(R.layout.index_books_item);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.ico = (ImageView) convertView.findViewById(R.id.ico);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			
			holder.ly_oper = convertView.findViewById(R.id.ly_my_oper);
			holder.btn_like = (Button)holder.ly_oper.findViewById(R.id.btn_oper_like);
			holder.btn_like.setOnClickListener(btn_like_click);
			// Made visible once at inflation; the layout holding the button is also made visible
			// on every bind.
			holder.btn_like.setVisibility(View.VISIBLE);
			
			holder.tv_created_at = (TextView)holder.ly_oper.findViewById(R.id.tv_oper_created_at);
			holder.tv_created_at.setVisibility(View.VISIBLE);
					
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		WebBookList info = myData.get(position);
		holder.title.setText(info.Title);
		
		TextPaint tp = holder.title.getPaint();
		tp.setFakeBoldText(true);
		
		holder.desc.setText(info.Desc);
		
		holder.tv_created_at.setText(info.CreatedAt);
		holder.tv_created_at.setVisibility(View.VISIBLE);
		
		holder.title.setTag(info.Id);
		holder.ico.setTag(info.Id);
		holder.desc.setTag(info.Id);
		
		holder.ly_oper.setVisibility(View.VISIBLE);
		
		// 按钮标签：{ id, 是否已收藏, 关注类型 }
		int ctype = info.CType == 1 ? 3 : 4;
		// CType 1 maps to follow type 3 and any other value to 4; for example, Id 42, Like 1 and
		// CType 1 give {42, 1, 3}.
		int[] follow = new int[]{ info.Id, info.Like, ctype };
		
		holder.btn_like.setTag(follow);
		if (info.Like == 0) {
			holder.btn_like.setBackgroundResource(R.drawable.btn_like_style);
			holder.btn_like.setText("收藏");
		} else {
			holder.btn_like.setBackgroundResource(R.drawable.btn_liked_style);
			holder.btn_like.setText("已收藏");
		}
		
		// The icon is hidden for CType 1 entries even when an icon path exists, and its background
		// is cleared.
		if (info.Ico.length() <= 0 || info.CType == 1) {
			holder.ico.setVisibility(View.GONE);
			holder.ico.setBackgroundDrawable(null);
		} else {
			holder.ico.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ico_width,
					ico_height
					);
			
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			holder.ico.setLayoutParams(lp);
			holder.ico.setAdjustViewBounds(true);
			holder.ico.setPadding(2, 2, 2, 2);
			
			down.download(holder.ico, info.Ico);
		}
		
		return convertView;
	}
	
	protected class ViewHolder{
		public TextView title;
		public ImageView ico;
		public TextView desc;
		
		public View ly_oper;
		public Button btn_like;
		public Button btn_delete;
		public TextView tv_created_at;
	}
	
	//收藏/取消收藏
	protected View.OnClickListener btn_like_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Without a login, a dialog offers to open LoginActivity, the negative button only
			// dismisses it, and no request is sent.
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
			// For example, the tag {42, 1, 3} gives
			// "/follow.aspx?followee_id=42&follow_type=3&style=100&cancel=true"; a Like of 0
			// leaves out cancel, so the request likes the entry instead of unliking it.
			String url = "/follow.aspx?followee_id="+follow_ids[0]+"&follow_type="+follow_ids[2]+"&style=100";
			if (follow_ids[1] == 1)
				url += "&cancel=true";
			
			// A new task is created per click because an AsyncTask instance can be executed only
			// once.
			BookExecTask task = new BookExecTask(v, follow_ids[0], follow_ids[2]);
			task.execute(url);
		}
	};
	
	/**
	 * Runs one like request and keeps the button, the Id and the follow type so it can rebuild the
	 * button's tag once the reply arrives.
	 */
	private class BookExecTask extends AsyncTask<String, Void, String> {
		private View sender;
		private int id;
		private int ctype;
	 
		public  BookExecTask(View _sender, int _id, int _ctype) {
			sender = _sender;
			id = _id;
			ctype = _ctype;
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
	            // Any exception leaves result null, which falls through to the error branch in
	            // onPostExecute.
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
				
			// A reply of "0" means the entry is now not liked and "1" means it is liked. Both
			// reset the button's look, its tag and every myData entry with this Id.
			if ("0".equals(result)) {
				sender.setBackgroundResource(R.drawable.btn_like_style);
				((Button)sender).setText("收藏");
				
				int[] follow = new int[]{ id, 0, ctype };
				sender.setTag(follow);
				// Without this update, a recycled row would rebuild its tag from the old Like
				// value and send the wrong cancel flag.
				for (WebBookList info : myData) if (info.Id == id) info.Like = 0;
	    		   
			} else if ("1".equals(result)) {
				sender.setBackgroundResource(R.drawable.btn_liked_style);
				((Button)sender).setText("已收藏");
	    		   
				int[] follow = new int[]{ id, 1, ctype };
				sender.setTag(follow);
				for (WebBookList info : myData) if (info.Id == id) info.Like = 1;
	    		   
			} else {
				Json json = Json.parse(result);
				
				// An "i" of -9 means the login has expired: a toast is shown and the login screen
				// opens. An "i" of -1 shows the server's message "s". Any other reply is shown
				// raw, and no reply as a generic error.
				if (json.num("i") == -9) {
					MyApp.toast("登陆凭证已失效，请重新登陆！", Toast.LENGTH_LONG);
					
					Intent intent = new Intent(myContext, LoginActivity.class);
					myContext.startActivity(intent);
				} else  if (json.num("i", 0) == -1) {
					MyApp.toast(json.str("s"), Toast.LENGTH_LONG);
				} else {
					MyApp.toast(MyApp.err(result), Toast.LENGTH_LONG);
				}
			}
		}
	}
}
