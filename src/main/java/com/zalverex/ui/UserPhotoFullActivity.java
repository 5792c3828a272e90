/*
 * Shows a list of images full screen, one at a time, taken from the intent's "url" extra with one
 * URL per line. create splits that text into Doc entries and picks a touch mode: a
 * PhotoViewAttacher with tap, long-press and swipe listeners, or a drag-and-pinch handler that
 * edits the image matrix directly. show_doc loads files[current] into the NetImageView. Its
 * loading listener ends the loading state and, if auto play is on, starts a countdown thread that
 * posts next() through handler, and play_token lets a newer countdown, stopping, or destroying end
 * an older one. At either end of a folder summary, next and prev can offer to fetch the whole
 * album and replace files.
 */
package com.zalverex.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.DataProgress;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.NetImageView;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.photoview.PhotoViewAttacher;
import com.zalverex.widget.CustomInputDialog;

import java.util.ArrayList;

public class UserPhotoFullActivity extends BaseActivity {
	private NetImageView img_full;
	private PhotoViewAttacher mAttacher;
	/**
	 * Ordered images being browsed; current is an index into this list, and each move keeps it in
	 * range.
	 */
	private ArrayList<Doc> files = new ArrayList<Doc>();
	private int current = 0;
	private String file_down_path = "";
	private long key_down_time = 0;
	
	/**
	 * Gesture states for the drag-and-pinch mode only; the attacher mode keeps its own state.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of the matrix at the start of a gesture; every move rebuilds from it, so offsets
	 * and scales are not compounded event by event.
	 */
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;
	/**
	 * True from show_doc until the load completes; auto_play will not start a countdown while it
	 * is set.
	 */
	private boolean is_loading = true; 
	private boolean is_auto_play = false;
	/**
	 * Reset on each successful load, so the first failure after a success shows the generic
	 * message and later ones show the listener's own message.
	 */
	private boolean err_ag_loading = true;
	private int play_time = 5;
	private int folder_id = 0;
	/**
	 * Lets the full-album offer appear once; get_folder_mode clears it.
	 */
	private boolean toast_show_folder = true;
	private boolean is_mode_1 = false;
	
	@Override
	public void create(){  
		//程序显示后一直屏幕常亮
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		layout(R.layout.user_photo_full);
		
		img_full = (NetImageView) findViewById(R.id.img_full);
		
		// A positive show_mode from the intent wins: 1 picks the attacher mode, any other positive
		// value the drag-and-pinch mode. Otherwise the system setting decides, defaulting to 1.
		if(intent.num("show_mode") > 0){
			if(intent.num("show_mode") == 1){
				is_mode_1 = true;
			}else{
				show_mode_2();
			}
		}else{
			if(MyApp.system_data.num("big_photo_show_mode",1) == 1){
				is_mode_1 = true;
			}else{
				show_mode_2();
			}
		}
		
		img_full.setOnLoadingListener(new NetImageView.OnLoadingListener() {
			@Override
			public void oncomplete(final String local_file) {
			MyApp.invoke(new Prunnable(local_file) {
				public void run() {
					err_ag_loading = true;
					hide_doc();
					play();
					
					if(is_mode_1){
						// A new attacher is built for each loaded image, and the previous one is
						// cleaned up before a new one is bound to img_full.
						if (mAttacher != null) {
							mAttacher.cleanup();
							mAttacher = null;
						}
						mAttacher = new PhotoViewAttacher(img_full);
						mAttacher.setOnPhotoTapListener(new PhotoTapListener());
						mAttacher.setOnLongClickListener(new LongClickListener());
						mAttacher.setOnTouchDirection(new TouchDirection());
					}
				}
			});
			}

			@Override
			public void ondownloading(final int percentage) {
				MyApp.invoke(new Prunnable(percentage) {
				public void run() {
					set_text(R.id.tv_progress, percentage + "");
				}});
			}

			@Override
			public void onerror(final String msg) {
				MyApp.invoke(new Prunnable(msg) {
				public void run() {
					hide_doc();
					
					if(err_ag_loading){
						err_ag_loading = false;
						
						MyApp.toast("加载失败，请返回后重试");
					}else{
						MyApp.toast((String) params[0]);
					}
				}});
				
			}});
		
			play_time = MyApp.get_data("user_data").num("auto_play_time",5);
		
			folder_id = intent.num("folder_id");
			
			//分解所有文件
			String[] input_files = intent.str("url").split("\n");
			// One line means that line is the only image. With more, the first line names the
			// image to open and the rest form the list, so "b\na\nb\nc" gives a, b, c with current
			// 1. Blank lines are skipped.
			if (input_files.length < 2) {
				Doc doc = new Doc();
				doc.file_url = input_files[0];
				
				files.add(doc);
			} else {
				for (int i = 1; i < input_files.length; i ++) {
					if (Base.isEmpty(input_files[i])) continue;
					
					Doc doc = new Doc();
					doc.index  = i - 1;
					doc.file_url = input_files[i];
					
					files.add(doc);
					
					if (input_files[i].equals(input_files[0])) current = doc.index;
				}
				
				
			}
	
			// With a single image the top bar is hidden and its buttons are never bound.
			if(files.size() <= 1) {
				hide(R.id.top_bar);
			} else {
				onclick(R.id.prev, "prev");
				onclick(R.id.next, "next");
				onclick(R.id.but_back, "onback");
				onclick(R.id.layout_playimg, "auto_play");
			}
		show_doc();
	}
	
	private void show_mode_2(){
		img_full.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				ImageView view2 = (ImageView) view;
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				//手指压下屏幕
				case MotionEvent.ACTION_DOWN:
					if(key_down_time == 0)
						key_down_time = System.currentTimeMillis();
					//记录ImageView当前的移动位置
					matrix.set(view2.getImageMatrix());
					// The matrix is copied from the view so a new gesture continues from where the
					// last one left the image.
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_UP:// 手指离开屏幕
					key_down_time = 0;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting either finger ends the zoom, and the remaining finger does not drag
					// until a new ACTION_DOWN.
					mode = NONE;
					break;
				//当有非主要点按下的时候（主要是第二个点）
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					//如果连续两点距离大于10，则判定为多点模式
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				//手指在屏幕上移动，改事件会被不断触发
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						//是一个手指拖动
						matrix.set(savedMatrix);
						// Offset is measured from the touch-down point against the snapshot, so
						// dragging 30 px right moves the image exactly 30 px.
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);//平移
					}else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							// Fingers that start 100 px apart and spread to 150 px give scale 1.5
							// around the midpoint saved at the second touch.
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);//缩放
						}
					}
					break;
				}
				// Applied after every event, and returning true consumes it so no other handler
				// sees the gesture.
				view2.setImageMatrix(matrix);
				return true;
			}
			
			/** 计算两个手指之间的间距  */
			private float spacing(MotionEvent event) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return FloatMath.sqrt(x * x + y * y);
			}
			/** 取得两个手指的中间点 */
			private  void midPoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}
		});
		
	}
	
	
	//自定义文档数据模型
	private class Doc {
		public int index = 0;
		public String file_url = null;
	}
	
	private void show_play_time(){
		show(R.id.tv_autoplay_count);
		
		// Counts down on a background thread and posts each number to the UI. With play_time 5 it
		// shows 5,4,3,2,1,0 over five seconds, with no sleep after 0, then schedules next(). A
		// newer countdown, stopping auto play or leaving the screen ends it.
		final long token = ++play_token;
		new Thread(){
			public void run(){
				for(int i = play_time;i>=0;i--){
					// Checked before each number is posted, so an outdated countdown stops within
					// a second.
					if(token != play_token) return;
					final int i2 = i;
					MyApp.ui_handler.post(new Prunnable(i2) {
						public void run() {
							set_text(R.id.tv_autoplay_count, i2+"");
						}});
					
					if(i > 0){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				MyApp.ui_handler.post(new Prunnable(0) {
					public void run() {
						// Checked again on the UI side because the token may change between
						// posting and running.
						if(token != play_token) return;
						hide(R.id.tv_autoplay_count);
						
						// Scheduled through handler with the shared runnable so removeCallbacks
						// can still cancel the advance.
						handler.postDelayed(runnable, 0);
					}});
			}
		}.start();
	}
	
	/** Counts the countdowns started; only the latest one may advance. */
	private volatile long play_token = 0;
	
	//开始自动播放
	public void play(){
		if(is_auto_play){
			show_play_time();
		}
	}
	
	public void play_ag(){
		// Drops any pending advance before starting a fresh countdown.
		handler.removeCallbacks(runnable);
		
		play();
	}

	public Handler handler = new Handler();
	
	/**
	 * One shared instance, so each removeCallbacks(runnable) call cancels whatever advance is
	 * queued.
	 */
	Runnable runnable = new Runnable() {
	@Override
	public void run() {
		//延时任务
		next();
	}};
	
	@Override
	public void ondestroy(){
		// Drops a pending auto advance and the countdown so next() cannot run after the activity
		// is destroyed.
		handler.removeCallbacks(runnable);
		play_token++;
	}
	
	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			// The top bar toggles only when there is more than one image, as it is hidden and
			// unbound otherwise.
			if(files.size() > 1){
				if(find(R.id.top_bar).getVisibility() == View.GONE){
					show(R.id.top_bar);
				}else{
					hide(R.id.top_bar);
				}
			}
		}
	}
	
	private class LongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			// The dialog is given tab_show_mode with 2, the value that selects the drag-and-pinch
			// mode when the viewer restarts.
			dialog_yes_or_no("切换到自由大小显示？","确定","取消",context,"tab_show_mode",2);
			return true;
		}
	}
	
	
	/**
	* 触摸方向（水平）
	*/
	private class TouchDirection implements PhotoViewAttacher.OnTouchDirection{
		@Override
		public void onTouchDirection(int direction) {
			// Direction 1 advances and 2 goes back; any other value is ignored.
			if(direction == 1){
				next();
			}else if(direction == 2){
				prev();
			}
		}
	}
	
	public void auto_play(){
		is_auto_play = !is_auto_play;
		
		if(is_auto_play){
			// is_auto_play stays true here, so once the image arrives, oncomplete's play() starts
			// the countdown.
			if(is_loading){
				MyApp.toast("正在加载中，请稍候！");
			}else{
				set_background(R.id.img_playico, R.drawable.iamge_pause);
				set_text(R.id.tv_playtitle, "播放中");
				play();
			}
		}else{
			set_background(R.id.img_playico, R.drawable.iamge_play);
			set_text(R.id.tv_playtitle, "自动播放");
			handler.removeCallbacks(runnable);
			// Bumping the token stops a countdown already running.
			play_token++;
			hide(R.id.tv_autoplay_count);
		}
	}
	
	/**
	 * With 3 files and current 2, next makes it 3. A folder summary not yet offered stays at 2 and
	 * shows the offer; otherwise it wraps to 0.
	 */
	public void next(){
		if(files.size() > 1){
			current ++;
			
			if (current >= files.size()) {
				// At either end of a folder summary the full album is offered only once.
				// get_folder_mode clears toast_show_folder, and after that browsing wraps around.
				// Until the album loads, the photo shown stays current.
				if(folder_id > 0 && toast_show_folder){
					current = files.size() - 1;
					get_folder_mode();
					return;
				}else{
					current = 0;
				}
			}
			
			show_doc();
		}
	}

	public void prev(){
		if(files.size() > 1){
			current --;
			
			if (current < 0) {
				if(folder_id > 0 && toast_show_folder){
					current = 0;
					get_folder_mode();
					return;
				}else{
					current = files.size() - 1;
				}
			}
			
			show_doc();
		}
	}
	
	public void get_folder_mode(){
		// Keeps a queued auto advance from moving on while the question is open.
		handler.removeCallbacks(runnable);
		toast_show_folder = false;
		
		dialog_yes_or_no("您现在浏览的是相册中相片摘要，是否加载所有？", "是的","不了",this,"get_folder_photos");
	}
	
	public void get_folder_photos(){
		dialog_waiting_show();
		
		new Pthread(){ @Override public void run() {
			//转为Json
			Json json = Json.parse(MyApp.http("/m/get_photos.aspx?fid=" + folder_id + "&page=all"));
			
			// An "i" of 0 marks success; anything else shows the "s" text through err().
			if (json.num("i") == 0){
				MyApp.ui_handler.post(new Prunnable(json) {
					public void run() {
						dialog_waiting_hide();
						
						// current is set to the old count before clearing. A 5-photo summary
						// therefore opens album position 6; if the album has 5 or fewer usable
						// photos, the check below resets it to 0.
						current = files.size();
						files.clear();
						
						Json[] jsons = ((Json)params[0]).jarr("images");
						
						for(int i = 0; i< jsons.length;i++){
							String img = jsons[i].str("photo_path");
							
							if(img.length() > 0){
								Doc doc = new Doc();
								doc.index = i;
								doc.file_url = img.replace("_600", "");
								
								files.add(doc);
							}
						}
						
						// With no usable paths the list stays empty and nothing new is shown.
						if (files.isEmpty()) return;
						if (current >= files.size()) current = 0;
						
						show_doc();
					}
				});
			}else{
				MyApp.ui_handler.post(new Prunnable(json) {
					public void run() {
						dialog_waiting_hide();
						MyApp.toast(err(((Json)params[0]).str("s")));
					}
				});
			}
		}};
	}
	
	/**
	 * Each call puts the screen back into its loading state; hide_doc from the listener ends it.
	 */
	private void show_doc(){
		set_text(R.id.tv_progress, "");
		show(R.id.tv_progress);
		
		is_loading = true;
		
		Doc doc = files.get(current);
		
		//用于隐藏当文件只要一个时
		if(files.size() <= 1){
			set_text(R.id.tv_shownum, "");
		}else{
			// Shown one-based, e.g. current 2 of 7 reads "3/7".
			set_text(R.id.tv_shownum, (current+1) + "/" +files.size());
		}
		
		img_full.setImageUrl(doc.file_url);
		img_full.init_full();
	}
	
	private void hide_doc(){
		hide(R.id.tv_progress);
		is_loading = false;
	}
	
	//修改显示方式
	public void tab_show_mode(int t){
		// The restarted viewer reads this show_mode in create.
		intent.set("show_mode",t);
		
		log("url1:"+ intent.str("url"));
		
		//如果不是首位则再次加载
		if(files.size() > 1 && current > 0){
			String url = files.get(current).file_url;
			
			for(int i = 0; i<files.size() ; i++){
				url += "\n" + files.get(i).file_url;
			}
			intent.set("url",url);
			
			log("url2:"+ intent.str("url"));
		}
			
		start_activity(UserPhotoFullActivity.class,true,intent);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the ones onOptionsItemSelected matches.
		menu.add(0, 1, 1, "播放间隔").setIcon(R.drawable.menu_time).setAlphabeticShortcut('P');
		menu.add(0, 2, 2, "下载图片").setIcon(R.drawable.menu_down).setAlphabeticShortcut('D');

		return super.onCreateOptionsMenu(menu);
	}
	
	CustomInputDialog dialog_set_play_time = null;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1){
			// Only whole numbers 1 to 20 are accepted; empty or out-of-range input keeps the
			// dialog open. A valid value is saved under auto_play_time, the key create reads, and
			// takes effect from the next countdown.
			dialog_set_play_time = new CustomInputDialog(context,1,"自动播放间隔时间（1-20）","自动播放间隔时间（1-20）", (play_time + ""),new CustomInputDialog.OnCustomDialogListener() {
				public void btn_submit(String content,CustomInputDialog dialog){
					if(Base.isEmpty(content)){
						MyApp.toast("请输入自动播放间隔时间",0);
						return;
					}else{
						int t = Base.to_i(content);
						if(t < 1 || t > 20){
							MyApp.toast("请输入1-20之间的整数",0);
							return;
						}else{
							play_time = t;
							
							MyApp.toast("设置成功",0);
							
							MyApp.user_data.set("auto_play_time",t);
							MyApp.save_data("user_data", MyApp.user_data);
							
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					}
				}
			});
			dialog_set_play_time.show();
						
			MyApp.invoke(context, "show_key");
						
			dialog_set_play_time.et_edit.requestFocus();
			
		}else if(item.getItemId() == 2){
			downloadFile();
		}
		
		return true;
	}
	
	/**
	 * Downloads the current image into FileUtil.down, named from its URL, and reports the saved
	 * path in a dialog or a failure by toast.
	 */
	private void downloadFile() {
		MyApp.toast("下载准备",0);
		
		new Pthread(){ @Override public void run() {
			DataProgress data_progress = new DataProgress() {
				@Override
				public void oncomplete(final String local_file) {
					MyApp.invoke(new Prunnable(local_file) {
						public void run() {
							dialog_alert("下载完成","文件保存在：" + params[0]);
						}});
				}

				@Override
				public void onerror(final String msg) {
					MyApp.invoke(new Prunnable(msg) {
						public void run() {
							MyApp.toast("下载出错",0);
						}});
				}};
				
				// current is read when the background work runs, so it names whatever image is
				// shown at that moment.
				Doc doc = files.get(current);
				
				String url = doc.file_url;
					
				file_down_path = FileUtil.down + FileUtil.file_name(url);
				data_progress.down(url,file_down_path);
		}};
	}
}
