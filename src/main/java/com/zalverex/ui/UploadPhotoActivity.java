/*
 * Lists the device's JPEG images newest first, lets the user tick up to max_count of them, rotate
 * ticked ones, and returns the ticked paths to the caller. create sets up the header and adapter,
 * then a Pthread walks a MediaStore cursor, adds one row holder per usable file and hands the
 * refresh to MyApp.invoke. Binding a row reads selected_files to set its check box and rotate
 * buttons, and queues the row on thumb_thread, which decodes the thumbnail in the pool and passes
 * it to MyApp.invoke to set the image. selected_files is shared by binding, row taps, rotate_image
 * and onback, which packs it into the result Intent.
 */
package com.zalverex.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.FileUtil;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;
import com.zalverex.common.PoolThread;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;
import com.zalverex.common.StringArray;
import com.zalverex.widget.CheckBoxImage;

public class UploadPhotoActivity extends BaseActivity {

	/**
	 * Seeded from the "files" extra; a row tap adds or erases a path, and onback returns it as the
	 * "files" extra.
	 */
	public StringArray selected_files=new StringArray();
	/**
	 * Taken from the "max_count" extra; zero or below means no cap, since the tap check needs
	 * max_count>0.
	 */
	public int max_count=0;
	
	/**
	 * Static, so it outlives the activity; the load thread closes any earlier open cursor before
	 * querying again.
	 */
	public static Cursor cursor=null;
	
	@Override
	public void create() {
    layout(R.layout.app_list_and_header);
    
    hide(R.id.back_button);
    // Placeholder text until the load thread finishes and writes the selection count or a prompt.
    this.set_text(R.id.back_title, "正在获取...");
    onclick(R.id.back,"");
    this.set_text(R.id.title, intent.str("title").length()<=0?"选择照片":intent.str("title"));
    this.set_text(R.id.action_title,"完成");
    selected_files =StringArray.from_str(intent.str("files"));
    max_count=intent.num("max_count");

    // The action button ends the screen through onback, just as Back does.
    this.onclick(R.id.action, new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onback();
      }
    });

    adaptor=new ListAdapter(list_view(R.id.lv_data)) {
      public void update_view(final BaseViewHolder holder) {
        final String file_path=holder.str("file");
        
        holder.show(R.id.check_box);
        final CheckBoxImage check_box = (CheckBoxImage)holder.view().findViewById(R.id.check_box);
        
        // Each bind sets the check box and rotate buttons from selected_files, not from how the
        // view looked before.
        if(selected_files.has(file_path)){
        	holder.show(R.id.rotate_1);
        	holder.show(R.id.rotate_2);
        	check_box.check();
        }else{
        	holder.hide(R.id.rotate_1);
        	holder.hide(R.id.rotate_2);
        	check_box.uncheck();
        }
        
        holder.hide(R.id.delete);

        holder.onclick(R.id.thumbnail, new PclickListener(holder){
          public void onclick(){                  
            CheckBoxImage check_box = (CheckBoxImage)((BaseViewHolder)params[0]).view().findViewById(R.id.check_box);
            
            // A ticked row opens the viewer with the tapped file first, then every selected file:
            // with a and b selected, tapping a passes a, a, b.
            if(check_box.checked()){
            	String[] input_files=new String[selected_files.size()+1];
            	input_files[0]=((BaseViewHolder)params[0]).str("file");
            	for(int i=0;i<selected_files.size();i++){
            		input_files[i+1]=selected_files.get(i);
            	}
            	start_activity_viewer(input_files);
            }else{
            	start_activity_viewer(((BaseViewHolder)params[0]).str("file"),
            			((BaseViewHolder)params[0]).str("file"));
            }
          }
        });

        holder.set_text(R.id.title, FileUtil.file_name(file_path));
        holder.set_text(R.id.desc, FileUtil.file_metadata(file_path));
        // The thumbnail is loaded in thumb_thread, not during binding.
        thumb_thread.add(holder);
        
        // Hands dialog_waiting the name rotate_image, this holder and 90; rotate_2 below does the
        // same with -90.
        holder.onclick(R.id.rotate_1, new PclickListener(holder){
        	@Override
        	public void onclick(){
        		BaseViewHolder holder=((BaseViewHolder)params[0]);
        		
        		dialog_waiting(context,"rotate_image","正在执行中..",
        				holder,90);
        	}
        });
        
        holder.onclick(R.id.rotate_2, new PclickListener(holder){
        	@Override
        	public void onclick(){
        		BaseViewHolder holder=((BaseViewHolder)params[0]);
        		
        		dialog_waiting(context,"rotate_image","正在执行中..",
        				holder,-90);
        	}
        });
        
      }
      
      @Override
      public void onclick(BaseViewHolder holder){
    	  CheckBoxImage check_box = (CheckBoxImage)holder.view().findViewById(R.id.check_box);
    	  // Toggles first, then checks the cap: with max_count 3 and three files chosen, a fourth
    	  // tick is toggled back, a toast shows, and selected_files stays unchanged.
    	  check_box.toggle();
      	if(check_box.checked()){
      	  if(max_count>0&&selected_files.size()>=max_count){
      		check_box.toggle();
      		MyApp.toast("文件个数超过限制！");
      		return;
      	  }
      		
    	  selected_files.put(holder.str("file"));
    	  holder.show(R.id.rotate_1);
          holder.show(R.id.rotate_2);
      	}else{
    	  selected_files.erase(holder.str("file"));
    	  holder.hide(R.id.rotate_1);
          holder.hide(R.id.rotate_2);
      	}
      	UploadPhotoActivity.this.set_text(R.id.back_title, 
      			selected_files.size()>0?"已选中 "+selected_files.size()+" 个文件":"请选择文件");
      }
    };
    // Starts empty; the load thread fills it and refreshes once at the end.
    adaptor.clear();

    new Pthread(this,adaptor) {
      public void run() {
        Activity        ctx     =(Activity)        params[0];
        ListAdapter     adapter =(ListAdapter)     params[1];

        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] filePathColumn = { MediaStore.Images.Media.DATA };
        String selection=MediaStore.Images.Media.MIME_TYPE + "=?"; //筛选类型
        String[] selectionArg = new String[] {"image/jpeg"};
        
        if(cursor!=null&&!cursor.isClosed())
        	cursor.close();
        
        try{
            // JPEG rows only, ordered by datetaken descending.
            cursor = ctx.managedQuery(uri, filePathColumn,selection,selectionArg,"datetaken desc"); //排序方法
            
            if(cursor!=null&&!cursor.isClosed()){
                cursor.moveToFirst();
                // Every branch of the loop must call moveToNext, or the position never reaches the
                // count and the loop never ends.
                while(cursor.getPosition()!=cursor.getCount()){  
                	if(cursor.isClosed()) break;
                	String file_path = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                	
                	// Files under FileUtil.DATA_PATH and files of 10 bytes or less get no row.
                	if(file_path.startsWith(FileUtil.DATA_PATH)){
                		cursor.moveToNext();
                		continue;
                	}
                	
                	if(FileUtil.file_length(file_path)<=10){
                		cursor.moveToNext();
                		continue;
                	}

                	BaseViewHolder holder = new BaseViewHolder();
                	holder.layout = R.layout.upload_photo_item;
                	holder.set("file", file_path);

                	adapter.add(holder);

                	cursor.moveToNext();
                } 
            }
        }catch(Exception e){
        }
        

        // Runs once, after all rows are added; the header then shows how many files are already
        // chosen.
        MyApp.invoke(new Prunnable(adapter) {
          public void run() {
            ListAdapter adapter = (ListAdapter)params[0];
            adapter.refresh();
            UploadPhotoActivity.this.set_text(R.id.back_title, 
          			selected_files.size()>0?"已选中 "+selected_files.size()+" 个文件":"请选择文件");
          }
        });

        this.interrupt();
      }
    };
	}

	/**
	 * Built with 10; each job decodes the thumbnail in execute, before handing the Bitmap to
	 * MyApp.invoke for the row's image view.
	 */
	public PoolThread thumb_thread = new PoolThread(10) {
		public void execute(Object[] params) {
			BaseViewHolder holder = (BaseViewHolder)params[0];

			if (holder!=null) {
				MyApp.invoke(new Prunnable(holder, FileUtil.image_bitmap_thumbnail(holder.str("file"))) {
					public void run() {
						BaseViewHolder holder = (BaseViewHolder)this.params[0];
						Bitmap thumbnail = (Bitmap)this.params[1];

						holder.set_image(R.id.thumbnail, thumbnail);
					}
				});
			}
		}
	};

  public void rotate_image(BaseViewHolder holder,int rotate){
    // Decodes the photo bounded by 2000 by 2000, rotates it by the given degrees and saves it over
    // the same path, then rebinds the row so thumbnail and metadata are read again from the new
    // file.
    Bitmap bmp = FileUtil.image_bitmap(holder.str("file"),2000,2000);
    bmp=FileUtil.image_rotate(bmp,rotate);
    FileUtil.image_save(bmp, holder.str("file"));
    
    MyApp.invoke(new Prunnable(holder) {
      public void run() {
        BaseViewHolder holder = (BaseViewHolder)this.params[0];
        adaptor.update_view(holder);
      }
    });
  }
  
  @Override
  public boolean onback() {
	  
	Intent ret=new Intent();
	ret.putExtra("files", selected_files.to_str());
	// The result is always RESULT_OK with the current selection, whether the user pressed Back or
	// the action button.
	setResult(Activity.RESULT_OK,ret);
	finish();
	    
	return true;
  }

}
