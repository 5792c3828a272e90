/*
 * An Android screen that lets the user pick up to ten local photos, choose a target album fetched
 * from the server, rotate photos, and upload them behind a progress dialog. The album list comes
 * back through databand, which posts a message to updateImageHander so that the chooser is filled
 * on the UI thread. The selection and the chosen album are kept as a draft in MyApp under
 * "user_photo_post", as JSON holding folder_id and a comma-joined photo_list. create restores that
 * draft, and it is cleared once upload progress starts, when the user abandons the screen, or when
 * the list becomes empty. The upload runs in a Pthread with DataProgress callbacks, and its
 * results reach the same Handler as message codes.
 */
package com.zalverex.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.DataProgress;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.StringArray;

//上传照片
public class UserPhotoPostActivity extends BaseActivity {

    /**
     * Codes read by updateImageHander; databand and the upload callbacks send these instead of
     * touching views directly.
     */
    private static final int MESSAGE_SUCCESS = 0;
    private static final int MESSAGE_SHOW_ERROR = 1;
    private static final int MESSAGE_UPDATE_LIST = 3;
    private static final int MESSAGE_NOT_LOGIN = 4;

    /**
     * channels and channels_id are parallel arrays rebuilt by databand, so index i gives an
     * album's title and id.
     */
    private String[] channels = new String[]{};
    private int[] channels_id = new int[]{};
    /**
     * Holds the chosen album id, not an index; 0 means nothing is chosen, and the upload button
     * refuses to run in that state.
     */
    private int channels_sel = 0;
    private View channels_list;
    private TextView channels_cur;

    /**
     * Selected local paths, capped at max_file_count by onlocalfiles; they are also saved to
     * instance state and joined into the draft.
     */
    public StringArray files = new StringArray();
    /**
     * Comes from the intent or the draft, and is used to preselect the matching album once the
     * album list arrives.
     */
    private int folder_id = 0;

    /**
     * The draft JSON; save_post_cache writes its text to MyApp and create reads it back.
     */
    private String post_cache = "";
    private Json json_post_cache = new Json();
    /**
     * dialog, bar and txt belong to the progress dialog built in photo_post; the handler dismisses
     * dialog and sets it to null on every message.
     */
    private Dialog dialog;
    private ProgressBar bar;
    private TextView txt;

    // opens the viewer with the clicked file first, followed by all selected files
    private View.OnClickListener file_item_clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One slot longer than files, with the clicked path at the head: files [a,b] and a tap
            // on b give [b,a,b].
            String[] input_files = new String[files.size() + 1];
            input_files[0] = (String) v.getTag();
            for (int i = 0; i < files.size(); i++) {
                input_files[i + 1] = files.get(i);
            }
            start_activity_viewer(input_files);
        }
    };

    @Override
    public void create() {
        layout(R.layout.user_photo_post);
        set_text(R.id.title, "留住记忆");
        set_text(R.id.action_title, "上传");
        onclick(R.id.action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no album is chosen, the message differs depending on whether any albums
                // exist at all.
                if (channels_sel == 0) {
                    MyApp.toast(channels == null || channels.length == 0
                            ? "请先创建相册" : "请选择目标相册");
                    return;
                }
                if (files.size() == 0) {
                    MyApp.toast("请先选择您要上传的相片");
                    return;
                }
                photo_post();
            }
        });

        // Defaults to 0; a draft whose folder_id is above 0 overrides it below.
        folder_id = intent.num("folder_id", 0);

        // Set before the draft is restored, so onlocalfiles already applies the cap of 10 to
        // restored paths.
        max_file_count = 10;
        form_photo_panel();
        hide(R.id.tv_hide_photo_form_panel);

        channels_list = findViewById(R.id.channels_list);
        channels_cur = (TextView) channels_list.findViewById(R.id.channels_cur);
        channels_list.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no albums, a tap opens the folder-creation screen with request code 2;
                // onactivityresult refetches albums on that code.
                if (channels == null || channels.length == 0) {
                    start_activity_for_result(UserPhotoFolderPostActivity.class, 2, new Json());
                } else {
                    // The string menu_action names the method below that receives the picked
                    // index.
                    dialog_chooser("所属相册", UserPhotoPostActivity.this.context, "menu_action", channels);
                }
            }
        });

        onclick_for_result(R.id.btn_create_folder, UserPhotoFolderPostActivity.class, 2, null);

        post_cache = MyApp.get("user_photo_post");
        log("post_cache:" + post_cache);
        // photo_list holds comma-joined paths; onlocalfiles re-adds them under the cap, and
        // refresh_files then rewrites the draft.
        if (!Base.isEmpty(post_cache)) {
            json_post_cache.copy(Json.parse(post_cache));
            if (json_post_cache.num("folder_id") > 0) {
                folder_id = json_post_cache.num("folder_id");
            }
            if (!Base.isEmpty(json_post_cache.str("photo_list"))) {
                onlocalfiles(json_post_cache.str("photo_list").split(","));
            }
        }

        // Loads the cached album list, keyed per love_id; onstart shows a loading dialog only when
        // that cache is empty and always fetches fresh data.
        this.load_cache_data("albums_" + MyApp.user.str("love_id"));
    }

    @Override
    public void onstart() {
        if (Base.isEmpty(cache_data)) {
            MyApp.dialog(context, "正在加载中...");
        }
        get_server_data("/m/get_albums.aspx?love_id=" + MyApp.user.str("love_id"));
        onstart_no_call = true;
    }

    /**
     * The "save draft" choice from onback's dialog: it stores the current draft and closes the
     * screen.
     */
    public void save_post_cache() {
        save_post_cache(json_post_cache);
        finish();
    }

    private void save_post_cache(Json json) {
        // A null argument resets both fields and stores an empty string, so the next create
        // restores nothing; any non-null argument stores json_post_cache's current text.
        if (json == null) {
            json_post_cache.set("folder_id", 0L);
            json_post_cache.set("photo_list", "");
            MyApp.set("user_photo_post", "");
        } else {
            MyApp.set("user_photo_post", json_post_cache.toString());
        }
    }

    public void menu_action(int item) {
        // item is an index into the chooser list; each array is checked before use. The album id
        // is stored as a string, and create reads it back with num.
        if (channels.length > item) {
            channels_cur.setText(channels[item]);
        }
        if (channels_id.length > item) {
            channels_sel = channels_id[item];
            json_post_cache.set("folder_id", "" + channels_sel);
            save_post_cache(json_post_cache);
        }
    }

    public void upload_file_list() {
        // Passes the current selection and the cap to the local file picker.
        start_activity_select_local_files(true, files, max_file_count);
    }

    public void onlocalfiles(String... selected_files) {
        log("" + selected_files.length);
        for (int i = 0; i < selected_files.length; i++) {
            // Paths are added in order until the cap is hit, then one toast is shown and the rest
            // are dropped: with 8 held and 5 chosen, only the first 2 are kept. Duplicates are not
            // filtered here.
            if (files.size() >= max_file_count) {
                MyApp.toast("文件个数超过限制！");
                break;
            }
            files.put(selected_files[i]);
        }
        refresh_files();
    }

    public void refresh_files() {
        // Rebuilds the whole attachment list from files on every call, and rewrites or clears the
        // draft to match.
        current_file_count = files.size();
        set_file_count();
        ViewGroup attachements = (ViewGroup) find(R.id.attachements);
        attachements.removeAllViews();

        log("files:" + files);
        if (files.size() > 0) {
            String photo_post = "";
            for (int i = 0; i < files.size(); ++i) {
                final String file = files.get(i);

                View view = MyApp.inflate(R.layout.upload_photo_item);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The tag carries the path that file_item_clicked puts first.
                view.setTag(file);
                view.setOnClickListener(file_item_clicked);

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(FileUtil.file_name(file));

                TextView desc = (TextView) view.findViewById(R.id.desc);
                desc.setText(FileUtil.file_size(file));

                Bitmap thumbnail = FileUtil.image_bitmap_thumbnail(file);

                // Rotate buttons appear only when a thumbnail decodes, so files that fail to
                // decode get no rotate controls.
                if (thumbnail != null) {
                    ImageView image = (ImageView) view.findViewById(R.id.thumbnail);
                    image.setImageBitmap(thumbnail);

                    //旋转按钮，顺时针、逆时针
                    ImageView rotate_1 = (ImageView) view.findViewById(R.id.rotate_1);
                    rotate_1.setVisibility(View.VISIBLE);
                    rotate_1.setOnClickListener(new PclickListener(image, file) {
                        @Override
                        public void onclick() {
                            // Hands the image view, the path and +90 to rotate_image through a
                            // waiting dialog; the second button passes -90.
                            dialog_waiting(context, "rotate_image", "正在执行中..", params[0], (String) params[1], 90);
                        }
                    });
                    ImageView rotate_2 = (ImageView) view.findViewById(R.id.rotate_2);
                    rotate_2.setVisibility(View.VISIBLE);
                    rotate_2.setOnClickListener(new PclickListener(image, file) {
                        @Override
                        public void onclick() {
                            dialog_waiting(context, "rotate_image", "正在执行中..", params[0], (String) params[1], -90);
                        }
                    });
                }
                ImageView img_del = (ImageView) view.findViewById(R.id.delete);
                img_del.setOnClickListener(new PclickListener(file) {
                    @Override
                    public void onclick() {
                        final String file = (String) params[0];
                        // Confirmation calls delete_file with this path.
                        dialog_yes_or_no("确定要删除此文件吗？", "删除", "取消", context, "delete_file", file);
                    }
                });

                // Every item after the first gets a top-line background as a separator.
                if (i > 0) view.setBackgroundResource(R.drawable.app_top_line);
                attachements.addView(view);

                photo_post += "," + file;
            }
            // Strips the leading comma: [a,b] builds ",a,b" and stores "a,b".
            json_post_cache.set("photo_list", photo_post.substring(1));
            save_post_cache(json_post_cache);
        }else {
            save_post_cache(null);
        }
    }

    /**
     * Removing the last path makes refresh_files clear the draft.
     */
    public void delete_file(String file) {
        files.erase(file);
        refresh_files();
    }

    public void rotate_image(ImageView image, String file, int angle) {
        // Decodes the image within 2000x2000 bounds, rotates it, and overwrites the original file;
        // the thumbnail is then reloaded from that file and set through MyApp.invoke.
        Bitmap bmp = FileUtil.image_bitmap(file, 2000, 2000);
        FileUtil.image_save(FileUtil.image_rotate(bmp, angle), file);
        MyApp.invoke(new Prunnable(image, file) {
            @Override
            public void run() {
                Bitmap thumbnail = FileUtil.image_bitmap_thumbnail((String) params[1]);
                if (thumbnail != null) {
                    ((ImageView) params[0]).setImageBitmap(thumbnail);
                }
            }
        });
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same to_str(true) form that photo_post sends to the server.
        outState.putString("files", files.to_str(true));
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("files")) {
            // Replaces the list and rebuilds the views, which also rewrites the draft.
            files = StringArray.from_str(savedInstanceState.getString("files"));
            refresh_files();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onactivityresult(int requestCode, Intent data) {
        // Code 2 is the album-creation screen; only a non-null result triggers a refetch.
        if (requestCode == 2 && data != null) {
            get_server_data("/m/get_albums.aspx?love_id=" + MyApp.user.str("love_id"));
        }
    }

    public void databand(Json json) {
        // Expects "d" to be an array of objects with id and title; both arrays get the same length
        // so their indices stay aligned.
        Json[] jsonary = json.jarr("d");

        this.channels = new String[jsonary.length];
        this.channels_id = new int[jsonary.length];
        for (int i = 0; i < jsonary.length; ++i) {
            this.channels_id[i] = jsonary[i].num("id");
            this.channels[i] = jsonary[i].str("title");
        }
        updateImageHander.sendEmptyMessage(MESSAGE_UPDATE_LIST);
    }

    private Handler updateImageHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message first closes the loading dialog and any progress dialog.
            MyApp.dialog_dismiss();
            if (dialog != null) {
                if (dialog.isShowing()) dialog.dismiss();
                dialog = null;
            }

            log("hand", "" + msg.what + ":r");

            if (msg.what == MESSAGE_UPDATE_LIST) {
                if (channels.length > 0) {
                    // folder_id 7 with ids [3,7] selects the second title. If no id matches,
                    // channels_sel keeps its earlier value; without a folder_id the first album is
                    // the default.
                    if (folder_id > 0) {
                        for (int i = 0; i < channels_id.length; i++) {
                            if (folder_id == channels_id[i]) {
                                channels_cur.setText(channels[i]);
                                channels_sel = channels_id[i];
                                break;
                            }
                        }
                    } else {
                        channels_cur.setText(channels[0]);
                        channels_sel = channels_id[0];
                    }
                }
            } else if (msg.what == MESSAGE_SHOW_ERROR) {
                String s = msg.getData().getString("data");
                dialog_alert("错误提示", err(s));
            } else if (msg.what == MESSAGE_NOT_LOGIN) {
                dialog_yes_or_no("您还没有登录，请先登录吧", "确定", "取消", context, "login");
            } else if (msg.what == MESSAGE_SUCCESS) {
                // On success, increments the "pc" counter in MyApp.love and persists it, then
                // opens Qlv77Activity on tab 1 and closes this screen.
                MyApp.love.set("pc", MyApp.love.num("pc", 0) + 1);
                MyApp.love.save("love");

                MyApp.toast("发布成功！", Toast.LENGTH_SHORT);
                start_activity(Qlv77Activity.class, Json.parse("tab_name:1"));
                finish();
            }
        }
    };

    public void photo_post() {
        dialog = new Dialog(context);
        dialog.setContentView(R.drawable.upload_progress);
        dialog.setTitle("正在上传中..");
        // Touch-cancel is off; the key listener below decides when the dialog may close.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The count starts at 3 and only this listener changes it. While it is above 0,
                // key events only show how many remain; after that they dismiss the dialog.
                if (dialog_cancel_count > 0) {
                    MyApp.toast("正在上传中，为防止误操作，取消需再按" + dialog_cancel_count + "次返回");
                } else {
                    dialog.dismiss();
                }
                dialog_cancel_count--;
                return false;
            }
        });
        dialog.show();
        bar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        txt = (TextView) dialog.findViewById(R.id.progress_text);

        new Pthread() {
            public void run() {
                DataProgress data_progress = new DataProgress() {
                    public void oncomplete(String local_file) {
                        Json json = UserPhotoPostActivity.this.get_data(local_file);

                        int ret = json.num("i");
                        // A result of -9 sends no message, so the handler is not called.
                        if (ret == -9) {
                            return;
                        }

                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        // -100 means not logged in, 0 means success; any other code shows the
                        // server's "s" text or the fallback text.
                        if (ret == -100) {
                            msg.what = MESSAGE_NOT_LOGIN;
                        } else if (ret == 0) {
                            bundle.putString("data", json.str("d"));
                            msg.what = MESSAGE_SUCCESS;
                        } else {
                            bundle.putString("data", Base.isEmpty(json.str("s")) ? "上传文件时出现错误，请删除些文件再试" : json.str("s"));
                            msg.what = MESSAGE_SHOW_ERROR;
                        }
                        msg.setData(bundle);
                        updateImageHander.sendMessage(msg);
                    }

                    public void onuploading(final int percentage) {
                        MyApp.invoke(new Prunnable(percentage) {
                            public void run() {
                                final int percentage = (Integer) params[0];
                                bar.setProgress(percentage);
                                txt.setText(percentage + " %");
                                // At 100% the file transfer is done but the server is still
                                // working; the final result arrives through oncomplete.
                                if (percentage >= 100) {
                                    txt.setText("上传完成");
                                    dialog.setTitle("服务器正在处理中...");
                                }

                                // The draft is cleared on each progress update, so an upload that
                                // has started leaves no draft behind.
                                save_post_cache(null);
                            }
                        });
                    }

                    public void onerror(String msg_text) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        // An empty msg_text leaves no "data" in the bundle, so the handler passes
                        // null to err.
                        if (!Base.isEmpty(msg_text)) {
                            bundle.putString("data", msg_text);
                        }
                        msg.what = MESSAGE_SHOW_ERROR;
                        msg.setData(bundle);
                        updateImageHander.sendMessage(msg);
                    }
                };
                // pfid carries the chosen album id; files is sent in the to_str(true) form.
                Json json = Json.parse("pfid:" + channels_sel, "exec:1");
                if (files.size() > 0) {
                    json.set("files", files.to_str(true));
                }

                data_progress.upload("/m/submit_photo.aspx", json);
            }
        };
    }

    //返回
    public boolean onback() {
        // With photos selected, a three-way dialog offers save_post_cache (keep the draft) or
        // back_finish (discard it) and returns false; otherwise the draft is cleared and the
        // screen closes.
        if (files.size() > 0) {
            this.dialog_three("已选择了相片，请选择您接下来的操作！", "保存草稿", "放弃上传", "取消操作", context, "save_post_cache", "back_finish");
            return false;
        } else {
            save_post_cache(null);
            finish();
            return true;
        }
    }

    //完成返回
    public void back_finish() {
        save_post_cache(null);
        finish();
    }

    /**
     * Although declared last, this instance field is set before any method runs, and one count
     * serves every upload on this screen.
     */
    private int dialog_cancel_count = 3;
}
