/*
 * Edits either the personal account or the shared nest (小窝), picked by the set_type intent extra:
 * "2" means nest, any other value personal. create fills the avatar, name and declaration from
 * MyApp.love or MyApp.user and binds Save, which validates the fields and calls submit_setting to
 * post them on a SubmitSetting thread. Tapping the avatar opens the image picker; onactivityresult
 * prepares the chosen file and uploads it on a Pthread. Both workers report through mHandler: what
 * 0 for a saved form, 1 for an error with the server's message, 100 for an uploaded avatar URL;
 * mHandler closes the progress dialog, updates the cached user or nest record and the views.
 */
package com.zalverex.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.NetImageView;
import com.zalverex.common.Pthread;

import java.io.File;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/*
 * 个人及小窝设置
 * 0,1：编辑个人设置
 * 2：编辑小窝设置
*/
public class SettingUserInfoActivity extends BaseActivity {

	public static final int PHOTO_SELECT = 0;
	public static final int PHOTO_CAPTURE = 1;
	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Path of the picked image, replaced by the path FileUtil.WriteFileEx returns before upload.
	 */
	public String headFile;
	/**
	 * URL from the last avatar upload; a successful personal save writes it to head when it is
	 * non-empty.
	 */
	public String headUrl = "";
	private NetImageView header;
	private TextView tv_show_name; //显示的第一个文本框
	private EditText edtName;
	private EditText edtPassword;
	private EditText edtDesc;
	/**
	 * Default "1" is replaced in create by the intent extra; "2" selects the nest.
	 */
	public  String setting_type = "1";
	
	@Override
	public void create() {
		layout(R.layout.setting_user_info);
		
		set_text(R.id.action_title, "保存");
		
		if ( !is_login() ) return;
		
		setting_type = intent.str("set_type");
		
		log("web",  setting_type);
		
		
		onclick(R.id.action, new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Checks run in order: empty name, empty declaration, name length, declaration
				// length, then the password.
				if (edtName.getText().toString().trim().length() == 0){
					MyApp.toast("请输入您的"+tv_show_name.getText(), 0);
				}
				else if (edtDesc.getText().toString().trim().length() == 0){
					MyApp.toast("请输入爱情宣言!", 0);
				}else{
					int name_max_len;
					// Nest names may have up to 50 characters, personal nicknames 10, counted
					// after trimming.
					if( setting_type.equals("2") ){
						name_max_len = 50;
					}
					else{
						name_max_len = 10;
					}
					
					if( edtName.getText().toString().trim().length() > name_max_len ){						
						MyApp.toast("您的"+tv_show_name.getText()+"不能超过" +name_max_len +"个字符哦！", 0);
					}
					else if( edtDesc.getText().toString().trim().length() > 200 ){
						MyApp.toast("爱情宣言不能超过200个字符哦!", 0);
					}										
					else if (setting_type.equals("1") && edtPassword.getText().length() > 0) {
						if (edtPassword.getText().length() < 3 || edtPassword.getText().length() > 20) {
							MyApp.toast("密码长度必须为3-20位!", 0);
						} else {
							// On confirm the dialog calls submit_setting by name.
							dialog_yes_or_no("您设置了新密码，确定要进行修改吗？", "确定", "取消", context, "submit_setting");
						}
					}
					else{
						submit_setting();	
					}
								
				}
			}
		});
		
		// The Save listener above reads the fields assigned below only on click, after create has
		// finished.
		header = (NetImageView) findViewById(R.id.userPhoto);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, PHOTO_SELECT);
			}

		});
		tv_show_name = (TextView)findViewById(R.id.tv_show_name);
		edtName = (EditText) findViewById(R.id.et_nickName);
		edtPassword = (EditText) findViewById(R.id.et_password);
		edtDesc = (EditText) findViewById(R.id.et_desc);
		
	
		
		String head;
		String name;
		String desc;
		if( setting_type.equals("2") ){
			TextView tvPassword =  (TextView) findViewById(R.id.tv_password);
			tvPassword.setVisibility(View.GONE);
			
			// For the nest the password row is hidden; SubmitSetting still sends whatever text the
			// field holds.
			edtPassword = (EditText) findViewById(R.id.et_password);
			edtPassword.setVisibility(View.GONE);
			
			head = MyApp.love.str("h");
			name = MyApp.love.str("n");
			desc = MyApp.love.str("d");
			
			tv_show_name.setText("小窝名称");
			set_text(R.id.title, "小窝设置");
			
		}else{			
			head = MyApp.user.str("head");
			name = MyApp.user.str("nickname");
			desc = MyApp.user.str("d_o_love");
			
			tv_show_name.setText("个性昵称");
			set_text(R.id.title, "个人帐号设置");  //大标题名称（根据情况改变）
		}
		
		// The avatar is loaded only when a stored URL exists.
		if (head.length() > 0) {
			header.setImageUrl(head);
			header.init();
		}
		edtName.setText(name);
		edtDesc.setText(desc);
	}
	
	public void submit_setting(){
		// Not cancelable; mHandler dismisses it first when a result arrives.
		MyApp.dialog(context, "正在提交中...", false);
		new SubmitSetting().start();
	}

	private class SubmitSetting extends Thread {
		@Override
		public void run() {			
			String params[] = {
					"nickname:"  + edtName.getText().toString().trim(), 
					"new_password:"		+  edtPassword.getText().toString().trim(),
					"d_o_love:"		+  edtDesc.getText().toString().trim(),
					"t:"  +setting_type
					};
			
			String result = MyApp.http("/m/settings.aspx", params);
			
			Json json = get_data(result);
			
			// When i is -9 no message is sent, so mHandler does not run for that result.
			if(json.num("i")!=-9) {
				
				Message msg = new Message();
				
				Bundle bundle = new Bundle();
				
				// i of 0 is success; any other value carries the server's text s as the error
				// message.
				if( json.num("i")==0){
					msg.what = 0;
				}else{
					msg.what = 1;
					bundle.putString("errorMessage", json.str("s"));
				}
				 
				msg.setData(bundle);
				
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onactivityresult(int requestCode, Intent data) {
		switch (requestCode) {
		case PHOTO_SELECT:
			Uri uri = data.getData();
			if (uri != null) {
				String[] projection = { MediaStore.Images.Media.DATA };
				// Queries the DATA column of the picked image to get its file path.
				Cursor cur = managedQuery(uri, projection, null, null, null);
				if (cur != null) {
					int column_index = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cur.moveToFirst();
					headFile = cur.getString(column_index);
					
					MyApp.dialog(context, "正在上传中...", false);
					new Pthread() {
						@Override
						public void run() {
							
							// Passes the picked file with 400, 400 and 0 to FileUtil.WriteFileEx
							// and uploads the file at the returned path.
							headFile = FileUtil.WriteFileEx(context, headFile,400,400,0);

							File file_pic = new File(headFile);
							MultipartEntity postEty = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
							// Uploaded as part "logo" typed image/jpg; t tells the server whether
							// it is the user's or the nest's picture.
							postEty.addPart("logo", new FileBody(file_pic, "image/jpg"));

							String result = MyApp.PostFile( "/m/head_pic.aspx?t=" + setting_type, postEty);
							
							Json json = get_data(result);
							if(json.num("i")!=-9) {
								// What 100 carries the new URL under "data".
								Message msg = mHandler.obtainMessage();						
								Bundle bundle = new Bundle();
								if(json.num("i")==0){
									bundle.putString("data", json.str("s"));
									msg.what = 100;
								}else{
									bundle.putString("errorMessage", json.str("s"));
									msg.what = 1;
								}					
								msg.setData(bundle);
								mHandler.sendMessage(msg);
							}
						}
					};
				}
			}
			break;

		

		default:
			break;
		}
	}

	/**
	 * Built during activity construction with the no-argument constructor, so messages from both
	 * worker threads are handled on the thread that built the activity, where views can be
	 * changed.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			MyApp.dialog_dismiss();
			switch (msg.what) {
			case 0:
				MyApp.toast("修改成功!", 0);	
				
				if( setting_type.equals("2")){
					MyApp.love.set("n", edtName.getText().toString().trim());
					MyApp.love.set("d", edtDesc.getText().toString().trim());
					MyApp.love.save("love");
					
				}else{
					// headUrl is only set by an earlier avatar upload in this screen.
					if (headUrl.length() > 0) MyApp.user.set("head",headUrl);
				
					MyApp.user.set("nickname", edtName.getText().toString().trim());
					MyApp.user.set("d_o_love", edtDesc.getText().toString().trim());
					
					MyApp.user.save("user");
				}
				
				// After a successful save it opens Qlv77Activity, returns RESULT_OK to the caller
				// and closes this screen.
				start_activity(Qlv77Activity.class);
				
				setResult(RESULT_OK, null);		
				finish();
				break;
			case 1:				
				String errorMsg = msg.getData().getString("errorMessage");
				MyApp.toast(errorMsg, 0);
				break;
			// The uploaded avatar is stored in the cached record at once, without waiting for
			// Save.
			case 100:
				headUrl = msg.getData().getString("data");
				
				if( setting_type.equals("2")){
					MyApp.love.set("h", headUrl);
					MyApp.love.save("love");
				}else{
					MyApp.user.set("head", headUrl);
					MyApp.user.save("user");
				}
				
				header.setImageUrl(headUrl);
				header.init();
				// The new photo shows at once, so the caller refreshes even without 保存.
				setResult(RESULT_OK, null);
				break;
			}
		}
	};
	
}
