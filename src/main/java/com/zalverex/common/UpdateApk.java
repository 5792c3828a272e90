/*
 * Compares a server version number with the built-in version 41 and opens UpdateApkActivity when
 * the server has a newer one. get_service_version shows a progress dialog and fetches the version
 * on a Pthread. Through MyApp.invoke it stores the reported details in MyApp.system_data,
 * dismisses the dialog, then calls checkUpdate.
 */
package com.zalverex.common;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zalverex.ui.UpdateApkActivity;

public class UpdateApk {

	private Context mContext;

	public UpdateApk(Context context) {
		this.mContext = context;
	}

	public void checkUpdate(int service_version, Boolean isToast) {
		MyApp.log("checkUpdate", service_version + " | " + isToast + MyApp.system_data.num("app_version_no_tip"));
		// A newer version prompts when the user asked (isToast) or when it differs from the value
		// stored under app_version_no_tip; otherwise only a user-requested check shows the
		// up-to-date toast.
		if (service_version > 41) {
			if(isToast || MyApp.system_data.num("app_version_no_tip") != service_version){
				Intent viewIntent = new Intent(mContext, UpdateApkActivity.class);
		    	mContext.startActivity(viewIntent);
			}
		} else {
			if (isToast) {
				MyApp.toast("已经是最新版本", Toast.LENGTH_SHORT);
			}
		}
	}

	public void get_service_version()
	{
		MyApp.dialog(mContext, "正在检测中...");
		
		new Pthread()
		{
			@Override
			public void run()
			{
				String result = MyApp.http("/m/version.aspx?t=qlv77_love" + "&version=" + 41);

				Json json = Json.parse(result);
				
				MyApp.invoke(new Prunnable(json)
				{
					@Override
					public void run()
					{
						Json json = (Json) params[0];
						int v = json.num("v");
						// A v of zero or less stores nothing, and checkUpdate then shows the
						// up-to-date toast.
						if(v > 0){
							MyApp.system_data.set("app_version", v);
							MyApp.system_data.set("app_version_no_cancel", json.num("no_cancel", 0));
							if(!Base.isEmpty(json.str("v_n"))){
								MyApp.system_data.set("app_version_name", json.str("v_n"));
							}
							if(!Base.isEmpty(json.str("v_d"))){
								MyApp.system_data.set("app_version_desc", json.str("v_d"));
							}
							if(!Base.isEmpty(json.str("v_l"))){
								MyApp.system_data.set("app_version_log", json.str("v_l"));
							}
				    		MyApp.set("system_data", MyApp.system_data.toString());
						}
						
						MyApp.dialog_dismiss();
						
						checkUpdate(json.num("v"), true);
					}
				});
			}
		};
	}
}
