/*
 * Creates a photo album, or edits one when the intent's folder_id is above 0, by sending the name
 * and description with exec:3. The name must not be empty after trimming. databand shows a saved
 * toast and returns the trimmed name to the caller as channels_cur.
 */
package com.zalverex.ui;

import android.view.View;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;

import java.util.Timer;
import java.util.TimerTask;

public class UserPhotoFolderPostActivity extends BaseActivity {
        /**
         * 0 marks a new album and is also what gets sent as folder_id in that case.
         */
        private int fid=0;
        @Override
        public void create() {
                layout(R.layout.user_photo_folder_post);
                set_text(R.id.title, "创建新相册");
                set_text(R.id.action_title, "创建");
                fid=intent.num("folder_id",0);
                // This is the same cache key that UserPhotoFoldersActivity loads for the signed-in
                // user's album list.
                cache_name="user_photo_folders_" + MyApp.user.str("love_id");
                onclick(R.id.action, new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        String name=get_text(R.id.et_name).trim();
                        if(name.length()==0){
                            MyApp.toast("请输入相册名称!",0);
                        }else{
                            MyApp.dialog(context,"正在提交中...",false);
							submit_server_data("/m/submit_photo.aspx", Json.parse("folder_id:"+fid,"folder_name:"+name,"folder_body:"+get_text(R.id.et_desc),"exec:3"),true,"");
                        }
                    }
                });
                // Edit mode changes the titles and fills both fields from the intent's title and
                // desc.
                if(fid>0){
                    set_text(R.id.title, "修改相册");
                    set_text(R.id.action_title, "修改");
                    set_text(R.id.et_name,intent.str("title"));
                    set_text(R.id.et_desc,intent.str("desc"));
                }
                set_focus(R.id.et_name);
        }
        
        public void onstart(){
            // The keyboard is shown after a one-second delay, on the Timer's own thread, which
            // then ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                @Override
                public void run(){
                    show_key();
                    timer.cancel();
                }
            }, 1000);
        }
        
        public boolean onback(){
            // RESULT_OK is returned even on back; the album list refetches for any result on
            // request code 2.
            setResult(-1, null);
            finish();
            return true;
        }
        public void databand(Json json){
            MyApp.toast("保存成功!", 0);
            start_activity_set_result(true, Json.parse("channels_cur:" + get_text(R.id.et_name).trim()));
        }
}
