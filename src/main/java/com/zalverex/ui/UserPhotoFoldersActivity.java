/*
 * Lists the signed-in user's photo albums: a cached list is bound first, then the server's album
 * array through databand. The plus button and the edit menu item both open
 * UserPhotoFolderPostActivity with request code 2, and onactivityresult refetches the list for
 * that code. A delete goes from the long-press menu through a yes/no dialog to del_folder, which
 * posts the request on a Pthread. On success it lowers the saved photo count and refetches.
 */
package com.zalverex.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.Json;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;

public class UserPhotoFoldersActivity extends BaseActivity {
        
        @Override
        public void create() {
                // Nothing is set up when the user isn't logged in.
                if(!is_login())return;
                layout(R.layout.app_list_and_header);
                set_text(R.id.title, "相册管理");
                set_image(R.id.action_image,R.drawable.app_plus);
                onclick_for_result(R.id.action, UserPhotoFolderPostActivity.class, 2, null);
                adaptor=new ListAdapter(list_view(R.id.lv_data)){
                        public void update_view(BaseViewHolder holder){
                        
                                holder.set_text(R.id.tv_title, holder.str("title"));
                                
                                holder.set_text(R.id.tv_day_num, holder.str("pic_count"));
                                holder.set_text(R.id.tv_unit, "张");
                                
                                
                                // The row uses the memorial-day item layout, so its date and clock
                                // views are hidden and the day-count field shows the photo count
                                // with a unit label.
                                holder.hide(R.id.tv_date);
                                holder.hide(R.id.img_clock);
                                if(!Base.isEmpty(holder.str("desc"))){
                                    holder.show(R.id.tv_desc);
                                    holder.set_text(R.id.tv_desc, holder.str("desc"));
                                }else{
                                    holder.hide(R.id.tv_desc);
                                }
                        }
                        public void onclick(BaseViewHolder holder){
                            // A tap opens a notice screen with the album's id, title, creation
                            // date and photo count, and a button to open the album.
                            start_activity(NotifyActivity.class, true, Json.parse("notification_id:0","t:1", "btn_open_txt:打开相册", "folder_id:" + holder.num("id"),"folder_name:" + holder.str("title"), "body:该相册创建于"+holder.str("date")+"，相册内共有 "+holder.str("pic_count")+" 张相片（如果需要对该相册进行管理，长按相册会弹出管理项）。"));
                        }
                        
						public String[] context_menus(BaseViewHolder holder){
							String[] menu_items= new String[]{"打开相册","修改相册","删除相册"};
							return menu_items;
						}
						// Menu indexes follow context_menus: 0 opens, 1 edits, 2 asks before
						// deleting.
						public void context_menu_click(BaseViewHolder holder,int menu_item){
							if(menu_item==0){
								start_activity(UserPhotoListActivity.class, Json.parse("folder_id:" + holder.num("id"),"folder_name:" + holder.str("title")));
							}else if(menu_item==1){
								// The keys folder_id, title and desc are the ones
								// UserPhotoFolderPostActivity reads for edit mode.
								start_activity_for_result(UserPhotoFolderPostActivity.class, 2, "folder_id:" + holder.num("id"),"title:" + holder.str("title"), "desc:" + holder.str("desc"));
							}else if(menu_item==2){
								// The confirm dialog names del_folder and passes the album id and
								// photo count, in the order del_folder takes them.
								dialog_yes_or_no("删除后会清掉该相册下的所有相片，确定要删除吗？？", "确定", "取消", context, "del_folder", holder.num("id"), holder.num("pic_count"));
							}
						}
                };
				// The divider line is removed while a 5-pixel gap is kept between rows.
				adaptor.list.setDivider(null);
				adaptor.list.setDividerHeight(5);
                load_cache_data("user_photo_folders_" + MyApp.user.str("love_id"));
        }

        public void onstart(){
                // The loading dialog appears only when there is no cached list, so cached rows
                // stay usable during the fetch.
                if(Base.isEmpty(cache_data)){
                    MyApp.dialog(context, "正在加载中...");
                }
                get_server_data("/m/get_album_photos.aspx?love_id=" + MyApp.user.str("love_id"));
                onstart_no_call=true;
        }
        
        public void del_folder(int id,int photo_count){
            MyApp.dialog(context,"正在执行中..",false);
            new Pthread(id,photo_count){
                
                public void run(){
                    // exec=6 with pfid set to the album id requests the delete; the photo count
                    // travels to the UI handler with the response.
                    String content=MyApp.http("/m/submit_photo.aspx?exec=6&pfid=" + params[0]);

                    Json json_upload=get_data(content);
                    // An i of -9 returns here on the worker thread, before anything is posted to
                    // the UI handler.
                    if(json_upload.num("i")==-9)return;
                    MyApp.ui_handler.post(new Prunnable(json_upload,(Integer)params[1]){

                            @Override
                            public void run() {
                                MyApp.dialog_dismiss();
								Json json_upload=(Json)params[0];
                                if (json_upload.num("i")==0) {
									int photo_count=(Integer)params[1];
                                    // The saved photo count pc drops by the album's count, clamped
                                    // at 0: 12 with 5 deleted gives 7, and 5 or 3 with 5 deleted
                                    // gives 0 through the else branch.
                                    if(MyApp.love.num("pc")>photo_count){
                                        MyApp.love.set("pc", MyApp.love.num("pc") - photo_count);
                                    }else{
                                        MyApp.love.set("pc",0L);
                                    }
                                    MyApp.love.save("love");
                                    MyApp.toast("删除成功", 0);
                                    MyApp.dialog(context, "重新加载中...");
                                    get_server_data("/m/get_album_photos.aspx?love_id=" + MyApp.user.str("love_id"));
                                }else{
                                    MyApp.toast(MyApp.err(json_upload.str("s")));
                                }

                            }
                            
                    });
                }
            };
            
        }
        
        /**
         * Both the add and the edit flow use request code 2, and the list is refetched without
         * looking at the returned data.
         */
        public void onactivityresult(int requestCode, Intent data){
                if(requestCode==2){
                        get_server_data("/m/get_album_photos.aspx?love_id=" + MyApp.user.str("love_id"));
                }
        }
        
        /**
         * Every bind clears the adapter and rebuilds the rows from the album array.
         */
        public void databand(Json json){
                adaptor.clear();
                show_list(true);
                Json[] json_albums=json.jarr("album");
                for(int i=0;i<json_albums.length;i++){
                    BaseViewHolder holder=new BaseViewHolder();
                    holder.layout=R.layout.memorial_day_list_item;
                    holder.copy(json_albums[i]);						
                    adaptor.add(holder);
                }
                // An empty array hides the list and adds a 40dp tip view without a background to
                // layout_list.
                if(json_albums.length==0){
                    hide(R.id.lv_data);
                    View no_data=MyApp.inflate(R.layout.app_list_text_tip);
                    View layout=no_data.findViewById(R.id.layout_list_no_data);
                    layout.setMinimumHeight(MyApp.dip2pix(40));
                    layout.setBackgroundDrawable(null);
                    ((LinearLayout)find(R.id.layout_list)).addView(no_data);
                }else{
                    adaptor.refresh();
                }
        }

}
