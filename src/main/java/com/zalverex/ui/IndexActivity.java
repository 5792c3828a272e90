/*
 * Launch screen that registers with the IWXAPI interface and calls MyApp.xg_reg for a logged-in
 * user. It then shows a welcome panel while a worker thread waits about 1.8 seconds and opens the
 * next screen. Base.isShowWebcome() picks the target: 0 opens Qlv77Activity, 1 opens
 * WelcomeActivity with show_type create, and any other value opens it with show_type update.
 */
package com.zalverex.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class IndexActivity extends BaseActivity{
	private IWXAPI api;
	@Override
	public void create()
	{
		layout(R.layout.main);
		MyApp.isProgramExit = false;
		
		log("regBtn", "index_act");
		// The same app id string goes to both the factory and registerApp.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// A positive user_id in MyApp.user is treated as a logged-in user.
		if(MyApp.user.num("user_id") > 0) // 当用户已经是登录状态时
			MyApp.xg_reg();
		boolean is_exec = true;
		if(is_exec || MyApp.networkAvailable(context)){
			show(R.id.rl_welcome);
			hide(R.id.rl_no_network);
			new Thread(){
				@Override
				public void run()
				{
					try {
						// The sleep keeps the welcome panel visible, and it runs on this worker
						// thread rather than the UI thread.
						Thread.sleep(1777);
						int is_show_wc = Base.isShowWebcome();
						if(is_show_wc == 0)
							start_activity(Qlv77Activity.class, true);
						else
							start_activity(WelcomeActivity.class, true, Json.parse(new String[] { "show_type:" + (is_show_wc == 1 ? "create" : "update") }));
					} catch (InterruptedException e) {
						// If the sleep is interrupted, no next activity is started.
						e.printStackTrace();
					}
					// This anonymous Thread has no Runnable target, so super.run() does nothing.
					super.run();
				}
			}.start();
		}else {
			hide(R.id.rl_welcome);
			show(R.id.rl_no_network);
			onclick(R.id.but_retry, new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
					if(MyApp.networkAvailable(IndexActivity.this)){
						start_activity(Qlv77Activity.class);
						finish();
					}
					else
						MyApp.toast("还是没有检测到网络！", Toast.LENGTH_LONG);
				}
			});
			onclick(R.id.but_setup, new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	try {  
		        		Intent intent;
		        		if (MyApp.version() > 10) { 
		        			intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);  
		        		} else {  
		        			intent = new Intent();
		        			ComponentName comp = new ComponentName("com.android.settings",  
		        		                "com.android.settings.WirelessSettings");
		        			intent.setComponent(comp);  
		        			intent.setAction(Intent.ACTION_VIEW);  
		        		}  
		        		startActivity(intent);  
	        		} catch(Exception e) {
	        			log("network", "open network settings failed, please check...");  
	        			e.printStackTrace();  
	        		}  
				}
			});
		}
	}
}
