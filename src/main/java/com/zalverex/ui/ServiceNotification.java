/*
 * Runs as an Android service that, each time it is started, reminds a logged-in user of upcoming
 * memorial days from a cached list and pulls new notifications from the server. Memorial reminders
 * are raised when the days left match an entry's tip settings; each is added to the per-user
 * notify cache and marked in user_data so it fires once a day. A lunar entry for which
 * Base.date_relat of year_date returns 2 instead starts a background refetch that rewrites the
 * cache on the UI thread. With network, a worker thread fetches notifications, stores the ones
 * with unseen ids and posts one system notification.
 */
package com.zalverex.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalverex.common.Base;
import com.zalverex.common.Data;
import com.zalverex.common.Json;
import com.zalverex.common.JsonArray;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.User;

import java.net.URLEncoder;
import java.util.Calendar;

public class ServiceNotification extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		MyApp.log("service", "created");
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		MyApp.log("start_am", "start_am");
		if(User.isLogin()){
			// A missing user or a user_id below 1 is reloaded first, because love_id and user_id
			// are read from MyApp.user below.
			if(MyApp.user == null  || MyApp.user.num("user_id") < 1 ) User.into();
			//判断纪念日
			boolean is_sync = false;
			final String cache_name_memorial_day = "user_memorial_day_list_"+ MyApp.user.str("love_id");	
			final String cache_body_memorial_day = MyApp.get(cache_name_memorial_day);
			// The memorial-day list is the "m" array of the cached JSON for this love_id.
			JsonArray  arr = JsonArray.parse( Json.parse(cache_body_memorial_day).jarr("m") );
			for(int i=0;i<arr.size();i++ ){
				Json json = arr.get(i);
				String date = "";
				// Such lunar entries get no reminder in this pass; they only mark the cached list
				// for a refetch.
				if( json.num("is_lunar") == 1 &&   Base.date_relat( json.str("year_date") ) == 2 ){
					is_sync = true;
				}else{
					if(json.num("status") == 0){//开启+
						if( Base.isEmpty( json.str("year_date") ) ){
							date = json.str("date");
						}else{
							date = json.str("year_date");
						}
						// Only full year-month-day dates are used; Base.date_day turns the date
						// and y_m into the day count.
						if( date.split("-").length == 3 ){
							int day = (int) Base.date_day(date,json.num("y_m"));
							// Reminds only 0 to 3 days ahead, and only when memorial_day_tip
							// agrees; with tip_time "3,1" and day 1 the reminder fires.
							if( day < 4 && memorial_day_tip( json.num("id"), json.str("tip_time"), day) ){
								String body = ((day == 0)?"今天":"还有"+day+"天")+"是<"+json.str("title")+">纪念日，别忘记了哦！";
								// Every memorial reminder uses notification id 1, so a later one
								// replaces the earlier one in the status bar.
								addNotificaction(1, 7,(body),"", "");
								JsonArray arr_jsons = JsonArray.parse( Json.parse_jarr( MyApp.get("notifys_"+ MyApp.user.str("user_id") ) ) );
								arr_jsons.add(Json.parse("type:7","d:"+body,"t:"+Base.get_date_str(),"l:"+ MyApp.user.str("love_id"),"is_show:1") );	
								MyApp.set("notifys_" + MyApp.user.str("user_id"), arr_jsons.to_str() );
								
								// The mark keyed by entry id and today's date makes
								// memorial_day_tip return false for this entry for the rest of the
								// day.
								MyApp.user_data.set("memorial_day_"+ json.num("id") +"_"+Base.get_date_num(), 1L);
								MyApp.save_data("user_data", MyApp.user_data);
							}
						}
					}
				}
			}
			//从网络取数据并重新入库
			if(is_sync){
				// params carry the cache name and the cached body, so the reply can be compared
				// with what is stored.
				new Pthread(cache_name_memorial_day,cache_body_memorial_day){
					@Override
					public void run() {
						Json ceche_json = Json.parse(params[1]+"");
						String url = "/m/anniversary.aspx?exec=5&love_id="+ MyApp.user.str("love_id");
						// The old cache_key goes to the server, which may answer "cache" when
						// nothing changed.
						if(!Base.isEmpty(ceche_json.str("cache_key"))){//有值时加上cach_key项
							url += "&cache_key="+ceche_json.str("cache_key");
						}
						final String result = MyApp.http(url);
						// Prunnable params shift here: [0] is the reply, [1] the cache name, [2]
						// the old body.
						MyApp.ui_handler.post(new Prunnable(result,params[0],params[1]){
							@Override
							public void run() {
								String result = ((String)params[0]);
								// A "cache" reply or a non-zero "i" leaves the stored list
								// untouched.
								if(!"cache".equals(result) && Json.parse(result).num("i") == 0){										
									String cache_name = params[1]+"";
									String cache_data = params[2]+"";
									if(!result.equals(cache_data)){//有更新数据才入库
										MyApp.set(cache_name,result);
									}
								}
							}
						});
					}
				};			
			}
		}
		MyApp.log("get_notify",MyApp.networkAvailable(this)+" | "+User.isLogin());
		if(MyApp.networkAvailable(this)){
			String err = MyApp.err_logs_get();
			// Fetches when logged in, or when there is an error log to send even while logged out.
			if(User.isLogin() || err.length() > 0 )new retrieveNotification(err).start();	
		}
	}

	private void addNotificaction(int _id,int _type,String data,String love_id,String tab) {
		MyApp.log("addNotificaction","_id:"+_id+" | _type:"+_type+" | data:"+data+" | love_id:"+love_id+" | tab:"+tab);
		String title 	= "情侣小窝信息";
		// Type 2 gets a different button label; all other types share one.
		String s 	 	= ((_type == 2)?"打开小窝":"点击查看");	
		Notification notification = new Notification();

		notification.icon = Data.notify_ico(_type);
		notification.tickerText = title;

		if (MyApp.isNotifySound && is_sound()) {
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.audioStreamType = -1;
		}

		Intent intent = new Intent();
		intent.setClass(this, NotifyActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("body", data);
		intent.putExtra("love_id", love_id);
		intent.putExtra("btn_open_txt", s);
		intent.putExtra("notification_id", _id);

		// Using _id as the request code keeps a separate PendingIntent per notification id; a
		// later notification under the same id puts its own extras in it.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, _id,intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);   
		notification.contentIntent = pendingIntent;
		notification.setLatestEventInfo(this,title, data, pendingIntent);//设置最新的事件信息

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(_id, notification);
	}

	/**
	 * Checks up to three quiet periods stored under user_id plus "notify_sound_no_time_" and an
	 * index; only those with an id above 0 and status 1 count, with date_s and date_e given as
	 * hours:minutes.
	 */
	private boolean is_sound() {
		boolean is_sound 	= true;
		Calendar cal_c 		= Calendar.getInstance();	cal_c.setTimeInMillis(System.currentTimeMillis());
		Calendar cal_s 		= Calendar.getInstance();	cal_s.setTimeInMillis(System.currentTimeMillis());
		Calendar cal_e 		= Calendar.getInstance();	cal_e.setTimeInMillis(System.currentTimeMillis());
		for (int i = 0; i < 3; i++) {
			String time = MyApp.getStoredValue(MyApp.user.num("user_id")+"notify_sound_no_time_"+i);
			if(!Base.isEmpty(time)){
				Json json = Json.parse(time);
				if( json.num("id") > 0 && json.num("status") == 1  ){
					// Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE; seconds keep
					// the current time.
					cal_s.set(11, Integer.parseInt(json.str("date_s").split(":")[0]) );
					cal_s.set(12, Integer.parseInt(json.str("date_s").split(":")[1]) );
					cal_e.set(11, Integer.parseInt(json.str("date_e").split(":")[0]) );
					cal_e.set(12, Integer.parseInt(json.str("date_e").split(":")[1]) );
					// An end before the start is a period crossing midnight: before its end, now is
					// in the part after midnight, so the start moves back a day; otherwise the end
					// moves forward a day.
					if( Base.date_relat(cal_e.getTime(),cal_s.getTime()) == 2 ){//次日需要加一天
						if( Base.date_relat(cal_e.getTime(),cal_c.getTime()) ==2 ) cal_e.add(Calendar.DATE,1);
						else cal_s.add(Calendar.DATE,-1);
					}
					MyApp.log("cal_c|cal_s|cal_e",Base.get_date_str(cal_c.getTime().getTime())+ " | "+Base.get_date_str(cal_s.getTime().getTime())+ " | "+Base.get_date_str(cal_e.getTime().getTime()));
					//如果在免打扰时段内，则不提示
					if( Base.date_relat(cal_e.getTime(),cal_c.getTime()) ==1 && Base.date_relat(cal_c.getTime(),cal_s.getTime()) ==1 ){
						is_sound = false;
						break;
					}
				}
			}
		}
		MyApp.log("is_sound",is_sound+"");
		return is_sound;
	}	
	
	/**
	 * tip_dates is a comma list of day counts; the first entry equal to day, with no mark for
	 * today, returns true.
	 */
	private boolean memorial_day_tip(int id, String tip_dates,int day) {//剩余天数在提醒设定内且今天尚未提醒过
		MyApp.log("memorial_day_tip:"+id+" | "+tip_dates+" | "+day);
		boolean	rs = false;		
		if( !Base.isEmpty(tip_dates)){
			String[] dates = tip_dates.split(",");
			for (String d : dates) {
				if(!Base.isEmpty(d) && d.equals(day+"")){//判断天数是否包含在设定内
					if(Base.isEmpty( MyApp.user_data.str("memorial_day_"+id+"_"+Base.get_date_num()) ) ){
						return true;
					}
				}
			}
		}
		return rs;
	}
	
	private class retrieveNotification extends Thread{
		private String err = "";

		public retrieveNotification(String err) {
			if(!Base.isEmpty(err)){
				// The error log is URL-encoded and appended to the query as the err parameter.
				this.err = "&err="+URLEncoder.encode(err);
			}
		}

		@Override
		public void run() {
			String url = "/m/get_notify.aspx?extra_exec=is_login&notify_follow="+ MyApp.isNotifyFollow + err;
			String result = MyApp.http(url);
			if (!Base.isEmpty(result)) {
				MyApp.log("notify_text",result);
				// Replies shorter than three characters are status codes; "1" logs the user out.
				if(result.length() >= 3){
					JsonArray arr_jsons = JsonArray.parse( Json.parse_jarr( MyApp.get("notifys_"+ MyApp.user.str("user_id") ) ) );
					int ok_count = 0;
					String open_notifys = MyApp.system_data.str("open_notifys");
					// open_notifys keeps a leading and trailing comma so ",id," matches whole ids:
					// in ",12,30," id 3 finds no ",3,".
					if(Base.isEmpty(open_notifys)) open_notifys = ",";
					Json[] jsons = Json.parse_jarr(result);
					int j_count = jsons.length;
					for (int i = 0; i < j_count; i++) {
						int id  =  jsons[i].num("i");
						// Ids below 1 are skipped, and since each new id is appended at once, an
						// id repeated in one reply is stored only once.
						if( (id >= 1)  &&  (open_notifys.indexOf(","+id+",") <= -1) ){
							open_notifys += id+","; 
							arr_jsons.add(  jsons[i] );
							ok_count ++;
						}	
					}
					if(ok_count > 0){
						MyApp.system_data.set("open_notifys",open_notifys);
						MyApp.set("system_data", MyApp.system_data.toString() );//写入open_notifys缓存
						MyApp.set("notifys_"+ MyApp.user.str("user_id"), arr_jsons.to_str() );//存入notify缓存
						// One new item is posted with its own id and type; several give one type-1
						// summary under the id of the reply's first item.
						if(ok_count == 1){
							Json j = arr_jsons.last();
							addNotificaction( j.num("i"), j.num("type"), j.str("d"), j.str("l"), j.str("tab") );
						}else{
							addNotificaction( jsons[0].num("i"), 1 ,"有"+ok_count +"条来自情侣小窝的信息，请点击查看","", "");
						}
					}
				}else{
					if( result.equals("1")){
						User.logout();
					}
				}
			}
			super.run();
		}		
	}	
	

	
}
