/*
 * Lists the signed-in user's notes in two tabs split by a 0/1 status, and sends adds, edits,
 * status toggles and deletes to the notepad endpoint, told apart by the exec value. The fields
 * status, is_add and nid carry state from the menu and input dialog into databand, which filters
 * the cached array and then resets is_add and nid for the next action.
 */
package com.zalverex.ui;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.Json;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;
import com.zalverex.common.PtouchListener;
import com.zalverex.widget.CustomInputDialog;

public class NotepadsActivity extends BaseActivity
{
	//记事
	@Override
	public void create()
	{
		if (!is_login()) { return; }
		layout(R.layout.notepads);
		set_text(R.id.title,"记事便签");
		set_image(R.id.action_image,R.drawable.app_plus);
		// The sentinel string puts show_input_dialog in add mode; any other string is taken as
		// existing content to edit.
		onclick(R.id.action,context,"show_input_dialog",new Object[]{"--qlv77.com--"});
		
		onclick(R.id.layout_status_0,context,"databand",new Object[]{0});
		onclick(R.id.layout_status_1,context,"databand",new Object[]{1});
		
		adaptor = new ListAdapter(list_view(R.id.lv_data))
		{
			@Override
			public void update_view(BaseViewHolder holder)
			{
				holder.set_text(R.id.tv_content,holder.str("content"));
				if(holder.num("status") == 1)
					{ holder.set_background(R.id.imgbtn_status,R.drawable.ok_02); }
				else
					{ holder.set_background(R.id.imgbtn_status,R.drawable.ok_01); }
				// The row's id is captured in the listener's params, so the tap toggles that
				// note's status.
				holder.onclick(R.id.imgbtn_status,new PclickListener(holder.num("id"))
				{
					@Override
					public void onclick()
					{
						update_status((Integer)params[0]);
					}
				});	
			}
			
			@Override
			public void onclick(BaseViewHolder holder) { MyApp.toast("请长按要操作的项进行管理",0); }
			
			@Override
			public String[] context_menus(BaseViewHolder holder)
			{
				String[] menu_items = new String[3];
				menu_items[0] = (holder.num("status") == 1) ? "取消标记" : "标记";
				menu_items[1] = "修改";
				menu_items[2] = "删除";
				return menu_items;
			}
			
			@Override
			public void context_menu_click(BaseViewHolder holder,int menu_item)
			{
				// nid is stored first so that an edit submitted later from the dialog targets this
				// note rather than a new one.
				nid = holder.str("id");
				if(menu_item == 0) { update_status(holder.num("id")); }
				else if(menu_item == 1) { show_input_dialog(holder.str("content")); }
				else if(menu_item == 2)
				{
					MyApp.dialog(context,"正在执行中...");
					submit_server_data("/m/notepad.aspx?id=" + nid + "&exec=3");
				}
			}
		};
		
		find(R.id.lv_data).setOnTouchListener(new PtouchListener(context)
		{
			@Override
			public void touch(int action)
			{
				log("action:" + action);
				// Actions 1 and 2 flip the shown tab: from status 0 the list is rebound with 1,
				// and from any other value with 0.
				if(action == 1 || action == 2)
					{ databand((status != 0) ? 0 : 1); }
			}
		});
		
		load_cache_data("user_notepads_" + MyApp.user.str("user_id"));
	}
	
	@Override
	public void onstart()
	{
		// The loading dialog appears only when no cached copy is present; the request is sent
		// either way.
		if(Base.isEmpty(cache_data)) { MyApp.dialog(context,"正在加载中..."); }
		get_server_data("/m/notepad.aspx?exec=4");
		onstart_no_call = true;
	}
	
	private CustomInputDialog dialog;
	
	public void show_input_dialog(final String content)
	{
		if(dialog != null) { dialog = null; }
		final String[] texts = new String[]{"添加便签","请在此输入您要记录的内容",""};
		
		// In edit mode, nid keeps the value set by context_menu_click and is_add stays false.
		if(!content.equals("--qlv77.com--"))
			{ texts[0] = "修改便签"; texts[1] = ""; texts[2] = content; }
		else { is_add = true; nid = "0"; }
			
		dialog = new CustomInputDialog(context,2,texts[0],texts[1],texts[2],new CustomInputDialog.OnCustomDialogListener()
		{
			@Override
			public void btn_submit(String content,CustomInputDialog dialog)
			{
				// Content must be non-empty and at most 500 characters; 500 is accepted, while 501
				// gets a toast and the dialog stays open.
				if(Base.isEmpty(content))
					{ MyApp.toast("请输入便签内容",0); }
				else if(content.length() > 500)
					{ MyApp.toast("不能超过500个字符哦!",0); }
				else
				{
					MyApp.dialog(context,"正在提交中...",false);
					submit_server_data("/m/notepad.aspx","id:" + nid,"value:" + content,"exec:1");
				}
			}	
		});
		
		dialog.show();
		MyApp.invoke(context,"show_key");
		dialog.et_edit.requestFocus();
	}
	
	private void update_status(int id)
	{
		MyApp.dialog(context,"正在执行中...");
		submit_server_data("/m/notepad.aspx?id=" + id + "&exec=2");
	}
	
	private int status = 0;
	private boolean is_add = false;
	private String nid = "0";
	
	/**
	 * Rebinds from cache_data without refetching, so switching tabs shows whatever was last
	 * cached.
	 */
	public void databand(int s)
	{
		status = s;
		databand(Json.parse(cache_data));
	}
	
	@Override
	public void databand(Json json)
	{
		// After an add, the list switches to tab 0 whatever tab was open.
		if(is_add) { status = 0; }
		adaptor.clear();
		
		Json[] jsons = json.jarr("n");
		for(int i = 0;i < jsons.length;i++)
		{
			if(status == jsons[i].num("status"))
			{
				BaseViewHolder holder = new BaseViewHolder();
				holder.layout = R.layout.notepads_item;
				holder.copy(jsons[i]);
				adaptor.add(holder);
			}
		}
		
		adaptor.refresh();
		
		if(status == 0)
		{
			set_background(R.id.layout_status_0,R.drawable.notify_space_1);
			set_background(R.id.layout_status_1,R.drawable.notify_space_0);
		}
		else
		{
			set_background(R.id.layout_status_1,R.drawable.notify_space_1);
			set_background(R.id.layout_status_0,R.drawable.notify_space_0);
		}
		
		// Cleared so a later submit cannot reuse the id of the note just edited; the input dialog
		// is closed here as well.
		is_add = false;
		nid = "0";
		if(dialog != null && dialog.isShowing()) { dialog.dismiss(); }
	}
}
