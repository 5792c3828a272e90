/*
 * Shows a pop-up message built from intent extras: either a title and body passed in or, for a
 * push launch, the text left in the receiver's static show_title. Any touch that reaches the
 * activity closes it. The open button routes to a photo folder or to the couple screen, depending
 * on the extras and the signed-in user.
 */
package com.zalverex.ui;

import android.view.MotionEvent;
import android.view.View;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;

public class NotifyActivity extends BaseActivity
{
	//这个类是专门用来给手机阅读消息的
	@Override
	public void create()
	{
		layout(R.layout.notify);
		love_id = intent.num("love_id",0);
		
		String title = intent.str("title");
		String body = intent.str("body");
		
		// The static text is cleared once read, so a later push launch with no new text shows the
		// default body.
		if(intent.str("is_xgpush").equals("yes"))
		{
			title = "情侣小窝";
			body = XgPushReceiver.show_title;
			if(Base.isEmpty(body)) { body = "来自情侣小窝的新消息！"; }
			XgPushReceiver.show_title = "";
		}
		
		if(!Base.isEmpty(title)) { set_text(R.id.tvTitle,title); }
		else { hide(R.id.tvTitle); }
		
		if(!Base.isEmpty(body)) { set_text(R.id.tvBody,body); }
		else { hide(R.id.tvBody); }
		
		if(!Base.isEmpty(intent.str("btn_open_txt"))) { set_text(R.id.butOpen,intent.str("btn_open_txt")); }
		if(!Base.isEmpty(intent.str("btn_exit_txt"))) { set_text(R.id.butExit,intent.str("btn_exit_txt")); }
		
		// Consuming clicks on the message panel keeps them from reaching onTouchEvent, which would
		// otherwise close the window.
		onclick(R.id.layoutNotify,new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { MyApp.toast("提示：点击窗口外部关闭窗口！",0); }
		});
		
		if(intent.str("no_btn").equals("true")) { hide(R.id.layout_exec_btn); }
		if(intent.str("no_open_btn").equals("true")) { hide(R.id.butOpen); }
		
		int notification_id = intent.num("notification_id");
		// Only positive ids dismiss a status bar notification. A missing id gives -1 and is
		// ignored.
		if(notification_id > 0) { Base.closeNotification(this,notification_id); }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		finish();
		return true;
	}
	
	private int love_id = 0;
	
	public void butOpen(View v)
	{
		if(intent.num("t") == 1)
		{
			start_activity(UserPhotoListActivity.class,
					Json.parse("folder_id:" + intent.num("folder_id"),
							"folder_name:" + intent.str("folder_name")));
		}
		else
		{
			log("love_id",MyApp.user.str("love_id") + " | " + love_id);
			
			// A message for the user's own love_id opens the screen without extras; another
			// nonzero id is passed on, and 0 adds only the notify flags.
			if(!User.isLogin())
				{ start_activity(IndexActivity.class,true); }
			else if(MyApp.user.num("love_id") == love_id)
				{ start_activity(Qlv77Activity.class,true); }
			else if(love_id != 0)
				{ start_activity(Qlv77Activity.class,true,Json.parse("love_id:" + love_id,"notify_call:true","notify_type:yes")); }
			else
				{ start_activity(Qlv77Activity.class,true,Json.parse("notify_call:true","notify_type:yes")); }
		}
	}
	
	public void butExit(View v) { finish(); }
}
