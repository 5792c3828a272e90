/*
 * MyApp is the process-wide Application that sets up shared state in onCreate and then serves as a
 * static hub for the rest of the app. On start it records the screen size, then either seeds or
 * restores system settings from a private file. It restores user data, schedules a repeating alarm
 * that starts ServiceNotification, and posts a runnable that fetches server info on a worker
 * thread with retries. Its static helpers cover file-backed key/value storage, HTTP POSTs that add
 * user_id and token, a deduplicated error log, reflective calls on the UI thread, toasts and
 * dialogs, network checks, and XG push registration. Most helpers depend on app, inflater and
 * context(), so they need onCreate to have run first.
 */
package com.zalverex.common;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalverex.ui.R;
import com.zalverex.ui.ServiceNotification;
import com.zalverex.widget.CustomProgressDialog;
import com.tencent.android.tpush.XGBasicPushNotificationBuilder;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AllClientPNames;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class MyApp extends Application{

	public final static String RemoteHost = "http://www.lovesite.example";
	public static final String WX_APP_ID="YOUR_WX_APP_ID";

	//系统配置
	public static MyApp app;
	public static final String VersionShow		= "v3.5.1"; //app版本名称
	public static final int Version 				= 41; 
	/**
	 * Used only by PostFile, which synchronizes on it. http() builds a fresh client for every call
	 * instead.
	 */
	private static DefaultHttpClient httpClient = new DefaultHttpClient();
	/**
	 * Parsed from the private file named system_data. Its field "i" is 0 until the first run has
	 * seeded the defaults.
	 */
	public static Json system_data;
	public static final int db_version			= 9;  //数据库版本
	public static boolean isProgramExit 		= false;
	public static boolean isShowWebcomeUpdate 	= false;//是否显示过更新
	public static final String version_desc 	= "";
	/**
	 * Set to false after the first HTTP exception has been recorded. From then on, later
	 * exceptions in http() and PostFile no longer reach err_logs during this process.
	 */
	private static boolean insert_http_err 		= true;
	/**
	 * Gates every log() call and the XG push debug flag.
	 */
	public static boolean is_debug 				= false;
	public static boolean xg_reg_status 				= false;
	
	/**
	 * Loaded lazily from the err_logs file by err_logs_set and err_logs_get, then kept in memory.
	 */
	private static StringArray err_logs = null; //记录错误的地方

	/**
	 * A single Toast is reused, so each new message replaces the text of the one on screen instead
	 * of queuing another.
	 */
	private static Toast toast = null;
	private static CustomProgressDialog progressDialog = null;
	/**
	 * Given in minutes; startAM multiplies it by 60000, so 3 gives a 180000 ms alarm period.
	 */
	public static int am_space_time = 3; //默认3分钟，给服务器更新是否有新数据，alarm_manager
	//博客分类，图片分类
	public static String blog_class = "{\"i\":0,\"d\":[{\"id\":3,\"name\":\"个性网名\"},{\"id\":2,\"name\":\"个性签名\"},{\"id\":4,\"name\":\"恋爱秘籍\"},{\"id\":1,\"name\":\"甜蜜短信\"},{\"id\":29,\"name\":\"爱情宣言\"}]}";
	/**
	 * These JSON strings and blog_class are only defaults. onCreate writes them into system_data
	 * on first run and otherwise overwrites them with the stored copies, which get_service_info
	 * may replace with server lists.
	 */
	public static String photo_class = "{\"i\":0,\"d\":[{\"id\":8,\"name\":\"个性头像\"},{\"id\":7,\"name\":\"漂亮图标\"},{\"id\":6,\"name\":\"设计素材\"},{\"id\":5,\"name\":\"唯美爱情\"}]}";

	/**
	 * Filled in onCreate from the default display and sent to the server inside user_agent().
	 */
	public static int screen_width = 0;
	public static int screen_height = 0;

	public static LayoutInflater inflater = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that first loads MyApp. invoke() and
	 * sync_user_data post their work to that looper.
	 */
	public static Handler ui_handler = new Handler(); //放置了UI上去执行

	/**
	 * Dereferences app, so calling it before onCreate has assigned app throws a
	 * NullPointerException.
	 */
	public static Context context(){
		return app.getApplicationContext();
	}
	@Override
	public void onCreate() {
		log("mobile_app","on_create"); 
		// Must be assigned before get_data runs below, because get() opens files through
		// context().
		app = this;

		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		screen_width = display.getWidth();
		screen_height= display.getHeight(); 
		
		inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);

		this.system_data = MyApp.get_data("system_data");
		// A stored "i" of 0 marks the first run. The defaults are written once and saved; later
		// runs load the class lists, their versions and the XG flag back from the file.
		if(this.system_data.num("i", 0) == 0){
			this.system_data.set("i", 1L);
			this.system_data.set("db_version",db_version);
			this.system_data.set("blog_class_version",this.blog_class_version);
			this.system_data.set("photo_class_version",this.photo_class_version);
			this.system_data.set("blog_class",this.blog_class);
			this.system_data.set("photo_class",this.photo_class);
			this.system_data.set("is_notify_xg",this.isNotifyXG);
			MyApp.save_data("system_data",this.system_data);
		}else{
			this.blog_class_version = this.system_data.num("blog_class_version", 1);
			this.photo_class_version= this.system_data.num("photo_class_version", 1);
			this.blog_class = this.system_data.str("blog_class");
			this.photo_class = this.system_data.str("photo_class");
			this.isNotifyXG = this.system_data.boo("is_notify_xg");
		}
		
		User.into();
		// Per-user data lives in a file keyed by user_id, so it is only loaded when a user is
		// logged in.
		if(User.isLogin()){
			user_data = MyApp.get_data("user_data");
		}
		// A zero delay still defers the first get_service_info until after onCreate returns. The
		// runnable starts a new thread each time, and get_service_info reposts it on failure.
		this.handler.postDelayed(this.runnable, 0);
		
		am = (AlarmManager)MyApp.context().getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT replaces any PendingIntent left over for this service. startAM then
		// reuses these fields instead of creating new ones.
		pi = PendingIntent.getService(MyApp.context(), 0, new Intent(MyApp.context(), ServiceNotification.class), PendingIntent.FLAG_CANCEL_CURRENT);
		this.startAM();

		FileUtil.create_dir();
		
		//创建桌面快捷方式
		if(MyApp.system_data.num("shortcut_version", 0) < MyApp.Version){
			// The default of 1 means the shortcut is created unless a different value has been
			// stored under shortcut_version_create.
			if(MyApp.system_data.num("shortcut_version_create",1) == 1){
				MyApp.system_data.set("shortcut_version_create", 1L);
				create_shortcut_icon();
			}
			MyApp.system_data.set("shortcut_version", MyApp.Version);
			MyApp.save_data("system_data",MyApp.system_data);
		}
	}
	
	/**
	 * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home-screen icon that
	 * opens IndexActivity in this package. The duplicate extra asks the launcher not to add a
	 * second copy. Any exception is swallowed, so a launcher without this action just gets no
	 * shortcut.
	 */
	public void create_shortcut_icon(){
		//创建桌面快捷方式
		try{
			Intent shortcut_intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut_intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));//快捷方式的标题
			shortcut_intent.putExtra("duplicate", false);//不允许重复创建

			Intent it = new Intent(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			it.setComponent(new ComponentName(this.getPackageName(),this.getPackageName()+".IndexActivity"));

			shortcut_intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, it);
			shortcut_intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ico));//快捷方式的图标
			sendBroadcast(shortcut_intent);//发送广播
		}catch(Exception e){

		}
	}

	/**
	 * "system_data" is stored under that exact name. Any other type is stored as "user_data_" plus
	 * the current user_id, so MyApp.user must be loaded first.
	 */
	public static void save_data(String data_type,Json data){
		if(data_type.equals("system_data")){
			MyApp.set("system_data",data.toString());
		}else{
			MyApp.set("user_data_"+MyApp.user.str("user_id"), data.toString());
		}
	}

	/**
	 * For "user_data" the file name gets the user id, so user 7 reads "user_data_7". The static
	 * user_data cache is filled only if it is still null, but the method always returns a fresh
	 * parse.
	 */
	public static Json get_data(String data_type){
		if(data_type.equals("user_data")){
			data_type += "_"+MyApp.user.str("user_id");
			if(MyApp.user_data == null){
				MyApp.user_data = MyApp.get_json(data_type);
			}
		}
		return MyApp.get_json(data_type);
	}

	/**
	 * The class-list versions known locally. They are sent to the server so it can tell whether
	 * newer lists are needed.
	 */
	private int blog_class_version = 1;
	private int photo_class_version= 1;
	/**
	 * Runs on the worker thread started by runnable and sends the app and class-list versions to
	 * the server. When the reply's "i" is above -1, it copies version info and any changed class
	 * lists into system_data and saves them. It then refreshes the user and partner and applies or
	 * syncs the per-user settings. On failure it reposts itself after 5 s while the counter is
	 * below 3. The counter goes 0, 1, 2, 3, so there are at most four attempts in total.
	 */
	public boolean get_service_info(){
		String url = "/m/qlv77.aspx?version="+MyApp.Version+"&version_no_tip="+MyApp.system_data.num("app_version_no_tip", 0)+"&b_version="+blog_class_version+"&p_version="+photo_class_version;
		String result = MyApp.http(url);
		log("get_service_info","result:"+result);
		Json json = Json.parse(result);
		if(json.num("i") > -1){
			this.system_data.set("i", 1L);
			this.system_data.set("app_version", json.num("v",0));
			if(!Base.isEmpty(json.str("v_n"))){
				this.system_data.set("app_version_name",json.str("v_n"));
			}
			if(!Base.isEmpty(json.str("v_d"))){
				this.system_data.set("app_version_desc", json.str("v_d"));
			}
			if(!Base.isEmpty(json.str("v_l"))){
				this.system_data.set("app_version_log", json.str("v_l"));
			}
			this.system_data.set("app_version_no_cancel", json.num("no_cancel",0));
			this.system_data.set("blog_class_version", json.num("b_v",1));
			this.system_data.set("photo_class_version", json.num("p_v",1));

			// A class list is replaced only when the server's version differs from the local one
			// and the server also sent a non-empty list.
			if(this.blog_class_version != json.num("b_v") && !json.str("b_c").equals("")){
				this.system_data.set("blog_class" , json.str("b_c"));
			}
			if(this.photo_class_version != json.num("p_v") && !json.str("p_c").equals("")){
				this.system_data.set("photo_class", json.str("p_c"));
			}
			MyApp.save_data("system_data", this.system_data);

			// The first element of the "u" array holds the current user and the first element of
			// "l" holds the partner; other elements are ignored.
			Json[] u_data = json.jarr("u");
			if(u_data.length > 0){  
				User.set_user(u_data[0]);
			}
			u_data = json.jarr("l");
			if(u_data.length > 0){
				User.set_love(u_data[0]);
			}
			// A positive uid means the server accepted the session.
			if(json.num("uid") > 0){   
				this.user_data = MyApp.get_data("user_data");

				// With no user_id in the local user_data there is no local copy yet, so settings
				// are pulled from the server. Otherwise the stored settings are applied and the
				// alarm is restarted with the stored interval.
				if(this.user_data.num("user_id", 0) == 0){
					this.sync_user_data("to_local");
				}else{
					this.am_space_time = this.user_data.num("am_space_time", 3);
					this.startAM();
					this.isNotifySound = this.user_data.num("is_notify_sound", 1) == 1;
					this.isNotifyFollow= this.user_data.num("is_notify_follow", 1) == 1;
					
					// photo_wh is stored as "W*H" and split on a literal asterisk. "800*600" gives
					// 800 and 600; any other shape keeps the 1000x1000 default.
					String[] p_wh = this.user_data.str("photo_wh").split("\\*");
					if(p_wh.length == 2){
						this.photo_wh[0] = Integer.parseInt(p_wh[0].trim());
						this.photo_wh[1] = Integer.parseInt(p_wh[1].trim());
					}
					log("photo_wh",p_wh.length+"::"+this.user_data.str("photo_wh")+"::"+this.photo_wh[0]+" | "+this.photo_wh[1]);
					
					// An is_update of 1 marks local changes that have not yet been pushed to the
					// server.
					if(this.user_data.num("is_update") == 1){
						this.sync_user_data("to_service");
					}
				}
			}else{
				//如果用户没有登录成功
				if(!Base.isEmpty(this.user.str("token"))){
					User.logout();
				}
			}
			// A successful fetch cancels any pending retry.
			this.isGetIntoData = true;
			this.handler.removeCallbacks(this.runnable);
		}else{
			this.isGetIntoData = false;
			if(this.ag_get_service_info_count < 3){
				this.handler.postDelayed(this.runnable,5000);
			}else{
				this.handler.removeCallbacks(this.runnable);
			}
			this.ag_get_service_info_count += 1;
		}
		return this.isGetIntoData;
	}



	/**
	 * Reads the direction back from params[0]. "to_service" uploads the local notification
	 * settings and alarm interval. "to_local" downloads them, but only if no local upload is
	 * pending, so unsent local changes are not overwritten.
	 */
	public void sync_user_data(final String t){ //同步本地和服务器的数据
		new Pthread(t){
			public void run(){
				String sync_user_data_type = (String)params[0];
				if(sync_user_data_type.equals("to_service")){
					String url = "/m/sync_data.aspx?t=1&u_n_f="+MyApp.isNotifyFollow+"&am_time="+MyApp.am_space_time+"&n_sound="+MyApp.isNotifySound;
					String result = MyApp.http(url);
					if(!Base.isEmpty(result)){
						// The user_data update and save are posted to ui_handler, so they run on
						// its thread instead of this worker thread.
						MyApp.ui_handler.post(new Runnable(){
							public void run(){
								MyApp.user_data.set("user_id", user.num("user_id"));
								MyApp.user_data.set("is_update", 0L);
								MyApp.save_data("user_data",MyApp.user_data);
							}
						});
					}
				}else if(sync_user_data_type.equals("to_local")){
					if(MyApp.user_data.num("is_update", 0) != 1){
						String url = "/m/sync_data.aspx?t=2";
						String result = MyApp.http(url);
						Json json = Json.parse(result);
						// A reply "i" of 0 means success. The n_sound and u_n_f flags count as
						// true only when they equal 1.
						if(json.num("i") == 0){
							MyApp.am_space_time = json.num("am_time");
							MyApp.isNotifySound = json.num("n_sound") == 1;
							MyApp.isNotifyFollow= json.num("u_n_f") == 1;
							MyApp.user_data.set("user_id",user.num("user_id"));
							MyApp.user_data.set("is_update", 0L);
							MyApp.user_data.set("is_notify_note", json.num("u_n_n"));
							MyApp.user_data.set("is_notify_comment", json.num("u_n_c"));
							MyApp.save_data("user_data",MyApp.user_data);
						}
					}
				}
			};
		};
	}


	//store_value用SharedPreferences存储，当然也可以直接存数据库
	 public static String getStoredValue(String name){
		 // Uses the default SharedPreferences and returns "" for a missing key. setStoredValue
		 // writes with commit(), which is synchronous.
		 SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(MyApp.context()); 
		 return share.getString(name, "");
	 } 
	 public static void setStoredValue(String name, String value){
		 SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(MyApp.context());
		 SharedPreferences.Editor editor = share.edit();
		 editor.putString(name, value);
		 editor.commit();
	 }
	
	 
	 private AlarmManager am;
	 private PendingIntent pi;
	 /**
	  * Cancels any existing schedule first, so a changed interval replaces the old alarm instead
	  * of adding a second one. The alarm first fires now and then repeats inexactly, waking the
	  * device. With am_space_time 5 the period is 300000 ms.
	  */
	 public void startAM(){ 
		 if(this.am == null){
			 this.am = (AlarmManager)MyApp.context().getSystemService(Context.ALARM_SERVICE); 
		 }
		 if(this.pi == null){
			 this.pi = PendingIntent.getService(MyApp.context(), 0, new Intent(MyApp.context(), ServiceNotification.class), PendingIntent.FLAG_CANCEL_CURRENT);
		 }
		 this.am.cancel(this.pi); 
		 this.am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000*MyApp.am_space_time, pi);
	 }
	 
	/**
	 * Builds the shared Toast on the first call; later calls only change its text and duration and
	 * show it centred.
	 */
	public static void toast(String msg,int _time){
		if(toast == null){
			toast = Toast.makeText(MyApp.context(),msg,_time);
		}
		toast.setText(msg);
		toast.setDuration(_time);
		toast.setGravity(Gravity.CENTER, 0, 0); 
		toast.show();
	}

	public static void toast(String msg){ 
		MyApp.toast(msg,3000);
	}

	public static int color(int color_id){
		return MyApp.context().getResources().getColor(color_id);
	}
	
	public static int color(int r,int g,int b){
		return Color.rgb(r, g, b);
	}

	/**
	 * Converts using the current display density and truncates toward zero; at density 2.0, 10 dip
	 * gives 20 px.
	 */
	public static int dip2pix(float dip){
		int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip,app.getResources().getDisplayMetrics()); 
		return pix;
	}

	public static View inflate(int resource){
		return inflater.inflate(resource,null);
	}

	/**
	 * The parent is passed only so layout params can be resolved; the view is not attached to it.
	 */
	public static View inflate(int resource,ViewGroup parent){
		return inflater.inflate(resource,parent,false);
	}
	

	/**
	 * 规范化文件名
	 * @param data_name
	 * @return String
	 */
	public static String normalize_name(String data_name){
		// Replaces ?, #, / and : with numbered markers so the key can be used as a private file
		// name. For example, "a/b?c" becomes "a-3-b-1-c". If the result is over 100 characters it
		// is replaced by Base.MD5 of itself, and a null or empty input gives null.
		if(data_name != null && data_name.length() > 0){
			data_name = data_name
					.replace("?", "-1-")
					.replace("#", "-2-")
					.replace("/", "-3-")
					.replace(":", "-4-");
			if(data_name.length() > 100){
				data_name = Base.MD5(data_name);
			}
		}else{
			data_name = null;
		}
		return data_name;
	}

	/**
	 * 设置文件
	 * @param data_name
	 * @param data_value
	 * @return boolean
	 */
	public static boolean set(String data_name,String data_value){

		// An empty name returns false before any file access.
		if(Base.isEmpty(data_name)){
			return false;
		}

		data_name = MyApp.normalize_name(data_name);
		try{
			// A null or empty value deletes the file instead of writing an empty one. get() then
			// reads the key back as "".
			if(data_value == null || data_value.length() == 0){
				MyApp.context().deleteFile(data_name);
			}else{
				FileOutputStream fos = MyApp.context().openFileOutput(data_name, Context.MODE_PRIVATE);
				// Uses the platform default charset and overwrites the whole file; get() decodes
				// with the same default.
				fos.write(data_value.getBytes());
				fos.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 读出JSON文件
	 * @param data_name
	 * @return Json
	 */
	public static Json get_json(String data_name){
		// Reads the file through get(), so a missing file reaches Json.parse as an empty string.
		return Json.parse(MyApp.get(data_name));
	}

	/**
	 * 读文件
	 * @param data_name
	 * @return String
	 */
	public static String get(String data_name){ 
		data_name = normalize_name(data_name);
		String s = "";
		try{
			FileInputStream fis = MyApp.context().openFileInput(data_name);
			// The buffer is sized from available(), which assumes a local file reports its full
			// size. Any failure, including a missing file, is turned into "".
			byte[] input = new byte[fis.available()];
			while(true) {
				int pos = fis.read(input);
				if(pos == -1)
					break;
			}
			fis.close();
			s = new String(input);
		}catch(Exception e){
			s = "";
		}
		return s;
	}

	private static HashMap<String,Lock> locks = new HashMap<String,Lock>();    
	/**
	 * Synchronized, so two threads asking for the same key always get the same ReentrantLock.
	 * Entries are created on demand and never removed from the map.
	 */
	public synchronized static Lock lock(String key){ 
		Lock lock = locks.get(key);    
		if(lock == null){   
			lock = new ReentrantLock();    
			locks.put(key, lock);    
		}    
		return lock;    
	} 

	public static void invoke(Prunnable r){
		MyApp.ui_handler.post(r);
	}

	/**
	 * Packs the target, method name and arguments into the Prunnable and runs invoke_direct on the
	 * ui_handler thread. For example, invoke(obj, "setCount", 5) ends up calling
	 * obj.setCount(int).
	 */
	public static void invoke(final Object obj,final String method_name,final Object... pms){
		Prunnable p = new Prunnable(obj,method_name,pms){
			public void run(){
				MyApp.invoke_direct(params[0],(String)params[1],(Object[])params[2]);
			}
		};
		MyApp.invoke(p);
	}
	/**
	 * Builds the parameter types from each argument's runtime class, mapping Integer, Long and
	 * Boolean to their primitives. getMethod only finds public methods whose declared types match
	 * exactly, so a method declared with a supertype parameter is not found. A null argument also
	 * fails. Every failure is logged and returns null.
	 */
	public static Object invoke_direct(Object obj, String method_name,Object... pms){
		try{
			Class[] parameter_types = new Class[pms.length]; 
			for(int i=0;i<pms.length;i++){ 
				parameter_types[i] = pms[i].getClass();
				if(parameter_types[i] == Integer.class){
					parameter_types[i] = int.class;
				}
				else if(parameter_types[i] == Long.class){
					parameter_types[i] = long.class;
				}
				else if(parameter_types[i] == Boolean.class){
					parameter_types[i] = boolean.class;
				}
				else if(parameter_types[i] == CharSequence.class){
					parameter_types[i] = String.class;
				}
				else if(parameter_types[i] == ImageView.class){
					parameter_types[i] = ImageView.class;
				} 
			}
			Method method = obj.getClass().getMethod(method_name,parameter_types);
			return method.invoke(obj, pms);
		}catch(Exception e){
			e.printStackTrace();
			MyApp.log("invoke_direct", "call "+method_name+" failed!");
		}
		return null;
	}

	public static void log(Json msg){
		MyApp.log("myapp", msg + "");
	}

	public static void log(String msg){
		MyApp.log("myapp", msg);
	}

	public static void log(String tag,String msg){
		// Messages are written only when is_debug is true; the + "" turns a null message into the
		// text "null".
		if(is_debug){
			Log.v(tag,msg+"");
		}
	}

	public static void dialog(Context context,String msg){
		dialog(context,msg,true);
	}

	public static void dialog(Context context,String msg,boolean isCanel){
		// Dismissing first leaves progressDialog null, so each call creates a new dialog with the
		// given message and cancel flag.
		dialog_dismiss();
		if(progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(context,isCanel);
			progressDialog.setMessage(msg);
		}
		progressDialog.show();
	}
	public static void dialog_dismiss(){
		if(progressDialog != null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	public static int version(){ 
		int sdkVersion = 0;
		try{
			// Parses the SDK string; an unparsable value leaves the result at 0.
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		}catch(NumberFormatException e){

		}
		return sdkVersion;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED.
	 */
	public static boolean networkAvailable(Context _context){
		boolean isNetAvail = false;
		ConnectivityManager connectivity = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivity != null){
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if(info != null){
                for(int i = 0; i < info.length; i++){
                    if(info[i].getState() == NetworkInfo.State.CONNECTED){
                    	isNetAvail = true;
                    	break;
                    }
                }
            }
        }
        return isNetAvail;
	}
	
	//1 MOBILE
	//2 WIFI
	//3 OTHER
	//0 NETWORK ERROR
	public static int getNetworkState(Context _context){
		ConnectivityManager connectivity = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
	        // A device without a mobile radio (or wifi) has no info for it.
	        NetworkInfo mobile_info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        NetworkInfo wifi_info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        State mobile = mobile_info == null ? State.UNKNOWN : mobile_info.getState();
	        State wifi = wifi_info == null ? State.UNKNOWN : wifi_info.getState();
	        // Mobile is checked before Wi-Fi, so with both connected the result is 1. A CONNECTING
	        // state already counts as a match here.
	        if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
	        	return 1;
	        }
	        if (wifi == State.CONNECTED || wifi == State.CONNECTING) {
	        	return 2;
	        }
	        
	        // 3 covers any other connected network type.
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if(info != null){
                for(int i = 0; i < info.length; i++){
                    if(info[i].getState() == NetworkInfo.State.CONNECTED){
                		return 3;
                    }
                }
            }
	        
        }
		return 0;
	}
	
	/**
	 * Holds the shared client's lock for the whole request, so uploads run one at a time and
	 * parameter changes cannot interleave. Both timeouts are 60 s. A non-200 status returns JSON
	 * whose "i" is -10 and whose "s" holds the code, so 404 gives {"i":-10,"s":"404"}. An
	 * exception returns JSON whose "i" is -11.
	 */
	public static String PostFile(String url,MultipartEntity postEty){
		url = MyApp.get_url(url); 
		String respone_text;
		synchronized(MyApp.httpClient){
			try{
				HttpParams httpParams = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
				httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
				
				int iWebStatusCode;
				// 执行
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(postEty);
				HttpResponse httpresponse = httpClient.execute(httppost);
				iWebStatusCode = httpresponse.getStatusLine().getStatusCode();
				if(iWebStatusCode == HttpStatus.SC_OK){
					respone_text = EntityUtils.toString(httpresponse.getEntity(),"UTF-8");
					MyApp.log("http", respone_text);
				}else{
					respone_text = "{\"i\":-10,\"s\":\""+iWebStatusCode+"\"}";
				}
			}catch(Exception exception){
				if(MyApp.insert_http_err){
					MyApp.err_logs_set(url,exception.toString());  
				}
				MyApp.insert_http_err = false;
				respone_text = "{\"i\":-11,\"s\":\"网络错误\"}";
				MyApp.log("exception4",exception.toString());
				exception.printStackTrace();
			}
			
			Log.v("http","post_end");
			
		}
		return respone_text;
	}
	
	/**
	 * Generated once with a random UUID plus the OS, device and screen size, then saved in the
	 * user_agent file. Later launches send the same value.
	 */
	public static String user_agent(){
		String http_user_agent = MyApp.get("user_agent");
		if(Base.isEmpty(http_user_agent)){
			http_user_agent = "ANDROIDAPP,QLV77" + UUID.randomUUID().toString() + "," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT + "," + Build.MANUFACTURER + " " + Build.MODEL +"," + MyApp.screen_width+"x"+MyApp.screen_height;
			MyApp.set("user_agent", http_user_agent);
		}
		return http_user_agent;
	}
	
	/**
	 * A path starting with "/" is prefixed with RemoteHost. For .aspx URLs with a logged-in or
	 * temporary user, user_id and token are appended, and the logged-in user is preferred. For
	 * example, "/m/a.aspx" for user 7 with token abc becomes RemoteHost +
	 * "/m/a.aspx?user_id=7&token=abc".
	 */
	public static String get_url(String url){ 
		//post 加上用户的一些身份识别
		if(url.startsWith("/")){
			url = MyApp.RemoteHost+url;
		}
		if(url.indexOf(".aspx") >0 && ( User.isLogin() || User.isLoginTemp() ) ){
			
			Json user_info = User.isLogin() ? MyApp.user : MyApp.user_temp;
			url += (url.indexOf("?") > 0 ? "&" : "?");
			if(url.indexOf("?user_id=") == -1 && url.indexOf("&user_id=") == -1){
				url += "user_id="+user_info.str("user_id");
			}
			url += (url.indexOf("?") > 0 ? "&" : "?");
			if(url.indexOf("?token=") == -1 && url.indexOf("&token=") == -1){
				url += "token="+user_info.str("token");
			}
		}
		MyApp.log("httpGet_url",url);
		return url;
	}

	/**
	 * Every call is a multipart POST on a new client, which is shut down in finally. A
	 * conn_timeout of 0 keeps the library defaults; otherwise both connect and socket timeouts use
	 * it in ms. The result is the body on status 200, null on any other status, and "" after an
	 * exception.
	 */
	public static String http(String url,Json params,int conn_timeout){ 
		url = MyApp.get_url(url);

		DefaultHttpClient client;
		if(conn_timeout == 0){
			client = new DefaultHttpClient();
		}else{
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, conn_timeout); 
			HttpConnectionParams.setSoTimeout(httpParameters, conn_timeout); 
			client = new DefaultHttpClient(httpParameters);
		}
		HttpContext localContext = new BasicHttpContext(); 
		client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		client.getParams().setParameter(AllClientPNames.USER_AGENT,MyApp.user_agent()); //设置agent，获取相依手机的状态
		
		try{ 
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			Charset chars = Charset.forName("UTF-8");
			String value;
			if(params != null){
				Iterator<?> keys = params.keys();
				String name;
				while(keys.hasNext()){
					name = (String)keys.next();
					// The _method key is never sent. Empty values are skipped, and keys starting
					// with "file" upload the file at the path given by their value.
					if(name.equals("_method")){
						continue;
					}
					value = params.str(name);
					if(value.length() > 0){
						entity.addPart(name,name.startsWith("file") ? new FileBody(new File(value)) : new StringBody(value,chars));
						MyApp.log("http "+name,value);
					}
				} 

			} 

			HttpPost request = new HttpPost(url);
			request.setEntity(entity);
			
			HttpResponse response = client.execute(request, localContext);
			int http_status = response.getStatusLine().getStatusCode();
			MyApp.log("http","http status - "+http_status);
			String result;
			if(http_status == HttpStatus.SC_OK){
				result = EntityUtils.toString(response.getEntity(),"UTF-8");
			}else{
				result = null;
			}
			MyApp.log("http", result != null && result.length() > 0 ? result : "NOTHING");
			return result;
		}catch(UnknownHostException e){//网络断开
		}catch(HttpHostConnectException ex){//服务器无响应
		}catch(IOException e){//网络超时等
		}catch(Exception e){
			if(url.indexOf("?") > 0 ){
				url = url.substring(0, url.indexOf("?"));
			}
			if(url.indexOf("/") > 0 ){
				url = url.substring(url.lastIndexOf("/"));
			}
			if(MyApp.insert_http_err){
				MyApp.err_logs_set(url, e.toString());
			}
			MyApp.insert_http_err = false;
			MyApp.log("http","exception");
			e.printStackTrace();
		}finally{ 
			client.getConnectionManager().shutdown();
		}

		return "";
	}

	public static String http(String url,String...params){
		return MyApp.http(url,Json.parse(params),60000); //60秒超时
	}

	public static String http(String url,Json params){ 
		return MyApp.http(url,params,60000); //60秒超时
	}

	public static String http(String url){
		return MyApp.http(url,Json.parse(),60000); //60秒超时
	}
    
	/**
	 * Returns early when an entry with the same title is already stored, whatever its body.
	 * Otherwise it appends the entry and rewrites the whole list to the err_logs file.
	 */
	public static void err_logs_set(String title,String body){
		if(MyApp.err_logs == null){
			MyApp.err_logs = StringArray.from_str(MyApp.get("err_logs"));
		}
		String err = "user_id:"+MyApp.user.str("user_id")+",version:"+MyApp.version()+",network:"+MyApp.getNetworkState(app)+",title:"+title+",body:"+body + ",date:" + Base.get_date_str();
		for(int i=0;i<MyApp.err_logs.size();i++){
			if((MyApp.err_logs.get(i).indexOf(",title:"+title+",body:")) > 0){
				return;
			}
		}
		MyApp.err_logs.add(err);
		MyApp.set("err_logs", MyApp.err_logs.to_str());
	}
	
	/**
	 * Hands back every stored entry and clears both the memory list and the file. Setting the file
	 * to "" deletes it, so each entry is returned only once.
	 */
	public static String err_logs_get(){
		if(MyApp.err_logs == null){
			MyApp.err_logs = StringArray.from_str(MyApp.get("err_logs"));
		}
		String err;
		if(MyApp.err_logs.size() == 0){
			err = "";
		}else{ 
			err = MyApp.err_logs.to_str();
			if(Base.isEmpty(err) || err.equals("\n")){
				err = "";
			}else{
				MyApp.err_logs.clear();
				MyApp.set("err_logs","");
			}
		}
		return err;
	}
	 
	
	public static String err(String str){ 
		// Falls back to a fixed default message when str is empty.
		return (Base.isEmpty(str) ? "出现错误" : str);
	}
	
    public static boolean isLocusPass = true;
    /**
     * True after the latest get_service_info succeeded and false after a failed attempt.
     */
    public static boolean isGetIntoData = false;
    public int ag_get_service_info_count = 0; //获取服务器内容的，count
    public Handler handler = new Handler();
    /**
     * Each run starts a new Thread so the network call stays off the handler's thread. The
     * super.run() call does nothing here because the Thread has no target.
     */
    public Runnable runnable = new Runnable(){
    	public void run(){
    		new Thread(){
    			public void run(){
    				MyApp.this.get_service_info();
    				super.run();
    			}
    		}.start();
    	}
    };
    
	//用户信息
	public static Json user_data = null;
	public static User user = new User();
	public static User love = new User();
	/**
	 * Holds the anonymous identity that get_url and xg_reg use when no user is logged in.
	 */
	public static User user_temp = new User(); //用来存放临时用户信息
	  	
  	//照片文件尺寸，长X高
  	public static int[] photo_wh = new int[]{1000,1000};
  	
  	//配置信息  
  	public static boolean isNotifyXG		= true;
  	public static boolean isNotifySound	= true;
  	public static boolean isNotifyFollow	= true;
  	
  	//通知推送服务
    public static void xg_reg(){
    	// Registers only when enabled and the SDK level is 8 or higher. A logged-in user registers
    	// as "love_id_user_id" and gets the tag "love" plus love_id, so both partners share one
    	// tag. Otherwise it registers as "0_" plus the temporary user id.
    	if(MyApp.isNotifyXG && MyApp.version() >= 8){    
    		MyApp.log("准备开启消息推送");
    		XGPushConfig.enableDebug(app,MyApp.is_debug);
    		if(User.isLogin()){
    			MyApp.log(MyApp.user.str("love_id")+"_"+MyApp.user.str("user_id"));
    			XGPushManager.registerPush(MyApp.context(),MyApp.user.str("love_id")+"_"+MyApp.user.str("user_id"));
    			XGPushManager.setTag(app,"love"+MyApp.user.str("love_id"));
    		}else{
    			XGPushManager.registerPush(MyApp.context(),"0_"+MyApp.user_temp.str("user_id")); 
    		}
    		MyApp.xg_notification_builder();
    	}
    }
    
    public static void xg_reg_un(){
    	if(MyApp.version() >= 8){
			// Unregisters and removes the shared partner tag, which is built from the current
			// love_id, so it must run before that id is cleared.
			XGPushManager.unregisterPush(MyApp.app);
			XGPushManager.deleteTag(MyApp.app, "love"+MyApp.user.str("love_id"));
    	}
    }
    
    //通知
    public static void xg_notification_builder(){
	    // N种样式，N组消息，独立控制，或者组合使用
		int[] ico_ids = new int[]{ R.drawable.notify_system, R.drawable.notify_user, R.drawable.notify_follow, R.drawable.notify_note};
		// Builder ids 1 to 4 get the four notify icons, the default notification ringtone, default
		// vibration and auto-cancel.
		for(int i=0;i<ico_ids.length;i++){
			XGBasicPushNotificationBuilder build = new XGBasicPushNotificationBuilder();  
			build.setIcon(ico_ids[i]); 
			build.setSound(RingtoneManager.getActualDefaultRingtoneUri(MyApp.context(), RingtoneManager.TYPE_NOTIFICATION));
			build.setDefaults(Notification.DEFAULT_VIBRATE);
			build.setFlags(Notification.FLAG_AUTO_CANCEL);  
			XGPushManager.setPushNotificationBuilder(MyApp.app, (i+1), build);
		} 

		//第5个通知样式单独设置
		XGBasicPushNotificationBuilder build = new XGBasicPushNotificationBuilder();  
		build.setIcon(R.drawable.ico); 
		build.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); 
		// Android reads the pattern as a delay and then alternating on and off times: wait 1 s,
		// vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
		build.setVibrate(new long[]{1000, 1000, 1000, 1000,1000});
		build.setFlags(Notification.FLAG_AUTO_CANCEL);  
		XGPushManager.setPushNotificationBuilder(MyApp.app, 5, build); 
    }
}
