/*
 * Shows another user's profile, taken from the intent's user_id. create closes when the id is
 * empty, otherwise lays out the page and binds any cached profile at once. onstart shows a loading
 * dialog only when nothing was cached, then get_user_data fetches on a background thread and posts
 * the reply to the UI handler. There a successful reply that differs from cache_data replaces it,
 * is stored under user_info_ plus the id and rebound; a failed one is logged and its s message
 * toasted.
 */
package com.zalverex.ui;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;

public class UserInfoActivity extends BaseActivity
{
	private String user_id = "";
	
	@Override
	public void create()
	{
		user_id = intent.str("user_id");
		// Without an id there is nothing to fetch, so the activity closes before any layout.
		if (Base.isEmpty(user_id))
		{
			finish();
			return;
		}

		layout(R.layout.user_info);
		set_text(R.id.title, "甜蜜另一半");
		hide(R.id.action);
		//载入缓存
		cache_name = "user_info_" + user_id;
		cache_data = MyApp.get(cache_name);
		if (!Base.isEmpty(cache_data))
		{
			Json json = Json.parse(cache_data);
			if (json.num("i") == 0)
			{
				user_databand(json);
			}
		}
	}
	
	@Override
	public void onstart()
	{
		// cache_data was filled in create, so a cached profile is shown without a blocking dialog.
		if (Base.isEmpty(cache_data))
		{
			MyApp.dialog(context, "正在加载中...");
		}
		new get_user_data().start();
	}
	
	//#region Actions
	
	private void user_databand(Json json)
	{
		log("" + json);
		if (json.num("i") == 0)
		{
			set_text(R.id.login_id, json.str("login_id"));
			set_text(R.id.nick_name, "（" + json.str("nick_name") + "）");
			set_text(R.id.tv_date, "最后登陆时间：" + json.str("date"));
			set_text(R.id.tv_desc, json.str("desc"));
			set_text(R.id.tv_blog_count, json.num("blog_count", 0)+"");
			set_text(R.id.tv_photo_count, json.num("photo_count", 0)+"");
			
			//设置头像
			FileUtil.download(image_view(R.id.userPhoto), json.str("head_url"));
		}
		else
		{
			MyApp.log(json+"");
			MyApp.toast(err(json.str("s")));
		}
	}
	
	private class get_user_data extends Thread
	{
		public void run()
		{
			String result = MyApp.http("/m/user.aspx?uid=" + user_id);
			//UI线程处理
			MyApp.ui_handler.post(new Prunnable(result)
			{
				public void run()
				{
					// The dialog is dismissed on every reply, success or not.
					MyApp.dialog_dismiss();
					String result = (String) params[0];
					Json json = Json.parse(result);
					if (json.num("i") == 0)
					{
						// A reply identical to the cache is skipped, as that profile is already on
						// screen.
						if (!result.equals(cache_data))
						{
							cache_data = result;
							MyApp.set(cache_name, result);
							user_databand(json);
						}
					}
					else
					{
						MyApp.log(result);
						MyApp.toast(err(json.str("s")), 0);
					}
				}
			});
		}
	}

	//#endregion
	
}
