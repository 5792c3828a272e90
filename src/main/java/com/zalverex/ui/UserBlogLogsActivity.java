/*
 * Shows the logged-in user's blog log entries as coloured marks on a month calendar, for one of
 * two log kinds (exec 3 or 4). create wires the calendar listeners, selects today and loads kind
 * 3, and menu_action reloads with the kind picked in the title chooser. get_logs_data binds any
 * cached response at once, then fetches on a Pthread, stores the reply under the same key and
 * rebinds on the UI handler only when the text changed. blog_log_databand replaces every calendar
 * mark from the "d" array.
 */
package com.zalverex.ui;

import android.view.View;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.widget.CalendarWidget;

import java.util.Calendar;

public class UserBlogLogsActivity extends BaseActivity
{
	public CalendarWidget calendar = null;
	
	@Override
	public void create()
	{
		// Nothing is laid out unless is_login() passes, and get_logs_data reads love_id from
		// MyApp.user.
		if (!is_login())
			return;
		
		layout(R.layout.user_blog_logs);

		set_text(R.id.title, "碎片记录");
		set_image(R.id.action_image, R.drawable.app_menu);
		onclick(R.id.action, new View.OnClickListener()
		{
			@Override
			public void onClick(View sender)
			{
				// The chooser names menu_action as its callback, so option 0 and option 1 match
				// the cases there.
				dialog_chooser(null, context, "menu_action", "碎片记录", "相片记录");
			}
		});
		
		//日历事件
		calendar = (CalendarWidget) find(R.id.calendar);
		calendar.event_listener = new CalendarWidget.EventListener() {
			@Override
			public void onstatus()
			{
				// The calendar month is zero-based like java.util.Calendar, so month 0 shows as
				// 1月.
				set_text(R.id.calendar_month, calendar.year + "年" + (calendar.month + 1)+"月");
			}
			@Override
			public void onclick(CalendarWidget.CalendarCell cell)
			{
				// Clearing before selecting keeps at most one selected cell.
				calendar.select_none();
				calendar.select_cell(cell);
				calendar.refresh();
			}
		};
		//日历属性设置
		Calendar now = calendar.today();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		calendar.select(year, month, day);
		calendar.refresh();
		set_text(R.id.calendar_month, year + "年" + (month + 1)+"月");
		//月份导航
		onclick(R.id.btn_prev_month, calendar, "month_prev");
		onclick(R.id.btn_next_month, calendar, "month_next");
		
		//获取数据
		get_logs_data(3);
	}
	
	//#region Actions
	
	public void menu_action(int action)
	{
		switch (action)
		{
		case 0:
			set_text(R.id.title, "碎片记录");
			get_logs_data(3);
			break;
		case 1:
			set_text(R.id.title, "相片记录");
			get_logs_data(4);
			break;
		}
	}
	
	//#endregion
	
	//#region Methods
	
	private void get_logs_data(int action)
	{
		// The key holds both love_id and action, so the two log kinds cache apart, e.g.
		// user_blog_logs_12_3 and user_blog_logs_12_4.
		final String cache_name = "user_blog_logs_" + MyApp.user.str("love_id") + "_" + action;
		String cache_data = MyApp.get(cache_name);
		if (!Base.isEmpty(cache_data))
		{
			Json json = Json.parse(cache_data);
			// Only a cached reply whose i is 0 is drawn; the server is still queried either way.
			if (json.num("i") == 0)
			{
				blog_log_databand(json);
			}
		}
		
		//异步获取数据
		dialog_waiting_show("数据获取中..");
		// The params array carries action, cache key and old cache text in that order, and run
		// reads them back by index.
		new Pthread(action, cache_name, cache_data) {
			public void run()
			{
				String result = MyApp.http("/m/get_blogs.aspx?exec=" + params[0] + "&love_id=" + MyApp.user.str("love_id"));
				dialog_waiting_hide();
				// Every reply is stored, even a failed one, since the cache read above only binds
				// when i is 0.
				MyApp.set((String) params[1], result);
				// An unchanged reply needs no redraw because the cached copy was already bound.
				if (!result.equals((String) params[2]))
				{
					// The Json is parsed on the worker thread and handed to the UI runnable as
					// params[0].
					MyApp.ui_handler.post(new Prunnable(Json.parse(result))
					{
						public void run()
						{
							Json json = (Json)params[0];
							blog_log_databand(json);
						}
					});
				}
			}
		};
	}
	
	private void blog_log_databand(Json json)
	{
		if (json.num("i") == 0)
		{
			// Marks are cleared first so entries of the other log kind do not remain.
			calendar.marks.clear();
			Json[] jsons = json.jarr("d");
			for (int i = 0; i < jsons.length; i++)
			{
				// The server month is one-based, so m=3 becomes Calendar month 2, which is March.
				calendar.add_mark(jsons[i].num("y"), jsons[i].num("m") - 1, jsons[i].num("d"), MyApp.color(120, 0, 0), MyApp.color(255, 255, 255), jsons[i].str("c"));
			}
			calendar.refresh();
		}
		else
		{
			// A non-zero i shows the server message s through err().
			MyApp.toast(err(json.str("s")), 0);
		}
	}

	//#endregion
}
