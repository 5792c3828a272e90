/*
 * Builds an advanced-settings screen: it loads the shared system and user settings objects, wires
 * each option row or switch to a setter, then replays the stored values through the same setters
 * with isToast false so only the highlights are drawn. On a tap, each setter updates MyApp's
 * static fields and/or the local Json copy, then persists through save_user_data or
 * save_system_data, which copy into MyApp's in-memory stores and save them. Cache clearing runs on
 * a background thread and returns to the UI thread through MyApp.ui_handler. Everything after the
 * title is skipped when is_login() is false, so no views are wired then.
 */
package com.zalverex.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;
import com.zalverex.common.Prunnable;
import com.zalverex.widget.SwitchButton;

public class SettingFunctionActivity extends BaseActivity {

	//大中小图片尺寸
	public static int[] photo_wh_1 = {1600,1600};
	/**
	 * set_photo_size tells presets apart by their first element only, so each preset needs a
	 * distinct width.
	 */
	public static int[] photo_wh_2 = {1000,1000};
	public static int[] photo_wh_3 = {800,800};

	/**
	 * Replaced in create() by MyApp.get_data("system_data"); holds the show mode, shortcut choice,
	 * XG flag and cache-clear dates, and is written back by save_system_data.
	 */
	private Json system_data = new Json();

	/**
	 * Holds per-user choices such as sound, follow, alert interval and photo size; written back by
	 * save_user_data.
	 */
	private Json user_data = new Json();

	@Override
	public void create(){
		layout(R.layout.setting_function);
        set_text(R.id.title,"高级功能设置");
        
        if(is_login()){
        	system_data = MyApp.get_data("system_data");
        	user_data = MyApp.get_data("user_data");
        	// A missing or zero user_id is filled from MyApp.user, so per-user keys such as
        	// nolink_sync_img_date_<id> get the logged-in id.
        	if(user_data.num("user_id",0) == 0){
        		user_data.set("user_id",MyApp.user.num("user_id"));
        	}
        	// The last-clear label is only updated once a clear time has been recorded.
        	String _time = system_data.str("last_clear_cache_time");
        	if(!Base.isEmpty(_time)){
        		set_text(R.id.tvClearCacheTime,clear_time+_time);
        	}
			onclick(R.id.layoutClearCache,new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The last argument matches the public method clear_all_cache below, so
					// renaming that method means changing this string too.
					dialog_yes_or_no("确定要清除所有缓存吗？","确定","取消",context,"clear_all_cache");
				}
			});
    		// The string matches the public method image_sync below.
    		onclick(R.id.layout_sync_images,"image_sync");
			layout_photo_size_1 = (LinearLayout)findViewById(R.id.layout_photo_size_1);
        	layout_photo_size_2 = (LinearLayout)findViewById(R.id.layout_photo_size_2);
        	layout_photo_size_3 = (LinearLayout)findViewById(R.id.layout_photo_size_3);
        	tv_photo_size_1 = (TextView)findViewById(R.id.tv_photo_size_1);
        	tv_photo_size_2 = (TextView)findViewById(R.id.tv_photo_size_2);
        	tv_photo_size_3 = (TextView)findViewById(R.id.tv_photo_size_3);
    		// Each size row passes its preset array with isToast true, which stores, saves and
    		// toasts the choice.
    		layout_photo_size_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_photo_size(photo_wh_1,true);
				}
			});
        	layout_photo_size_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_photo_size(photo_wh_2,true);
				}
			});
			layout_photo_size_3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_photo_size(photo_wh_3,true);
				}
			});

			layout_photo_show_mode_1 = (LinearLayout)findViewById(R.id.layout_photo_show_mode_1);
			layout_photo_show_mode_2 = (LinearLayout)findViewById(R.id.layout_photo_show_mode_2);
			tv_photo_show_mode_1 = (TextView)findViewById(R.id.tv_photo_show_mode_1);
			tv_photo_show_mode_2 = (TextView)findViewById(R.id.tv_photo_show_mode_2);

			layout_photo_show_mode_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_photo_show_mode(1,true);
				}
			});

			layout_photo_show_mode_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_photo_show_mode(2,true);
				}
			});

			layout_shortcut_icon_0 = (LinearLayout)findViewById(R.id.layout_shortcut_icon_0);
			layout_shortcut_icon_1 = (LinearLayout)findViewById(R.id.layout_shortcut_icon_1);
			tv_shortcut_icon_0 = (TextView)findViewById(R.id.tv_shortcut_icon_0);
			tv_shortcut_icon_1 = (TextView)findViewById(R.id.tv_shortcut_icon_1);

			// The rows are crossed: row 0 passes type 1 and row 1 passes type 0, matching
			// set_shortcut_icon, which highlights row 0 for type 1.
			layout_shortcut_icon_0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_shortcut_icon(1,true);
				}
			});

			layout_shortcut_icon_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_shortcut_icon(0,true);
				}
			});


			onclick(R.id.layout_xg_push,new PclickListener(){
				@Override
				public void onclick() {
					// Tapping the push row only reports MyApp.xg_reg_status; it changes nothing.
					MyApp.toast("当前状态为：" + MyApp.xg_reg_status);
				}
			});

			switch_xg_push = (SwitchButton)findViewById(R.id.switch_xg_push);
    		switch_xg_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					log("isChecked:"+isChecked);
					// MyApp.version() below 8 blocks enabling and flips the switch back off;
					// otherwise the flag is applied, XG is registered or unregistered, and the
					// choice is saved.
					if(isChecked && MyApp.version()<8){
						MyApp.toast("需要android2.2及以上版本才能开启！");
						switch_xg_push.setChecked(false);
					}else{
						MyApp.isNotifyXG = isChecked;
						if(isChecked){
							MyApp.xg_reg();
						}else{
							MyApp.xg_reg_un();
						}
						// Stored as a boolean in system_data, whereas sound and follow go into
						// user_data as 1 or 0.
						system_data.set("is_notify_xg",isChecked);
						save_system_data();
					}
				}
			});

			layout_notify_space_1 = (LinearLayout)findViewById(R.id.layout_notify_space_1);
			layout_notify_space_2 = (LinearLayout)findViewById(R.id.layout_notify_space_2);
			layout_notify_space_3 = (LinearLayout)findViewById(R.id.layout_notify_space_3);
			tv_notify_space_1 = (TextView)findViewById(R.id.tv_notify_space_1);
			tv_notify_space_2 = (TextView)findViewById(R.id.tv_notify_space_2);
			tv_notify_space_3 = (TextView)findViewById(R.id.tv_notify_space_3);

			// Row 1 passes 5, row 2 passes 3 and row 3 passes 1; set_am_space recognises only
			// these three values.
			layout_notify_space_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_am_space(5,true);
				}
			});

			layout_notify_space_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_am_space(3,true);
				}
			});

			layout_notify_space_3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_am_space(1,true);
				}
			});
    		
    		//推送提示音
			switch_notify_sound = (SwitchButton)findViewById(R.id.switch_notify_sound);
    		switch_notify_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					MyApp.isNotifySound = isChecked;
					// Stored as 1 or 0 rather than a boolean.
					user_data.set("is_notify_sound",isChecked?1:0);
					save_user_data();
				}
			});


			// Opens the screen for the sound-free time window.
			onclick(R.id.layout_notify_sound_no_time, SettingNotifySoundNoTimeActivity.class);
    		
			switch_notify_follow = (SwitchButton)findViewById(R.id.switch_notify_follow);
    		switch_notify_follow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					MyApp.isNotifyFollow = isChecked;
					user_data.set("is_notify_follow",isChecked?1:0);
					save_user_data();
				}
			});

    		log(MyApp.isNotifySound+" | "+user_data.num("is_notify_sound"));
    		
    		// Only the true case calls setChecked; a false flag leaves each switch as the layout
    		// set it. On version 7 or lower the XG flag is cleared in memory only, without saving.
    		if(MyApp.isNotifyXG){
        		if(MyApp.version() > 7){
        			switch_xg_push.setChecked(true);
        		}else{
        			MyApp.isNotifyXG = false;
        		}
        	}
        	if(MyApp.isNotifySound){ 
        		switch_notify_sound.setChecked(true);
        	}
        	if(MyApp.isNotifyFollow){
        		switch_notify_follow.setChecked(true);
        	}

			// Replays stored values with isToast false: views are highlighted but nothing is
			// saved, toasted or restarted. For example, an unset shortcut_version_create defaults
			// to 1, so row 0 is highlighted.
			set_am_space(MyApp.am_space_time,false);
			set_photo_size(MyApp.photo_wh,false);
			set_photo_show_mode(system_data.num("big_photo_show_mode",1),false);
			set_shortcut_icon(system_data.num("shortcut_version_create",1),false);
        }
	}
	/**
	 * is_update is set before the copy and save, so both MyApp.user_data and the saved data carry
	 * the changed mark.
	 */
	private void save_user_data(){
		user_data.set("is_update",1L);
		MyApp.user_data.copy(user_data);
		MyApp.save_data("user_data",user_data);
	}
	/**
	 * Keeps MyApp's shared system_data in step with this screen's copy before saving it.
	 */
	private void save_system_data(){
		MyApp.system_data.copy(system_data);
		MyApp.save_data("system_data",system_data);
	}
	private String clear_time = "上次清理时间：";
	/**
	 * Shows a progress dialog, runs FileUtil.clear on a plain thread, then posts back to the UI
	 * thread because set_text, toast and the dialog touch views. It also blanks this user's
	 * nolink_sync_img_date_ entry and saves.
	 */
	public void clear_all_cache(){
		MyApp.dialog(context,"正在清除中...");
		new Thread(){
			public void run(){
				FileUtil.clear();
				MyApp.ui_handler.post(new Prunnable() {
					@Override
					public void run() {
						MyApp.toast("成功清除缓存!",1);
						String date = Base.get_date_str();
						set_text(R.id.tvClearCacheTime, clear_time +date);
						system_data.set("last_clear_cache_time",date);
						system_data.set("nolink_sync_img_date_"+user_data.num("user_id"),"");
						save_system_data();
						MyApp.dialog_dismiss();
					}
				});
			};
		}.start();
	}

	/**
	 * Counts taps on the sync row; see image_sync.
	 */
	private int sync_count = 0;
	/**
	 * Always opens SettingSyncImagesActivity. On the third tap the count passes 2, so the user's
	 * sync date is blanked and the count jumps to -100. It then takes 103 more taps (-99 up to 3)
	 * to blank the date again.
	 */
	public void image_sync(){
		sync_count++;
		if(sync_count > 2){
			sync_count = -100;
			system_data.set("nolink_sync_img_date_"+user_data.num("user_id"),"");
			save_system_data();
		}
		log(sync_count+" "+system_data);
		start_activity(SettingSyncImagesActivity.class);
	}

	private LinearLayout layout_notify_space_1;
	private LinearLayout layout_notify_space_2;
	private LinearLayout layout_notify_space_3;
	private TextView tv_notify_space_1;
	private TextView tv_notify_space_2;
	private TextView tv_notify_space_3;
	/**
	 * MyApp.am_space_time is assigned even when isToast is false. Only a tap saves the value and
	 * calls startAM with it. A time other than 5, 3 or 1 updates the field but leaves every row's
	 * look unchanged.
	 */
	private void set_am_space(int time,boolean isToast){
		MyApp.am_space_time = time;
		if(isToast){
			user_data.set("am_space_time", MyApp.am_space_time);
			save_user_data();
			MyApp.app.startAM();
		}
		if(time == 5){
			layout_notify_space_1.setBackgroundResource(R.drawable.notify_space_1);
			layout_notify_space_2.setBackgroundResource(R.drawable.notify_space_0);
			layout_notify_space_3.setBackgroundResource(R.drawable.notify_space_0);
			tv_notify_space_1.setTextColor(Color.rgb(20,31,64));
			tv_notify_space_2.setTextColor(Color.rgb(161,161,161));
			tv_notify_space_3.setTextColor(Color.rgb(161,161,161));
			if(isToast){
				MyApp.toast("推送敏感度成功设为缓慢",0);
			}
		}else if(time == 3){
			layout_notify_space_1.setBackgroundResource(R.drawable.notify_space_0);
			layout_notify_space_2.setBackgroundResource(R.drawable.notify_space_2);
			layout_notify_space_3.setBackgroundResource(R.drawable.notify_space_0);
			tv_notify_space_1.setTextColor(Color.rgb(161,161,161));
			tv_notify_space_2.setTextColor(Color.rgb(20,31,64));
			tv_notify_space_3.setTextColor(Color.rgb(161,161,161));
			if(isToast){
				MyApp.toast("推送敏感度成功设为中等",0);
			}
		}else if(time == 1){
			layout_notify_space_1.setBackgroundResource(R.drawable.notify_space_0);
			layout_notify_space_2.setBackgroundResource(R.drawable.notify_space_0);
			layout_notify_space_3.setBackgroundResource(R.drawable.notify_space_3);
			tv_notify_space_1.setTextColor(Color.rgb(161,161,161));
			tv_notify_space_2.setTextColor(Color.rgb(161,161,161));
			tv_notify_space_3.setTextColor(Color.rgb(20,31,64));
			if(isToast){
				MyApp.toast("推送敏感度成功设为快速",0);
			}
		}
	}
	
	private LinearLayout layout_photo_size_1;
	private LinearLayout layout_photo_size_2;
	private LinearLayout layout_photo_size_3;
	private TextView tv_photo_size_1;
	private TextView tv_photo_size_2;
	private TextView tv_photo_size_3;
	/**
	 * MyApp.photo_wh is only assigned on a tap. Rows are chosen by width alone; for example, a
	 * stored {1000,1000} matches photo_wh_2 and highlights the middle row. An unknown width greys
	 * all three rows and shows no toast.
	 */
	private void set_photo_size(int[] wh,boolean isToast){
		if(isToast){
			MyApp.photo_wh = wh;
			// Saved as "width*height", for example "1600*1600".
			user_data.set("photo_wh",wh[0]+"*"+wh[1]);
			save_user_data();
		}
		if(photo_wh_1[0] == wh[0]){
			layout_photo_size_1.setBackgroundResource(R.drawable.notify_space_3);
			layout_photo_size_2.setBackgroundResource(R.drawable.notify_space_0);
			layout_photo_size_3.setBackgroundResource(R.drawable.notify_space_0);
			tv_photo_size_1.setTextColor(Color.rgb(20,31,64));
			tv_photo_size_2.setTextColor(Color.rgb(161,161,161));
			tv_photo_size_3.setTextColor(Color.rgb(161,161,161));
			if(isToast){
				MyApp.toast("图片质量较高，上传速度将较慢！",0);
			}
		}else if(photo_wh_2[0] == wh[0]){
			layout_photo_size_1.setBackgroundResource(R.drawable.notify_space_0);
			layout_photo_size_2.setBackgroundResource(R.drawable.notify_space_2);
			layout_photo_size_3.setBackgroundResource(R.drawable.notify_space_0);
			tv_photo_size_1.setTextColor(Color.rgb(161,161,161));
			tv_photo_size_2.setTextColor(Color.rgb(20,31,64));
			tv_photo_size_3.setTextColor(Color.rgb(161,161,161));
			if(isToast){
				MyApp.toast("图片质量一般，上传速度将较快！",0);
			}
		}else if(photo_wh_3[0] == wh[0]){
			layout_photo_size_1.setBackgroundResource(R.drawable.notify_space_0);
			layout_photo_size_2.setBackgroundResource(R.drawable.notify_space_0);
			layout_photo_size_3.setBackgroundResource(R.drawable.notify_space_1);
			tv_photo_size_1.setTextColor(Color.rgb(161,161,161));
			tv_photo_size_2.setTextColor(Color.rgb(161,161,161));
			tv_photo_size_3.setTextColor(Color.rgb(20,31,64));
			if(isToast){
				MyApp.toast("图片质量较低，上传速度将最快！",0);
			}
		}else{
			layout_photo_size_1.setBackgroundResource(R.drawable.notify_space_0);
			layout_photo_size_2.setBackgroundResource(R.drawable.notify_space_0);
			layout_photo_size_3.setBackgroundResource(R.drawable.notify_space_0);
			tv_photo_size_1.setTextColor(Color.rgb(161,161,161));
			tv_photo_size_2.setTextColor(Color.rgb(161,161,161));
			tv_photo_size_3.setTextColor(Color.rgb(161,161,161));
		}
	}

	private LinearLayout layout_photo_show_mode_1;
	private LinearLayout layout_photo_show_mode_2;
	private TextView tv_photo_show_mode_1;
	private TextView tv_photo_show_mode_2;
	/**
	 * Mode 1 highlights the first row; any other value, including 0, highlights the second.
	 */
	private void set_photo_show_mode(int mode,boolean isToast){
		if(isToast){
			system_data.set("big_photo_show_mode",mode);
			save_system_data();
		}
		if(mode == 1){
			layout_photo_show_mode_1.setBackgroundResource(R.drawable.notify_space_1);
			layout_photo_show_mode_2.setBackgroundResource(R.drawable.notify_space_0);
			tv_photo_show_mode_1.setTextColor(Color.rgb(20,31,64));
			tv_photo_show_mode_2.setTextColor(Color.rgb(161,161,161));
			if(isToast){
				MyApp.toast("设置成功，大图将以默认方式打开！",0);
			}
		}else{
			layout_photo_show_mode_1.setBackgroundResource(R.drawable.notify_space_0);
			layout_photo_show_mode_2.setBackgroundResource(R.drawable.notify_space_2);
			tv_photo_show_mode_1.setTextColor(Color.rgb(161,161,161));
			tv_photo_show_mode_2.setTextColor(Color.rgb(20,31,64));
			if(isToast){
				MyApp.toast("设置成功，大图将以传统方式打开！",0);
			}
		}
	}

	private LinearLayout layout_shortcut_icon_0;
	private LinearLayout layout_shortcut_icon_1;
	private TextView tv_shortcut_icon_0;
	private TextView tv_shortcut_icon_1;
	/**
	 * The highlight is drawn first. Only a tap saves the type, and only type 1 creates the
	 * shortcut icon; type 0 just records the choice.
	 */
	private void set_shortcut_icon(int type,boolean isToast){
		if(type == 1){
			layout_shortcut_icon_0.setBackgroundResource(R.drawable.notify_space_4);
			layout_shortcut_icon_1.setBackgroundResource(R.drawable.notify_space_0);
			tv_shortcut_icon_0.setTextColor(Color.rgb(20,31,64));
			tv_shortcut_icon_1.setTextColor(Color.rgb(161,161,161));
		}else{
			layout_shortcut_icon_0.setBackgroundResource(R.drawable.notify_space_0);
			layout_shortcut_icon_1.setBackgroundResource(R.drawable.notify_space_4);
			tv_shortcut_icon_0.setTextColor(Color.rgb(161,161,161));
			tv_shortcut_icon_1.setTextColor(Color.rgb(20,31,64));
		}
		if(isToast){
			if(type == 1) {
				MyApp.app.create_shortcut_icon();
			}
			MyApp.toast("设置成功！",0);
			system_data.set("shortcut_version_create",type);
			save_system_data();
		}
	}

	/**
	 * Kept as fields because the listeners and the restore step in create() both refer to these
	 * switches.
	 */
	private SwitchButton switch_xg_push;
	private SwitchButton switch_notify_sound;
	private SwitchButton switch_notify_follow;
}
