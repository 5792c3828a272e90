/*
 * List screen of memorial days for the user's love_id. create sets up a ListAdapter that renders
 * precomputed fields, restores the saved sort choice and loads cached data, and onstart requests
 * the list from the server. databand rebuilds every row from the "m" array. It derives the display
 * date and days remaining, keeps server order or sorts by days ascending, and requests a lunar
 * sync at most once. Context menu actions either call the server or open MemorialDayInfoActivity
 * with request code 2. is_del makes the next databand show a deletion toast.
 */
package com.zalverex.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.Json;
import com.zalverex.common.JsonArray;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class MemorialDayListActivity extends BaseActivity
{
	/**
	 * Captured once when the activity is created. Lunar rows use it to label their next date as
	 * this year or next year.
	 */
	private final int year = Calendar.getInstance().get(Calendar.YEAR);

	//修改删除记录后，设置当前操作状态
	private boolean is_del = false;
	/**
	 * 0 keeps server order; any positive value sorts rows by day ascending. The index follows the
	 * chooser's option order.
	 */
	private int taxis = 0;

	@Override public void create()
	{
		if (!is_login()) return;
		layout(R.layout.app_list_and_header);

		set_text(R.id.title , "纪念日");
		set_background(R.id.title , R.drawable.ico_dark);

		//绑定添加跳转事件
		set_image(R.id.action_image , R.drawable.app_plus);
		// Request code 2 is also used for edits, so onactivityresult reloads after either.
		onclick_for_result(R.id.action , MemorialDayInfoActivity.class , 2 , null);

		//添加排序事件
		onclick(R.id.title , new PclickListener (){ @Override public void onclick()
		{
			dialog_chooser("排序方式", context , "selectd_taxis" , "按添加时间" , "按倒数天数");
		} });

		adaptor = new ListAdapter(list_view(R.id.lv_data))
		{
			@Override public void update_view(BaseViewHolder holder)
			{
				holder.show(R.id.ico);
				holder.set_background(R.id.ico , holder.num("is_lunar")  == 1 ? R.drawable.icon_date_lunar : R.drawable.icon_date_solar);
				holder.set_text(R.id.tv_title , holder.str("title"));
				holder.set_text(R.id.tv_date , holder.str("str_date"));
				holder.set_text(R.id.tv_desc , holder.str("desc"));
				holder.set_text(R.id.tv_day_num , holder.str("day"));
				// The day count travels in params[0]. A value of 0 shows the "today" toast; any
				// other value shows the days remaining.
				holder.onclick(R.id.tv_day_num , new PclickListener(holder.num("day")){ @Override public void onclick()
				{

					if ((int) params[0] == 0)
					{
						MyApp.toast("今天就是纪念日哦！" , 1);
					}
					else
					{
						MyApp.toast("离这个纪念日还有" + params[0] + "天" , 0);
					}
				}});

				// Status 1 shows clock_off, and the context menu then offers to turn the alarm on.
				if (holder.num("status") == 1)
					holder.set_background(R.id.img_clock , R.drawable.clock_off);
				else
					holder.set_background(R.id.img_clock , R.drawable.clock_on);
			}

			@Override public void onclick(BaseViewHolder holder)
			{
				//点击查看详情
				String date = holder.str("date");
				// The day is read back from the row's TextView, the value that update_view set
				// from "day".
				String day =  (String) ((TextView) holder.find(R.id.tv_day_num)).getText();
				// For a yearly date such as yyyy-MM-dd the text uses MM-dd; for monthly (y_m 2) it
				// uses only the day.
				String body = holder.str("title") + "，" + date + "，在每" + (holder.num("y_m") == 2 ?  "月" : "年") + "的" + (holder.num("y_m") == 2 ? date.split("-")[2]+"日" : date.split("-")[1]+"-"+date.split("-")[2]) +"都是一个值得纪念的日子，";
				if (holder.num("is_lunar") == 1)
				{
					// Lunar rows describe this year's year_date instead. date becomes the original
					// year plus year_date's "-MM-dd" tail for the day count.
					body = holder.str("title") + "，" + date + "，在今年的" + holder.str("year_date").split("-")[1]+"-"+holder.str("year_date").split("-")[2]+"是一个值得纪念的日子，";
					date = date.substring(0,4) + holder.str("year_date").substring(4);
				}
				if (day.equals("0"))
				{
					body += "并且就在今天哦！";
				}
				body += "距今" + Base.date_day_by_today(date)+"天！";

				start_activity(NotifyActivity.class , Json.parse("body:"+body , "notification_id:0" , "no_open_btn:true"));
			}

			@Override public String[] context_menus(BaseViewHolder holder)
			{
				//设置点击按下弹出菜单
				String[] menu_items = new String[3];
				menu_items[0] = holder.num("status") == 1 ? "闹钟提示" : "取消闹钟提示";
				menu_items[1] = "修改纪念日";
				menu_items[2] = "删除纪念日";
				return menu_items;
			}

			@Override public void context_menu_click(BaseViewHolder holder , int menu_item)
			{
				log("context_menu_click" , holder.str("title") + ":"+ menu_item);
				if (menu_item == 0)
				{
					MyApp.dialog(context , "正在执行中...",false);
					// Flips status between 0 and 1 and sends the new value.
					int new_status = holder.num("status") == 0 ? 1:0;
					submit_server_data("/m/anniversary.aspx?exec=4&aid="+holder.num("id") + "&status=" + new_status);
				}
				else if (menu_item == 1)
				{
					start_activity_for_result(MemorialDayInfoActivity.class , 2 , holder);
				}
				else if (menu_item == 2)
				{
					// The id is passed twice; delete_memorial_day uses the second argument.
					dialog_yes_or_no("确定要删除吗？？" , "确定" , "取消" , context , "delete_memorial_day", holder.num("id"), holder.num("id"));
				}
			}
		};
		adaptor.list.setDivider(null);
		adaptor.list.setDividerHeight(5);

		taxis = MyApp.user_data.num("memorial_day_taxis",0);

		load_cache_data("user_memorial_day_list_" + MyApp.user.str("love_id"));
	}


	@Override public void onstart()
	{
		// The loading dialog appears only when there is no cached data to show meanwhile.
		if (Base.isEmpty(cache_data)) MyApp.dialog(context , "正在加载中...");
		get_server_data("/m/anniversary.aspx?exec=1&love_id=" + MyApp.user.str("love_id"));
		onstart_no_call = true;
	}

	@Override public void onactivityresult(int request_code , Intent return_intent)
	{
		if (request_code == 2) load_cache_data();
	}

	/**
	 * Persists the choice in user_data, then reloads the cache so databand rebuilds and re-sorts
	 * the rows.
	 */
	public void selectd_taxis(int taxis)
	{
		this.taxis = taxis;
		MyApp.user_data.set("memorial_day_taxis" , this.taxis);
		MyApp.save_data("user_data" , MyApp.user_data);
		load_cache_data();
	}

	public void delete_memorial_day(int aid , int m_aid)
	{
		MyApp.dialog(context , "正在执行中...",false);
		// Set before the request, so the databand that follows shows the success toast and clears
		// it.
		is_del = true;
		submit_server_data("/m/anniversary.aspx?exec=3&aid="+m_aid);
	}

	/**
	 * Replaces the list with a tip view appended to layout_list.
	 */
	public void show_no_data()
	{
		hide(R.id.lv_data);

		View no_data = MyApp.inflate(R.layout.app_list_text_tip);

		View layout = no_data.findViewById(R.id.layout_list_no_data);
		layout.setMinimumHeight(MyApp.dip2pix(40));
		layout.setBackgroundDrawable(null);

		((LinearLayout) find(R.id.layout_list)).addView(no_data);
	}

	/**
	 * Once set, it is never reset, so the exec=5 sync is requested at most once per activity
	 * instance, even if its response again flags a sync.
	 */
	private boolean date_sync_loading = false;
	@Override public void databand(Json m)
	{
		// Every response rebuilds the list from scratch.
		adaptor.clear();
		show_list(true);
		Json[] jsons = m.jarr("m");

		if (jsons != null && jsons.length > 0)
		{
			boolean is_sync = false;

			JsonArray ja =new JsonArray();
			for (Json j : jsons)
			{
				// One lunar row whose year_date gets a date_relat result of 2 is enough to trigger
				// the sync.
				if (j.num("is_lunar") == 1 && Base.date_relat(j.str("year_date")) == 2) is_sync = true;

				// The computed year_date takes precedence over the stored date when present.
				String date = Base.isEmpty(j.str("year_date")) ? j.str("date") : j.str("year_date");

				String str_date;
				if (j.num("y_m") == 2)
					str_date = j.str("date") + " （每月 " + date.split("-")[2] + " 日）";
				else
				{
					String unit = "每";
					// Lunar yearly rows show "今" (this) when year_date falls in the current year,
					// otherwise "明" (next), giving text like "<date> （今年 MM-dd）".
					if (j.num("is_lunar") == 1) unit = date.split("-")[0].equals(""+year) ? "今" : "明";
					str_date = j.str("date") + " （" + unit + "年 " + date.split("-")[1] + "-" + date.split("-")[2] + "）";
				}

				// -1 marks a date without three parts, so ascending sorting places such rows
				// first.
				int day = date.split("-").length == 3 ? (int) Base.date_day(date , j.num("y_m")) : -1;
				j.set("str_date" , str_date);
				j.set("day" , day);

				// In server order rows are added directly; otherwise they are collected into ja
				// for sorting.
				if (taxis == 0)
				{
					BaseViewHolder holder = new BaseViewHolder(R.layout.memorial_day_list_item , j);
					adaptor.add(holder);
				}
				else
				{
					ja.add(j);
				}
			}

			if (taxis > 0)
			{
				DayComparator cmp = new DayComparator();
				Collections.sort(ja, cmp);
				for (int i = 0; i < ja.size(); i++)
				{
					BaseViewHolder holder = new BaseViewHolder(R.layout.memorial_day_list_item , ja.get(i));
					adaptor.add(holder);
				}
			}

			adaptor.refresh();

			//更新农历日期
			if (is_sync && !date_sync_loading)
			{
				date_sync_loading = true;
				MyApp.dialog(context , "数据同步中...");
				get_server_data("/m/anniversary.aspx?exec=5&love_id=" + MyApp.user.str("love_id"));
			}
		}
		else
		{
			show_no_data();
		}

		if (is_del)
		{
			is_del = false;
			MyApp.toast("删除成功!");
		}
	}



	public class DayComparator implements Comparator<Json>
	{
		// 从低到高
		@Override public int compare(Json o1 , Json o2)
		{
			MyApp.log(o1.num("day") + " | " + o2.num("day"));
			// Ascending by day; equal counts compare as 0, so Collections.sort keeps their server
			// order.
			return o1.num("day") < o2.num("day") ? -1 : o1.num("day") == o2.num("day") ? 0 : 1;
		}
	}


}
