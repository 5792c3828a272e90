/*
 * Downloads the images the server lists as needing sync since this user's last sync date. The body
 * of the Pthread built in create sends that date, splits the returned comma-separated image list,
 * skips images already cached and downloads the rest one by one through a DataProgress whose
 * progress callback resizes a bar on the UI thread. set_text_value carries status text from the
 * worker to the UI thread; its "button" kind also stores the current date as the new sync date.
 * is_sync tells butExit whether to ask before closing.
 */
package com.zalverex.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.DataProgress;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.User;

import java.util.concurrent.locks.Lock;

public class SettingSyncImagesActivity extends BaseActivity {

	private int love_id = 0;
	private TextView tvBody = null;
	private Button butExit = null;
	/**
	 * True while the worker body runs; butExit reads it to decide whether to confirm before
	 * finishing.
	 */
	private boolean is_sync = false;
	/**
	 * Lock obtained from MyApp under the name "sync_images"; it is held around each single
	 * download.
	 */
	private Lock lock = MyApp.lock("sync_images");
	
	@Override
	public void create() {
		layout(R.layout.setting_sync_images);

		tvBody = text_view(R.id.tvBody);
		butExit = button(R.id.butExit);
		
		new Pthread(){
			@Override
			public void run() {
				is_sync = true;
				// The last sync date is kept in system_data per user id; spaces become %20 because
				// the date goes into the URL query. An empty response is treated as nothing to
				// sync.
				String result = MyApp.http("/m/sync_data.aspx?t=3&last_sync_time=" + MyApp.system_data.str("nolink_sync_img_date_" + MyApp.user.num("user_id")).replaceAll(" ", "%20"));
				if( Base.isEmpty(result) ){
					set_text_value("text", "没有需要同步的图片");
				}else{
					// A response without imgs ends the run early without the "button" update, so
					// the stored sync date is not advanced.
					if( Base.isEmpty( Json.parse(result).str("imgs")) ){
						set_text_value("text", "获取待同步图片时出现错误");
						is_sync = false;
						
						return;
					}
					
					String[] imgs = Json.parse(result).str("imgs").split(",");
					// E.g. 5 images give "正在同步中： %d/5", which the loop formats as "正在同步中： 3/5" for
					// the third image.
					String str_body = "正在同步中： %d/" +imgs.length;
					MyApp.invoke(new Prunnable(){
				    	@Override
				    	public void run() {
				    		show(R.id.layout_download);
				    	}
					});
					for(int i=0; i<imgs.length; i++){
						set_text_value("text", String.format(str_body, (i+1)));
						// A non-null result means the image is already cached and is only logged.
						String img = FileUtil.image_get_cache_nonull(imgs[i]);
						if( img == null ){							
							log("img is null");
							lock.lock();
							//实现下载接口
							DataProgress data_progress = new DataProgress() {  			 				
				 				@Override
				 				public void ondownloading(final int percentage) {
				 					MyApp.invoke(new Prunnable(percentage){
				 						@Override
				 						public void run() {
				 							// The percentage arrives through the Prunnable's
				 							// params.
				 							int i = Integer.valueOf(params[0].toString());				 							
				 							View wrapper = findViewById(R.id.download_progress_wrapper);
											ImageView p = (ImageView) findViewById(R.id.download_progress);
											
											// The bar width is that percentage of the wrapper
											// width, e.g. 40 of a 300 px wrapper gives 120 px.
											int w = (int) (((float) i / 100) * (wrapper.getWidth())); 
											p.setLayoutParams(new RelativeLayout.LayoutParams(w, wrapper.getHeight()));
										}
					 				});
				 				}
					 				
				 				@Override
				 				public void oncomplete(final String local_file) {
				 					MyApp.invoke(new Prunnable(local_file){
				 						@Override
				 						public void run() {
				 						}
					 				});
				 				}
					 				
					 			@Override
				 				public void onerror(final String msg) {
				 					MyApp.invoke(new Prunnable(msg){
				 						@Override
				 						public void run() {
				 							
				 						}
					 				});
				 				}
				 			};
				 			
				 			data_progress.down(imgs[i], FileUtil.image_get_cache(imgs[i]));
				 			lock.unlock();
						}else{
							log("img:" +img);
						}
						
					}
				}
				
				// Reached after an empty response or after the loop; this call also stamps the new
				// sync date.
				set_text_value("button","点击关闭");
				
				is_sync = false;
			}
		};
	}

	@Override
	public boolean onback() {
		// Returns true for every back press; leaving goes through butExit.
		return true;
	}

	@SuppressWarnings("unused")
	public void butOpen(View v) {
		// 再次判断是否登录
		log("love_id", MyApp.user.str("love_id") + " | " + love_id);
		// Checked in order: no login goes to the index page, a love_id equal to the user's goes to
		// Qlv77Activity, any other non-zero id opens that user's page, else the notify list.
		if (!User.isLogin())
			start_activity(IndexActivity.class, true);
		else if (MyApp.user.num("love_id") == love_id)
			start_activity(Qlv77Activity.class, true);
		else if (love_id != 0)
			start_activity(IndexUserActivity.class, true, Json.parse("love_id:"
					+ love_id, "isCall:true")); // love_id 用户 ID isCall 用户区分
		else
			start_activity(NotifyListActivity.class, true,
					Json.parse("isCall:true"));

	}

	// 关闭页面
	public void butExit(View v) {
		if( is_sync ){
			// On confirm the dialog calls finish by name.
			dialog_yes_or_no("确定要放弃同步操作吗？", "确定",  "取消",  context,  "finish");
		}else{
			finish();
		}
	}
		
	/**
	 * t picks the target: "button" updates the exit button and saves the sync date, any other
	 * value sets the body text. Posting to ui_handler lets the worker thread call this.
	 */
	public void set_text_value(String t, String v){
		MyApp.ui_handler.post(new Prunnable(t, v){
			@Override
			public void run() {
				String t = params[0].toString();
				String v = params[1].toString();
				
				if( t.equals("button")){
					butExit.setText(v);
					MyApp.system_data.set("nolink_sync_img_date_" + MyApp.user.num("user_id"), Base.get_date_str());					
					MyApp.save_data("system_data", MyApp.system_data);
				}else{
					tvBody.setText(v);
				}
			}			
		});
	}
}
