/*
 * Lets a logged-in user set up to three notification mute windows. On create, each slot i reads a
 * JSON string stored per user and slot, shows "start - end" and the on icon when status is 1, then
 * binds the slot's row to set_time(i). set_time opens a dialog with two 24-hour pickers and a
 * switch, filled from that slot's data if it exists. Confirming writes id, start, end and status
 * back into the slot, refreshes the row and stores the JSON under the same key that create reads.
 * The jsons array is the state the two methods share, indexed in step with the three id arrays.
 */
package com.zalverex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.widget.SwitchButton;

import java.util.Calendar;

//通知静音时间段设置
public class SettingNotifySoundNoTimeActivity extends BaseActivity {
	
	/**
	 * One entry per mute slot, null until read from storage or first saved; index i matches
	 * layout_ids, img_ids and tv_ids.
	 */
	private Json[] jsons = new Json[3];
	
	//布局 ID
	private final int[] layout_ids = {R.id.layout_date1, R.id.layout_date2, R.id.layout_date3};
	private final int[] img_ids = {R.id.img_clock1, R.id.img_clock2, R.id.img_clock3};
	private final int[] tv_ids = {R.id.tv_date1, R.id.tv_date2, R.id.tv_date3};
	
	@Override
	public void create() {
		layout(R.layout.setting_notify_sound_no_time);
		
		set_text(R.id.title, "通知静音时段");
		
		// Without a login no slot is read and no row gets a click handler.
		if( !is_login() ) return;
		
		//读取用户保存的信息并加载
		for(int i=0; i<3; i++){
			// The key is the user id joined directly to the prefix and slot index, e.g. user 42,
			// slot 0 gives "42notify_sound_no_time_0"; the confirm handler in set_time writes to
			// the same key.
			String time = MyApp.getStoredValue(MyApp.user.num("user_id") + "notify_sound_no_time_" + i);
			if( !Base.isEmpty(time) ){
				jsons[i] = Json.parse(time);
				//显示到 layout 上
				if( jsons[i].num("id") > 0 ){
					set_text(tv_ids[i], jsons[i].str("date_s") +" - " +jsons[i].str("date_e"));
					if( jsons[i].num("status") == 1) set_image(img_ids[i], R.drawable.no_sound_on);
				}
			}
						
			//绑定点击事件
			onclick(layout_ids[i], context,"set_time", i);
		}		
	}
	
	/**
	 * item is the slot index 0 to 2 bound in create.
	 */
	public void set_time(final int item){
		
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
	    //设置对话框布局
        View view = View.inflate(context, R.layout.setting_notify_sound_no_time_dialog, null);
	    ab.setView(view);
	    
        //获取两个时间选择控件        
	    final TimePicker timePicker1 = (TimePicker) view.findViewById(R.id.time_picker1);
	    final TimePicker timePicker2 = (TimePicker) view.findViewById(R.id.time_picker2);
	    //获取静音的状态控件
	    final SwitchButton sb_status = (SwitchButton) view.findViewById(R.id.switch_no_sound);
	          
	    timePicker1.setIs24HourView(true);
	    timePicker2.setIs24HourView(true);
	    
        //如果用户有存储，则显示保存的时间
	    if( jsons[item] != null && jsons[item].num("id") > 0 ){
	    	// Stored times have the form HH:MM built by the confirm handler, so part 0 of the
	    	// split is the hour and part 1 the minute.
	    	timePicker1.setCurrentHour(Integer.parseInt(jsons[item].str("date_s").split(":")[0]));
	        timePicker1.setCurrentMinute(Integer.parseInt(jsons[item].str("date_s").split(":")[1]));
	        timePicker2.setCurrentHour(Integer.parseInt(jsons[item].str("date_e").split(":")[0]));
	        timePicker2.setCurrentMinute(Integer.parseInt(jsons[item].str("date_e").split(":")[1]));
	        if( jsons[item].num("status") == 1)  sb_status.setChecked(true);
	    }else{
	    	// With no saved slot, both pickers start at the current hour with minute 12.
	    	Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(System.currentTimeMillis());
	        timePicker1.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
	        timePicker1.setCurrentMinute(12);
	        timePicker2.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
	        timePicker2.setCurrentMinute(12);
	    }	     
        //绑定保存事件
	    ab.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//获取开始的时间
				int s_h1 = timePicker1.getCurrentHour();
				int s_m1 = timePicker1.getCurrentMinute();
				//获取结束的时间
				int s_h2 = timePicker2.getCurrentHour();
				int s_m2 = timePicker2.getCurrentMinute();
				
				// Zero-pads each part, e.g. 7:5 becomes "07:05", the format parsed when the dialog
				// is next opened.
				String start_data = (s_h1<10?"0":"") +s_h1 +":" +(s_m1<10?"0":"") +s_m1;
				String end_data = (s_h2<10?"0":"") +s_h2 +":" +(s_m2<10?"0":"") +s_m2;
				//保存时间
				if( jsons[item] == null ) jsons[item] = new Json();
				jsons[item].set("id", item+1);
				jsons[item].set("date_s", start_data);
				jsons[item].set("date_e", end_data);
				jsons[item].set("status", sb_status.isChecked() ? 1:0);
				//显示到 layout 上
				set_text(tv_ids[item], start_data+" - "+end_data);
				// Unlike create, both switch states set the icon here, so turning the switch off
				// replaces an earlier on icon.
				set_image(img_ids[item], sb_status.isChecked() ? R.drawable.no_sound_on : R.drawable.no_sound_off);
				
				log( jsons[item].toString() );
				
				//保存到本地
				MyApp.setStoredValue(MyApp.user.num("user_id") +"notify_sound_no_time_" + item, jsons[item].toString());
				dialog.cancel();
			}
		});
	    Dialog dialog = ab.create();
	    dialog.show();
			
	}

}
