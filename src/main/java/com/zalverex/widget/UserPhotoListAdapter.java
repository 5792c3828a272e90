/*
 * Binds a list of user photos into rows showing the picture, an optional caption and the creation
 * time, with each picture sized to fit the screen width and loaded through an ImageDownload. Rows
 * are recycled through a ViewHolder, and click listeners are attached once, when a row is
 * inflated. Each listener reads the row's data from view tags, which getView resets on every bind.
 * set_data_photos swaps in new data and rebuilds a newline-joined path list from the JSON array. A
 * picture tap appends that list to the tapped photo's path and opens UserPhotoFullActivity, while
 * the info button opens UserPhotoShowActivity for the row's Id.
 */
package com.zalverex.widget;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverex.common.FileUtil;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.model.UserPhotoList;
import com.zalverex.ui.R;
import com.zalverex.ui.UserPhotoFullActivity;
import com.zalverex.ui.UserPhotoShowActivity;

import java.util.ArrayList;

public class UserPhotoListAdapter extends BaseAdapter {
	
    protected Context myContext = null;
    protected ArrayList<UserPhotoList> myData = null;
    
    /**
     * Newline-prefixed list of every non-empty photo_path from the last set_data_photos call, with
     * "_600" removed; it is empty until that call is made.
     */
    private String files = "";
    
    public final ImageDownload down = new ImageDownload();
    
    public UserPhotoListAdapter(Context c, ArrayList<UserPhotoList> data) {
    	this.myContext = c;
    	this.myData = data;
    }
    
	@Override
	public int getCount() {
		return myData.size();
	}

	@Override
	public Object getItem(int position) {
		return myData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return myData.get(position).Id;
	}
	
	public void set_data_photos(ArrayList<UserPhotoList> data, Json[] jsons) {
		this.myData = data;
		
		get_images(jsons);
	}
		
	/**
	 * Resetting files first keeps a second call from appending to the first list; for example,
	 * paths "a_600.jpg", "" and "b_600.jpg" give "\na.jpg\nb.jpg".
	 */
	private void get_images(Json[] jsons) {
		files = "";
		
		for(int i=0; i < jsons.length; i++) {
			String img = jsons[i].str("photo_path");
			
			if (img.length() > 0)
				files += ("\n" + img.replace("_600", ""));
		}
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = MyApp.inflate(R.layout.user_photo_list_item);
			holder.picture = (ImageView) convertView.findViewById(R.id.detailPhoto);
			// Attached once per inflated view; the listener gets the photo path from the view's
			// tag, not from a position.
			holder.picture.setOnClickListener(photo_click);
			
			holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.width_height = (TextView) convertView.findViewById(R.id.tv_width_height);
			holder.photo_info = (Button) convertView.findViewById(R.id.btn_photo_info);
			holder.photo_info.setOnClickListener(btn_info_click);
					
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		UserPhotoList info = myData.get(position);
		// The boxed Id is read back by btn_info_click and sent as the post_id extra.
		holder.photo_info.setTag(info.Id);
		holder.time.setText(info.CreatedAt);
		
		// Both branches set visibility because a recycled row may still carry the previous row's
		// state.
		if (info.PicName.length() <= 0) {
			holder.desc.setVisibility(View.GONE);
		} else { 
			holder.desc.setVisibility(View.VISIBLE);
			holder.desc.setText(info.PicName); 
		}
		
		if (info.PicHref.length() <= 0) {
			holder.picture.setImageResource(R.drawable.empty);
			// A null tag makes photo_click ignore taps on the placeholder.
			holder.picture.setTag(null);
		} else {
			int _w = 0;
			int _h = 0;
			
			_w = MyApp.screen_width;
			
			if (info.Width == 0) {
				// Without a width the height cannot be scaled, so the image sets it.
				_h = LinearLayout.LayoutParams.WRAP_CONTENT;
			} else {
				// Images narrower than the screen keep their own size. With a screen width of
				// 1080, an 800x600 image stays 800x600. A 2160x1440 image keeps width 1080 and
				// takes its height from FileUtil.getImgWidthHeight; the logged ratio gives
				// 1080/2160*1440 = 720.
				if(_w > info.Width) {
					_w = info.Width;
					_h = info.Height;
					
					MyApp.log("user_photo_size1:", "图片宽度小于屏幕：" + _w + " | " + _h);
				} else {
					int[] size = FileUtil.getImgWidthHeight(
							info.Width, info.Height, 
							_w, 0.0
							);						
					
					_h = size[1];
					
					MyApp.log("user_photo_size2:", "图片宽度大于屏幕：" + _w + " | " + _h);
					MyApp.log("user_photo_size3:", "1.0*"+ _w +"/"+ info.Width +"*"+ info.Height +" (1.0*_w/info.Width*info.Height) = " + (1.0*_w/info.Width*info.Height));
				}
			}
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					_w,
					_h
					);
			
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			holder.picture.setLayoutParams(lp);
			holder.picture.setAdjustViewBounds(true);
			holder.picture.setPadding(2, 2, 2, 2);
			
			// The tap target is the path with "_600" removed, while the image itself is downloaded
			// from PicHref unchanged.
			holder.picture.setTag(info.PicHref.replace("_600", ""));
			MyApp.log("AAAA", "http://www.photosite.example" + info.PicHref);
			down.download(holder.picture, info.PicHref);
		}
		
		return convertView;
	}
	
	protected class ViewHolder{
		public ImageView picture;
		public TextView desc;
		public TextView time;
		public TextView size;
		public TextView width_height;
		public Button photo_info;
	}
	
	private View.OnClickListener photo_click = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			// Sends the tapped path followed by files. For example, "a.jpg" plus "\nb.jpg\nc.jpg"
			// gives "a.jpg\nb.jpg\nc.jpg" as the "url" extra.
			if (sender != null && sender.getTag() != null && sender.getTag().toString().length() > 0) {
				Intent intent = new Intent(myContext, UserPhotoFullActivity.class);
				
				intent.putExtra(
						"url", 
						sender.getTag() + files
						);
				
				myContext.startActivity(intent);
			}
		}
	};

	private View.OnClickListener btn_info_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(myContext, UserPhotoShowActivity.class);
			
			// Unboxes the Integer Id that getView stored on this button when the row was bound.
			int _post = (Integer)v.getTag();
			
			intent.putExtra("post_id", _post);			
			
			myContext.startActivity(intent);
		}
	};
}
