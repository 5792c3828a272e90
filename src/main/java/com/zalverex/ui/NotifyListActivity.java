/*
 * Keeps a per-user list of notifications in local storage under cache_name, reads it once into
 * arr_jsons, and shows it with the last stored item first, optionally filtered by type. Marking
 * read and deleting edit arr_jsons, write the whole array back, and re-render through
 * get_band_data. Items are addressed by a 1-based "i" that each render rewrites, so an "i" only
 * holds until the next render.
 */
package com.zalverex.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.Data;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.JsonArray;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;

public class NotifyListActivity extends BaseActivity
{
	//信息中心
	@Override
	public void create()
	{
		layout(R.layout.app_list_and_header);
		isCall = intent.str("isCall").equals("true");
		if(isCall && MyApp.isProgramExit)
			{ MyApp.isProgramExit = false; }
		
		set_text(R.id.title,"消息中心");
		set_image(R.id.action_image,R.drawable.app_menu);

		onclick(R.id.title,new View.OnClickListener()
		{
			@Override
			public void onClick(View sender)
			{
				dialog_chooser("选择信息分类",context,"menu_action_class",sys_class);
			}
		});
		
		onclick(R.id.action,new View.OnClickListener()
		{
			@Override
			public void onClick(View sender)
			{
				dialog_chooser(null,context,"menu_action","全部已读","全部删除");
			}
		});
		
		user_id = MyApp.user.str("user_id","0");
		if(intent.num("notification_id") > 0)
			{ Base.closeNotification(context,intent.num("notification_id")); }
		
		adaptor = new ListAdapter(list_view(R.id.lv_data))
		{
			@Override
			public void update_view(BaseViewHolder holder)
			{
				FileUtil.image_show(holder.image_view(R.id.img_type),Data.notify_ico(holder.num("type")));
				holder.show(R.id.img_type);
				
				holder.set_text(R.id.tv_body,holder.str("d"));
				holder.set_text(R.id.tv_date,holder.str("t"));
			}
			
			@Override
			public void onclick(BaseViewHolder holder)
			{
				int n_id = holder.num("i");
				// Items without an is_show key count as unread and are marked read before the
				// target screen opens.
				if(holder.num("is_show",1) == 1) { data_update(n_id); }
				
				int type = holder.num("type");
				// Type 1 and any unknown type open the message pop-up with its buttons hidden.
				// Types 2 and 4 open Qlv77Activity on tabs 0 and 2, and type 3 opens
				// IndexUserActivity with the love_id stored under "l".
				if(type == 1)
					{
						start_activity(NotifyActivity.class,
								Json.parse("title:系统消息",
									"body:" + holder.str("d"),
									"notification_id:" + n_id,
									"no_btn:true"));
					}
				else if(type == 2)
					{ start_activity(Qlv77Activity.class,Json.parse("tab_name:0","notify_call:true","notification_id:" + n_id)); }
				else if(type == 3)
					{
						start_activity(IndexUserActivity.class,
								Json.parse("tab_name:0",
									"love_id:" + holder.str("l"),
									"notification_id:" + n_id,
									"isCall:true"));
					}
				else if(type == 4)
					{ start_activity(Qlv77Activity.class,Json.parse("tab_name:2","notify_call:true","notification_id:" + n_id)); }
				else //其他类型同样按系统消息显示
					{
						start_activity(NotifyActivity.class,
								Json.parse("title:系统消息",
									"body:" + holder.str("d"),
									"notification_id:" + n_id,
									"no_btn:true"));
					}
			}
			
			@Override
			public String[] context_menus(BaseViewHolder holder)
			{
				String[] menu_items = new String[]{"删除"};
				return menu_items;
			}
			
			@Override
			public void context_menu_click(BaseViewHolder holder,int menu_item)
			{
				// The row's "i" goes to the confirm dialog, which names data_delete as the method
				// to call with it.
				dialog_yes_or_no("确定要删除吗？？","确定","取消",context,"data_delete",holder.num("i"));
			}
		};
		cache_name = "notifys_" + user_id;
	}
	
	@Override
	public void onstart() { get_band_data(); }
	
	private String[] sys_class = {"全部信息","系统信息","另一半信息","好友信息"};
	private JsonArray arr_jsons;
	private String user_id = "0";
	private int notify_type = 0;
	private boolean isCall = false;
	
	public void get_band_data()
	{
		adaptor.clear();
		show_list(true);
		// Storage is read only on the first render; later renders use arr_jsons, which data_update
		// and data_delete write back to storage.
		if(arr_jsons == null)
		{
			arr_jsons = new JsonArray();
			String data = MyApp.get(cache_name);
			if(!Base.isEmpty(data))
				{ arr_jsons.add_jsons(Json.parse_jarr(data)); }
		}
		
		// Walking backwards lists the last stored item first: with three items the loop sets "i"
		// to 3, 2, 1, and the rows appear in that order.
		for(int i = arr_jsons.size() - 1;i > -1;i--)
		{
			Json json = arr_jsons.get(i);
			// "i" starts at 1 because 0 means "all" in data_update and data_delete. Every item is
			// numbered, shown or not, so no two share a number.
			json.set("i",i + 1);
			if(notify_type == 0 || notify_type == json.num("type"))
			{
				MyApp.log(json);
				adaptor.add(new BaseViewHolder(R.layout.notify_item,json));
			}
		}
		
		adaptor.refresh();
		// When the filter leaves nothing, the list view is hidden and a tip row is added to
		// layout_list.
		if(adaptor.getCount() == 0)
		{
			hide(R.id.lv_data);
			View no_data = MyApp.inflate(R.layout.app_list_text_tip);
			View layout = no_data.findViewById(R.id.layout_list_no_data);
			layout.setMinimumHeight(MyApp.dip2pix(40));
			layout.setBackgroundDrawable(null);
			((LinearLayout)find(R.id.layout_list)).addView(no_data);
		}
	}
	
	public void data_update(int nid)
	{
		// nid 0 marks every item read; otherwise only the item whose "i" equals nid changes.
		if(nid == 0) { arr_jsons.up_json("is_show",0); } //全部已读
		else { arr_jsons.up_json("i",nid,"is_show",0); }
		
		MyApp.set(cache_name,arr_jsons.to_str());
		get_band_data();
	}
	
	public void data_delete(int nid)
	{
		if(nid == 0)
		{
			arr_jsons.clear(); //全部删除
			MyApp.set(cache_name,null);
		}
		else
		{
			// Removing an item shifts those after it, so the next render renumbers them: deleting
			// "i" 2 of 3 leaves rows numbered 2 and 1.
			arr_jsons.del_json("i",nid);
			MyApp.set(cache_name,arr_jsons.to_str());
		}
		get_band_data();
	}
	
	public void menu_action_class(int item)
	{
		// The index becomes notify_type, so menu position 1 shows only items of type 1;
		// out-of-range positions are ignored.
		if(sys_class.length > item)
		{
			set_text(R.id.title,sys_class[item]);
			notify_type = item;
			get_band_data();
		}
	}
	
	public void menu_action(int item)
	{
		if(item == 0)
			{ log("标识为已读"); data_update(0); }
		else if(item == 1)
		{
			// Delete-all asks for confirmation only when items exist; the confirmed call passes 0,
			// meaning all.
			if(arr_jsons.size() == 0)
				{ MyApp.toast("没有可被删除的信息哦。。",0); }
			else
				{ dialog_yes_or_no("删除后不可恢复，您确定要删除所有吗？","确定","取消",context,"data_delete",0); }
		}
	}
}
