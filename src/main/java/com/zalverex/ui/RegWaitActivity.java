/*
 * Runs the screen shown to a signed-in user whose site is not yet active. From there the user can
 * pre-register or edit the site (domain, name, avatar), submit or change an invitation code,
 * delete the account, or log out. Network calls and image decoding run on worker threads. These
 * threads only set shared fields (user, filePath, bmp, public_json) and post a numbered Message to
 * handler, which updates views on the main thread. The panel shown depends on user.num("love_id"):
 * below 1 shows the user panel, otherwise the site panel. current_panel records whether an editing
 * panel is open, so the back key can close it first.
 */
package com.zalverex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.NetImageView;
import com.zalverex.common.PclickListener;
import com.zalverex.common.Pthread;
import com.zalverex.common.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class RegWaitActivity extends BaseActivity {

	// 图片来源
	private final static int TAKE_IMAGE_FOR_GALLERY = 0; // 相册获取
	/**
	 * Request codes for startActivityForResult; onactivityresult matches the returned requestCode
	 * against them to choose where the image Uri comes from.
	 */
	private final static int TAKE_IMAGE_FOR_CAMERA = 1; // 相机获取
	/**
	 * Set just before the camera is launched. The camera result gives no Uri of its own, so
	 * onactivityresult copies this value into fileUri.
	 */
	private Uri cameraUri; // 拍照的照片路径
	/**
	 * Written by the set_head_img thread and read by handler case 2. It stays null when the picked
	 * file cannot be decoded.
	 */
	private Bitmap bmp = null; // 位图
	private ImageView img_waitreg_head; // 头像
	private Uri fileUri; // 所选照片
	/**
	 * Set by set_head_img from the picked image. RegLoveThread swaps it for the path of a resized
	 * copy before uploading, and handler case 3 clears it so the next submit sends no image.
	 */
	private String filePath; // 头像文件路径
	private Button btn_submit_code; // 提交邀请码
	private TextView tv_domain_help, tv_main_url, tv_input_domain; // 注册关联
	private EditText edt_domain, edt_webname, edt_code; // 注册关联
	/**
	 * Makes the invalid-domain toast appear once per run of bad input. It is re-armed as soon as
	 * the input becomes valid again.
	 */
	private boolean input_domain_toast = true;
	// 更新操作 , 重注册
	private boolean is_first_boot = true, is_reg_love = true;
	// 邀请码操作类型 [check_code],[update_code]
	private String code_type = "check_code";
	/**
	 * Sent as love_id by CodeThread and reset to 0 before every code submit.
	 */
	private int code_love_id = 0;
	// 用户信息
	private User user = new User();
	private NetImageView img_waitlove_lovehead;
	private LinearLayout layout_wait_user,layout_wait_love, layout_waitreg_love,
			layout_wait_code;
	/**
	 * 0 means the user or site status panel is showing; 1 means an edit or code panel is open and
	 * the back key should close it instead of exiting.
	 */
	private int current_panel = 0;
	/**
	 * Filled by a worker thread just before it posts message 7, then read by the handler to store
	 * the activated user and site.
	 */
	private Json public_json;
	@Override
	public void create(){
		layout(R.layout.reg_wait);
		MyApp.isProgramExit = false;
		if(!User.isLoginTemp()){
			MyApp.toast("还未登陆或已超时",0);
			start_activity(LoginActivity.class);
		}
		// When the cached temporary user is empty, getUserData loads it behind a progress dialog.
		// Otherwise message 5 renders it.
		user = MyApp.user_temp;
		log("user:" + user.str("user_id"));
		if (user.is_user_null()) {
			MyApp.dialog(context, "正在加载数据...", false);
			new getUserData().start();
		}else{
			// The message is only handled after create returns, so loadViews below has already
			// bound the views that set_user_info uses.
			handler.sendEmptyMessage(5);
		}
		hide(R.id.back);
		set_text(R.id.action_title, "更多");
		onclick(R.id.action, "move_menu");
		loadViews();
	}
	public void move_menu(){
		// The chooser calls move_menu_selected by name with the index of the tapped item: 0 help,
		// 1 feedback, 2 logout.
		dialog_chooser("更多菜单", context, "move_menu_selected", "帮助系统","建议反馈", "注销登陆");
	}
	public void move_menu_selected(int item){
		if(item == 0)
			start_activity(HelpActivity.class,Json.parse("show_type:2"));
		else if(item == 1)
			start_activity(FeedbackActivity.class);
		else if(item == 2)
			dialog_yes_or_no("确定要注销登录吗？", "确定", "取消", context , "logout");
	}
	@Override
	public void onstart(){
		// The first start always refreshes the temporary user from the server, even if it was
		// already cached.
		if (is_first_boot)
			new getUserData().start();
		is_first_boot = false;
	}
	/**
	 * Binds views and wires every panel switch. Each link that opens an editing panel sets
	 * current_panel to 1, so back and the return buttons know to go back to the status panel.
	 */
	protected void loadViews() {
		layout_wait_user = (LinearLayout) findViewById(R.id.layout_wait_user);
		layout_wait_love = (LinearLayout) findViewById(R.id.layout_wait_love);
		layout_waitreg_love = (LinearLayout) findViewById(R.id.layout_waitreg_love);
		layout_wait_code = (LinearLayout) findViewById(R.id.layout_wait_code);
		onclick(R.id.tv_waituser_reglove_link,new PclickListener(){
			@Override
			public void onclick() {
				layout_wait_user.setVisibility(View.GONE);
				layout_waitreg_love.setVisibility(View.VISIBLE);
				current_panel = 1;
			}
		});
		onclick(R.id.tv_waituser_inputcode_link,new PclickListener(){
			@Override
			public void onclick() {
				layout_wait_user.setVisibility(View.GONE);
				layout_wait_code.setVisibility(View.VISIBLE);
				code_type = "check_code";
				edt_code.setText("");
				btn_submit_code.setText("提交邀请码");
				current_panel = 1;
			}
		});
		onclick(R.id.tv_waituser_deleteme_link,new PclickListener(){
			@Override
			public void onclick() {
				dialog_yes_or_no("确定要删除帐号吗？删除后数据不可恢复哦！", "确定删除", "我点错了", context, "delete_me");
			}
		});
		img_waitlove_lovehead = (NetImageView) findViewById(R.id.img_waitlove_lovehead);
		// 修改小窝资料
		onclick(R.id.tv_waitlove_uplink,new PclickListener(){
			@Override
			public void onclick() {
				layout_wait_love.setVisibility(View.GONE);
				layout_waitreg_love.setVisibility(View.VISIBLE);
				// 读取旧数据
				edt_webname.setText(user.str("webname"));
				edt_domain.setText(user.str("domain"));
				// 设置头像
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyApp.dip2pix(60), MyApp.dip2pix(60));
				img_waitreg_head.setLayoutParams(lp);
				img_waitreg_head.setAdjustViewBounds(true);
				img_waitreg_head.setPadding(0, 0, 0, 0);
				FileUtil.download(img_waitreg_head, user.str("love_head"));
				current_panel = 1;
			}
		});
		onclick(R.id.tv_waitlove_copy_code,new PclickListener(){
			@Override
			public void onclick() {
				Base.copy(context, get_text(R.id.tv_waitlove_code));
				MyApp.toast("复制成功");		
			}
		});
		onclick(R.id.tv_waitlove_upcode_link,new PclickListener(){
			@Override
			public void onclick() {
				layout_wait_love.setVisibility(View.GONE);
				layout_wait_code.setVisibility(View.VISIBLE);
				code_type = "update_code";
				edt_code.setText(user.str("code"));
				btn_submit_code.setText("修改邀请码");
				current_panel = 1;
			}
		});
		onclick(R.id.tv_waitlove_submitcode_link,new PclickListener(){
			@Override
			public void onclick() {
				layout_wait_love.setVisibility(View.GONE);
				layout_wait_code.setVisibility(View.VISIBLE);
				code_type = "check_code";
				edt_code.setText("");
				btn_submit_code.setText("提交邀请码");
				current_panel = 1;
			}
		});
		// 网站域名
		tv_domain_help = (TextView) findViewById(R.id.tv_domain_help);
		tv_domain_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String body = "这里输入的是您在电脑网页上访问时的域名，例如，您输入的是abc，那么您在电脑上就可以在浏览器上输入http://lovesite.example/abc 即可访问!";
				start_activity(
						NotifyActivity.class,
						Json.parse("body:" + body, "notification_id:0", "no_open_btn:true"));
			}
		});
		tv_main_url = (TextView) findViewById(R.id.tv_main_url);
		tv_input_domain = (TextView) findViewById(R.id.tv_input_domain);
		edt_domain = (EditText) findViewById(R.id.edt_domain);
		// ontextchanged calls check_domain_input by name on every edit, keeping the live URL
		// preview in step with the field.
		ontextchanged(R.id.edt_domain, context, "check_domain_input");
		edt_webname = (EditText) findViewById(R.id.edt_webname);
		// 网站头像
		img_waitreg_head = (ImageView) findViewById(R.id.img_waitreg_head);
		img_waitreg_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				dialog_chooser("图片来源", context, "menu_action_head", "相册", "拍照", "取消");
			}
		});
		// 提交表单
		onclick(R.id.btn_waitreg_submit,new PclickListener(){
			@Override
			public void onclick() {
				String str_domain = edt_domain.getText().toString().trim();
				log("char_chk",str_domain.indexOf("?")+"");
				// The trimmed domain must have 2 to 20 characters and pass Base.check_char. Then
				// the site name must be 1 to 50 characters. Only after all checks pass is the
				// upload thread started.
				if (str_domain.length() < 2 || str_domain.length() > 20) {
					MyApp.toast("网站域名长度必须为2-20位!", 0);
					edt_domain.requestFocus();
				} else if (!Base.check_char(str_domain)) {
					MyApp.toast("网站域名只为能数字、字母或汉字!", 0);
					edt_domain.requestFocus();
				} else {
					String str_webname = edt_webname.getText().toString().trim();
					if (str_webname.length() == 0) {
						MyApp.toast("小窝名称不能为空!", 0);
						edt_webname.requestFocus();
					} else if (str_webname.length() > 50) {
						MyApp.toast("小窝名称长度不能超过50个字符!", 0);
						edt_webname.requestFocus();
					} else {
						// 检测通过
						MyApp.dialog(context, "正在提交中...", false);
						new RegLoveThread().start();
					}
				}
			}
		});
		// 重注册返回
		onclick(R.id.btn_waitreg_return,new PclickListener(){
			@Override
			public void onclick() {
				layout_waitreg_love.setVisibility(View.GONE);
				// Returns to whichever status panel fits the account: the site panel when a
				// love_id exists, otherwise the user panel.
				if (user.num("love_id") > 0)
					layout_wait_love.setVisibility(View.VISIBLE);
				else
					layout_wait_user.setVisibility(View.VISIBLE);
				current_panel = 0;
			}
		});
		// 邀请码
		edt_code = (EditText) findViewById(R.id.edt_code);
		btn_submit_code = (Button) findViewById(R.id.btn_submit_code);
		btn_submit_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int len = edt_code.getText().toString().trim().length();
				// Accepts a trimmed length from 1 to 20. CodeThread sends the field text without
				// trimming.
				if (len < 1 || len > 20) {
					MyApp.toast("邀请码长度必须为4-20位!", 0);
					edt_code.requestFocus();
				} else {
					MyApp.dialog(context, "正在提交中...", false);
					code_love_id = 0;
					new CodeThread().start();
				}
			}
		});
		// 邀请码返回
		onclick(R.id.tv_wait_code_return,new PclickListener(){
			@Override
			public void onclick() {
				current_panel = 0;
				layout_wait_code.setVisibility(View.GONE);
				if (user.num("love_id") > 0)
					layout_wait_love.setVisibility(View.VISIBLE);
				else
					layout_wait_user.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Item 0 opens any openable image picker and item 1 opens the camera. Item 2 (cancel) matches
	 * neither branch and does nothing.
	 */
	public void menu_action_head(int item) {
		// 从相册获取
		if(item == 0){
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, TAKE_IMAGE_FOR_GALLERY);
		// 从摄像头拍摄
		}else if(item == 1){
			// 调用系统拍照
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Any earlier temp photo is deleted so the capture writes a fresh file. EXTRA_OUTPUT
			// makes the camera save the full image at cameraUri.
			File file_pic = new File(Environment.getExternalStorageDirectory(), "scaner_temp.jpg");
			if (file_pic.exists()) file_pic.delete();
			// 照片保存在sdcard中
			cameraUri = Uri.fromFile(file_pic);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, TAKE_IMAGE_FOR_CAMERA);
		}
	}
	@Override
	public void onactivityresult(int requestCode, Intent data) {
		if (requestCode == TAKE_IMAGE_FOR_GALLERY) {
			// For the gallery, the picked image Uri comes back in the result intent.
			fileUri = data.getData();
			log("upimg1", fileUri+ "!");
			new set_head_img().start();
		} else if (requestCode == TAKE_IMAGE_FOR_CAMERA) {
			fileUri = cameraUri;
			log("upimg2", fileUri+ "!");
			new set_head_img().start();
		}
	}
	/**
	 * Account deletion takes two confirmations. Only the second calls exec_delete_me.
	 */
	public void delete_me(){
		dialog_yes_or_no("最后一次询问，确定要删除帐号吗？", "确定", "取消", context, "exec_delete_me");
	}
	/**
	 * The worker posts 4 when the server's "i" field is 0, which clears the session and returns to
	 * login. Any other value posts 1 with the server's "s" text.
	 */
	public void exec_delete_me(){
		MyApp.dialog(context, "正在执行中...", false);
		new Pthread(){
			@Override
			public void run(){
				Message msg = new Message();
				Bundle bundle = new Bundle();
				String[] params = { 
						"user_id:" + MyApp.user_temp.str("user_id"),
						"token:" + MyApp.user_temp.str("token"), 
						"t:del_user" ,
						"f:android" };
				String result = MyApp.http("/ajax/user.aspx", params);
				RegWaitActivity.this.log("web",result);
				Json json = Json.parse(result);
				if (json.num("i") == 0) {
					msg.what = 4;
				} else {
					msg.what = 1;
					bundle.putString("errorMessage", json.str("s"));
				}
				msg.setData(bundle);
				RegWaitActivity.this.handler.sendMessage(msg);				
			}
		};
	}
	// 显示资料信息
	private void set_user_info() {
		user = MyApp.user_temp;
		log("user_temp:" + user.str("user_id"));
		if (!Base.isEmpty(user.str("love_head"))&& !user.str("love_head").startsWith("/images/")) {
			img_waitlove_lovehead.setBackgroundDrawable(null);
			img_waitlove_lovehead.setImageUrl(user.str("love_head"));
			img_waitlove_lovehead.init();
		}
		if (user.num("sex") == 2) {
			hide(R.id.img_waituser_maleico);
			show(R.id.img_waituser_femaleico);
			hide(R.id.img_waitlove_maleico);
			show(R.id.img_waitlove_femaleico);
		} else {
			show(R.id.img_waituser_maleico);
			hide(R.id.img_waituser_femaleico);
			show(R.id.img_waitlove_maleico);
			hide(R.id.img_waitlove_femaleico);
		}
		set_text(R.id.tv_waitlove_webname, user.str("webname"));
		set_text(R.id.tv_waitlove_domain, user.str("domain"));
		set_text(R.id.tv_waitlove_username, user.str("login_id"));
		set_text(R.id.tv_waitlove_code, user.str("code"));
		set_text(R.id.tv_waituser_username, user.str("login_id"));
		set_text(R.id.tv_waituser_regtime, user.str("reg_time"));
		if (user.num("love_id") < 1) {
			layout_wait_user.setVisibility(View.VISIBLE);
			set_text(R.id.title, "未激活");
		} else {
			layout_wait_user.setVisibility(View.GONE);
			layout_waitreg_love.setVisibility(View.GONE);
			layout_wait_love.setVisibility(View.VISIBLE);
			set_text(R.id.title, "待激活");
		}
	}
	// 检测网站域名
	public void check_domain_input(){
		// Preview only starts from 2 characters. If Base.replace_char returns a string of a
		// different length, the preview keeps its last valid text and the toast fires once. For
		// example, typing "ab" shows "ab" in the preview.
		int domain = edt_domain.getText().length();
		if(domain > 1){
			tv_domain_help.setVisibility(View.GONE);
			tv_main_url.setVisibility(View.VISIBLE);
			tv_input_domain.setVisibility(View.VISIBLE);
			String new_str = Base.replace_char(edt_domain.getText().toString());
			if(new_str.length() == domain){
				tv_input_domain.setText(edt_domain.getText());
				input_domain_toast = true;
			}else{
				if (input_domain_toast)
					MyApp.toast("网站域名只为能数字、字母或汉字!", 0);
				input_domain_toast = false;
			}
		}else{
			tv_domain_help.setVisibility(View.VISIBLE);
			tv_main_url.setVisibility(View.GONE);
			tv_input_domain.setVisibility(View.GONE);
			tv_input_domain.setText("");
		}
	}
	// 返回退出
	private long last_back_pressed = 0;
	@Override
	public boolean onback(){
		// An open editing panel is closed first and the key is consumed. Otherwise two presses
		// within 1700 ms exit. The first press compares against 0, so it always just shows the
		// toast.
		if(current_panel > 0){
			current_panel = 0;
			layout_waitreg_love.setVisibility(View.GONE);
			layout_wait_code.setVisibility(View.GONE);
			if (user.num("love_id") > 0)
				layout_wait_love.setVisibility(View.VISIBLE);
			else
				layout_wait_user.setVisibility(View.VISIBLE);
			return true;
		}else{
			long current_timestamp = System.currentTimeMillis();
			// For example, presses at 10000 and 11500 differ by 1500, which is under 1700, so the
			// app finishes. A second press at 12000 (2000 apart) only restarts the window.
			if (current_timestamp - last_back_pressed < 1700){
				MyApp.isLocusPass = true;
				MyApp.isProgramExit  = true;
				finish();
			}else{
				last_back_pressed = current_timestamp;
				MyApp.toast("再次点击后退出程序",1700);
			}
		}
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 3 help, 2 logout and 1 exit are the values switched on in
		// onOptionsItemSelected.
		menu.add(0, 3, 1, "帮助").setIcon(R.drawable.menu_help).setAlphabeticShortcut('H');
		menu.add(0, 2, 2, "注销").setIcon(R.drawable.menu_logout).setAlphabeticShortcut('O');
		menu.add(0, 1, 3, "退出").setIcon(R.drawable.menu_exit).setAlphabeticShortcut('E');
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			MyApp.isProgramExit = true;
			finish();
			break;
		case 2:
			dialog_yes_or_no("确定要注销登录吗？", "确定", "取消", context, "logout");
			break;
		case 3:
			// 帮助操作
			start_activity(HelpActivity.class, Json.parse("show_type:2"));
			break;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Runs on the main thread. Every message first dismisses the shared progress dialog, so each
	 * worker must post exactly one message when it finishes.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyApp.dialog_dismiss();
			switch (msg.what) {
			// 对话框提示
			case 1: {
				// Error text comes from the server via the "errorMessage" bundle key and is passed
				// through err before display.
				String errorMessage = msg.getData().getString("errorMessage");
				dialog_alert("提示", err(errorMessage));
				break;
			}
			// 加载资料图片
			case 2: {
				// Replaces the placeholder only if decoding produced a bitmap.
				if (bmp != null) {
					img_waitreg_head.setBackgroundDrawable(null);
					img_waitreg_head.setImageBitmap(bmp);
					log("hand", "OK");
				}
				break;
			}
			// 刷新页面
			case 3:
				// Clearing filePath stops a later edit from uploading the same avatar again.
				MyApp.toast(is_reg_love?"小窝预注册成功":"小窝修改成功");
				filePath = null;
				set_user_info();
				break;
			// 帐号已删除，返回登录
			case 4:
				// The server deleted the account, so both the in-memory and the stored temporary
				// user are wiped before returning to login.
				MyApp.user_temp.clear();
				MyApp.set("user_temp",null);
				start_activity(LoginActivity.class);
				break;
			// 刷新数据
			case 5:
				set_user_info();
				break;
			// 返回首页
			case 6:
				start_activity(Qlv77Activity.class);
				break;
			// 激活
			case 7:
				// public_json comes from getUserData (i == 0) or CodeThread (i == 0 or 1). It is
				// saved as the real user and site before opening the main screen and closing this
				// one.
				MyApp.user_temp.clear();
				MyApp.set("user_temp",null);
				User.set_user(public_json);
				User.set_love(public_json);
				start_activity(Qlv77Activity.class);
				MyApp.toast("小窝激活成功",0);
				finish();
				break;
			// 显示选择界面
			case 8: 
				// The code matched more than one choice. The raw server reply and the entered code
				// are handed to RegLoveListActivity.
				layout_wait_code.setVisibility(View.GONE);
				if (user.num("love_id") > 0)
					layout_wait_love.setVisibility(View.VISIBLE);
				else
					layout_wait_user.setVisibility(View.VISIBLE);
				start_activity(RegLoveListActivity.class,Json.parse(
						"code:"+ edt_code.getText().toString(),
						"str_json:"+ msg.getData().getString("jsons")));
				break;
			case 9: {
				// The code change succeeded. The new code is written into the temporary user, the
				// whole user is persisted as a string, and the site panel is shown again.
				MyApp.user_temp.set("code",edt_code.getText().toString());
				MyApp.set("user_temp",MyApp.user_temp.toString());
				set_text(R.id.tv_waitlove_code,edt_code.getText().toString());
				layout_wait_code.setVisibility(View.GONE);
				layout_wait_love.setVisibility(View.VISIBLE);
				break;
			}
			// Non-cancelable, so the user must choose either the home screen or login.
			case 99:{
				String errorMessage = msg.getData().getString("errorMessage");
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setTitle("提示");
				ad.setMessage(err(errorMessage));
				ad.setCancelable(false);
				ad.setPositiveButton("返回首页",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						start_activity(Qlv77Activity.class);
					}
				});
				ad.setNegativeButton("返回登陆",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						start_activity(LoginActivity.class);
					}
				});
				ad.create().show();
				break;
			}

			}
		}
	};
	/**
	 * Refreshes the session from the server. i == 2 means still waiting, so the temporary user is
	 * updated and redrawn. i == 0 means activated (message 7). Anything else shows message 99.
	 */
	private class getUserData extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			String result = MyApp.http("/m/auto_login.aspx");
			Json json = Json.parse(result);
			if (json.num("i") == 2) {
				// user_temp信息
				User.set_user_temp(json);
				msg.what = 5;
			} else if (json.num("i") == 0) {
				// 用户激活信息
				public_json = json;
				msg.what = 7;
			} else {
				msg.what = 99;
				bundle.putString("errorMessage", json.str("s"));
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	private class CodeThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// Every parameter is a "name:value" string. code_type chooses between checking a new
			// code and updating the existing one.
			String[] params = { 
					"user_id:" + MyApp.user_temp.str("user_id"),
					"token:" + MyApp.user_temp.str("token"),
					"code:" + edt_code.getText().toString(),
					"love_id:" + code_love_id,
					"t:" + code_type,
					"y:yes",
					"f:android" };
			String result = MyApp.http("/ajax/user.aspx", params);
			Json json = Json.parse(result);
			// 0 and 1 both lead to activation. 2 leads to a choice list, 3 to a confirmed code
			// update, and any other value to an error message taken from "msg".
			int ret = json.num("i");
			if (ret == 0) {
				msg.what = 7;
				public_json = json;
			} else if (ret == 1) {
				msg.what = 7;
				public_json = json;
			} else if (ret == 2) {
				msg.what = 8;
				bundle.putString("jsons", result);
			}else if (ret == 3) {
				msg.what = 9;
			}else {
				msg.what = 1;
				bundle.putString("errorMessage", json.str("msg"));
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	// love表单提交
	private class RegLoveThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// Domain and site name are sent as UTF-8 text parts. The avatar part is added only
			// when filePath is set.
			MultipartEntity postEty = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			Charset charset = Charset.forName("utf-8");
			try {
				postEty.addPart("txt_domain",new StringBody(edt_domain.getText().toString().trim(), charset));
				postEty.addPart("txt_webname",new StringBody(edt_webname.getText().toString().trim(), charset));
				postEty.addPart("user_id", new StringBody(user.str("user_id")));
				postEty.addPart("token", new StringBody(user.str("token")));
				postEty.addPart("t", new StringBody("reg_love"));
				if(!Base.isEmpty(filePath)){
					// The picked image is rewritten through FileUtil.WriteFileEx with 400 and 400,
					// and the returned path is what gets uploaded.
					filePath = FileUtil.WriteFileEx(context,filePath, 400, 400, 0);
					postEty.addPart("file",new FileBody(new File(filePath), "image/jpg"));
				}
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } 
			String result = MyApp.PostFile("/m/register.aspx",postEty);
			log("web",result);
			Json json = Json.parse(result);
			if (json.num("i") == 0) {
				// Read before User.set_user_temp stores the reply, so it reflects whether this was
				// a first registration (love_id below 1) or an edit.
				is_reg_love = user.num("love_id") < 1 ? true : false;
				msg.what = 3;
				User.set_user_temp(json);
			} else {
				msg.what = 1;
				bundle.putString("errorMessage", json.str("s"));
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	private class set_head_img extends Thread {
		@Override
		public void run() {
			// A content Uri is resolved to a file path through the MediaStore DATA column. When
			// the query returns no cursor, as can happen for the camera's file Uri, the Uri path
			// is used directly.
			String[] projection = { MediaStore.Images.Media.DATA };
			if (fileUri != null) {
				Cursor cur = managedQuery(fileUri, projection, null,null, null);
				if (cur != null) {
					int columnIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cur.moveToFirst();
					filePath = cur.getString(columnIndex);
				} else {
					filePath = fileUri.getPath();
				}
				log(filePath);
				// 设置图片
				BitmapFactory.Options imageOptions = new BitmapFactory.Options();
				// The first pass only reads the image size. A width or height of 0 means the file
				// could not be decoded, and bmp is left unchanged.
				imageOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, imageOptions);
			    // 尺寸为0说明图片无法解码
			    if(imageOptions.outWidth != 0 && imageOptions.outHeight != 0){
				    int headWidth = 200;
					int headHeight = 200;
				    int maxNumOfPixels = headWidth * headHeight;
				    // Sampling is sized so the decoded bitmap has about 200 × 200 = 40000 pixels
				    // or fewer, keeping the avatar preview small in memory.
				    int inSample = FileUtil.computeSampleSize(imageOptions, -1, maxNumOfPixels);
				    imageOptions.inSampleSize = inSample;
				    imageOptions.outWidth = headWidth;
				    imageOptions.outHeight = headHeight;
				    imageOptions.inJustDecodeBounds = false;
					bmp = BitmapFactory.decodeFile(filePath,imageOptions);
			    }
			}
			// Sent even when nothing was decoded, because the handler checks bmp for null.
			handler.sendEmptyMessage(2);
		}
	}
}
