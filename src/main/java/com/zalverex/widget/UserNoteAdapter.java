/*
 * Binds UserNoteInfo entries to rows showing an avatar, a name, the note text, a date and an
 * optional reply. Both the avatar and the name carry the note's LoveID as an Integer tag and share
 * show_click. show_click opens that user's index screen, or shows a toast when the id is 0. The
 * avatar corner radius is read once from stored user data in the constructor.
 */
package com.zalverex.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.common.FileUtil;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.MyApp;
import com.zalverex.model.UserNoteInfo;
import com.zalverex.ui.IndexUserActivity;
import com.zalverex.ui.R;

import java.util.ArrayList;

public class UserNoteAdapter extends BaseAdapter {

	public UserNoteAdapter(Context c, ArrayList<UserNoteInfo> data) {
		myContext = c;
		myData = data;
		//圆角值
		round_radius =  MyApp.get_data("user_data").num("head_round_radius", 0);
	}

	@Override
	public int getCount() {
		return myData.size();
	}

	@Override
	public UserNoteInfo getItem(int position) {
		return myData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are plain positions.
		return position;
	}
	
	public void set_data(ArrayList<UserNoteInfo> data) { myData = data; }

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = MyApp.inflate( R.layout.user_note_list_item);
			holder.head_img = (RoundImageView) convertView.findViewById(R.id.head_img);
			holder.head_img.roundRadius = round_radius;//设置圆角值
			holder.head_img.setOnClickListener(show_click);
			
			holder.username = (TextView)convertView.findViewById(R.id.tv_name);
			holder.username.setOnClickListener(show_click);
			
			holder.note_body = (TextView)convertView.findViewById(R.id.tv_note);
			holder.created_at = (TextView)convertView.findViewById(R.id.tv_date);
			
			holder.is_reply = (TextView)convertView.findViewById(R.id.tv_is_reply);
			holder.reply_body = (TextView)convertView.findViewById(R.id.tv_reply_body);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		UserNoteInfo item = myData.get(position);
		int love_id = item.LoveID;
		holder.note_body.setText(item.NoteBody);
		holder.username.setText(item.UserName);
		holder.created_at.setText(item.CreatedAt);
		holder.head_img.setTag(love_id);

		// ReplyCount is text. Only exactly "0" hides the reply label and body; any other value
		// shows both.
		if (item.ReplyCount.equals("0")) {
			holder.is_reply.setVisibility(View.GONE);
			holder.reply_body.setVisibility(View.GONE);
		} else {
			holder.is_reply.setVisibility(View.VISIBLE);
			holder.reply_body.setVisibility(View.VISIBLE);
			holder.is_reply.setText("回复：");
			holder.reply_body.setText(item.ReplyBody);
		}
		
		holder.head_img.setAdjustViewBounds(true);
		// An id below 1 shows the anonymous picture whatever HeadImg holds. Otherwise HeadImg is
		// downloaded, or the default picture is used when HeadImg is empty.
		if (love_id < 1)
			FileUtil.image_show(holder.head_img, R.drawable.user_anonymity_pic);
		else{
			if (item.HeadImg.length() > 0)
				down.download(holder.head_img, item.HeadImg);
			else
				FileUtil.image_show(holder.head_img, R.drawable.user_pic_bg_50);
		}
		//加事件 传递参数
		holder.head_img.setTag(love_id);
		// Tags are rewritten on every bind, so a recycled row's listeners see this note's id
		// rather than an earlier one.
		holder.username.setTag(love_id);
		
		return convertView;
	}
	
	//圈圈圆角值
	private int round_radius =0;
	
	private OnClickListener show_click = new OnClickListener(){
		//点击时间 事件 跳转
		@Override
		public void onClick(View sender) {
			// The cast relies on the tags being Integers, which holds because both are set from
			// the int love_id.
			int id = (Integer) sender.getTag();
			// Only an id of exactly 0 gets the toast. Any other value is sent as a decimal string
			// under "love_id".
			if (id==0)
				MyApp.toast("该条为匿名评论，无法访问其小窝", Toast.LENGTH_SHORT);
			else{
				Intent intent = new Intent(myContext, IndexUserActivity.class);
				intent.putExtra("love_id", id + "");
				myContext.startActivity(intent);
			}
	}};

	public final ImageDownload down = new ImageDownload();

	private Context myContext;
	private ArrayList<UserNoteInfo> myData;
	class ViewHolder {
		public RoundImageView head_img;
		public TextView username;
		public TextView note_body;
		public TextView created_at;
		public TextView is_reply;
		public TextView reply_body;		 
	}
}
