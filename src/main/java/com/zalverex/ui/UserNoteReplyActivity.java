/*
 * Lets the user write the reply to one note, with the form filled from the intent sent by the
 * notes list. submit_reply_note posts the text on a Pthread and handles the parsed response on the
 * UI handler.
 */
package com.zalverex.ui;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;

public class UserNoteReplyActivity extends BaseActivity {
        @Override
        public void create() {
                layout(R.layout.user_note_reply);
                set_text(R.id.title, "留言回复");
                set_text(R.id.action_title, "回复");
                onclick(R.id.action, "submit_reply_note");
				set_text(R.id.tv_note_body,intent.str("note_body"));
				// The current reply fills the edit field, so editing starts from it.
				set_text(R.id.et_desc,intent.str("note_reply"));
				set_text(R.id.tv_user_name,intent.str("reply_user_name"));

        }

        public void submit_reply_note() {
                MyApp.dialog(this, "正在提交中...", false);
                new Pthread() {

                        @Override
                        public void run() {
                                // exec:1 is sent with the note id and the edited text; the
                                // response is parsed on the worker thread, and only the Json goes
                                // to the UI thread.
                                String content = MyApp.http("/m/submit_note.aspx", Json.parse("id:" + intent.str("id"),  "post_body:" + get_text(R.id.et_desc),"exec:1"));
                                final Json json =get_data(content);
                                MyApp.ui_handler.post(new Prunnable(json){

												@Override
												public void run() {
													MyApp.dialog_dismiss();
													Json json=(Json)params[0];
													if(json.num("i")==-9)return;
													if(json.num("i")==0){
														MyApp.toast("回复成功!",0);
														// -1 is Activity.RESULT_OK. An i of -9 ends handling
														// silently, and any other non-zero i shows an alert.
														setResult(-1,null);
														start_activity(Qlv77Activity.class, true, Json.parse("tab_name:2"));
													}else{
														dialog_alert("错误提示",err(json.str("s")));
													}
												}
                                    
                                });

                        }
                };

        }

}
