/*
 * Binds a list of photos to single-picture rows, sizing each picture to the screen width and
 * loading its Thumbnail through an ImageDownload. A tap on a picture opens UserPhotoFullActivity
 * with the row's Href, which getView stores as the view's tag. Rows without an Href show a
 * placeholder and a null tag, which the click listener ignores. Views are recycled through a
 * ViewHolder, and the listener is attached once, when a row is inflated.
 */
package com.zalverex.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalverex.common.ImageDownload;
import com.zalverex.common.MyApp;
import com.zalverex.model.UserPhotoInfo;
import com.zalverex.ui.R;
import com.zalverex.ui.UserPhotoFullActivity;

import java.util.ArrayList;

public class UserPhotoShowAdapter extends BaseAdapter {
	
    protected Context myContext = null;
    protected ArrayList<UserPhotoInfo> myData = null;
    
    public final ImageDownload down = new ImageDownload();
	
    public UserPhotoShowAdapter(Context c, ArrayList<UserPhotoInfo> data) {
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
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = MyApp.inflate(R.layout.photo_show_item);
			holder.picture = (ImageView) convertView.findViewById(R.id.img_detail);
			holder.picture.setOnClickListener(head_click);
					
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		UserPhotoInfo info = myData.get(position);
		
		if (info.Href.length() <= 0) {
			holder.picture.setImageResource(R.drawable.empty);
			holder.picture.setTag(null);
		} else {
			// The tag keeps Href while the Thumbnail is what gets downloaded, so the full-screen
			// activity receives Href rather than the thumbnail path.
			holder.picture.setTag(info.Href);
			
			int _w = 0;
			int _h = 0;
			
			// Images narrower than the screen keep their own size. Wider ones are scaled to the
			// screen width with the aspect ratio kept; for example, a screen of 1080 and an image
			// of 2160x1440 give 1080x720.
			if(MyApp.screen_width > info.Width) {
				_w = info.Width;
				_h = info.Height;
			} else {
				_w = MyApp.screen_width;
				_h = (int)( (1.0*_w / info.Width ) * info.Height );
			}
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					_w,
					_h
					);
			
			holder.picture.setLayoutParams(lp);
			holder.picture.setAdjustViewBounds(true);
			// Set on every bind because recycled views keep whatever layout and padding they had
			// before.
			holder.picture.setPadding(2, 8, 2, 8);
			
			down.download(holder.picture, info.Thumbnail);
		}
		
		return convertView;
	}
	
	protected class ViewHolder{
		public ImageView picture;
	}
	
	private View.OnClickListener head_click = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			if (sender.getTag() != null && sender.getTag().toString().length() > 0) {
				Intent intent = new Intent(myContext, UserPhotoFullActivity.class);
				
				intent.putExtra(
						"url", 
						sender.getTag().toString()
						);
				
				myContext.startActivity(intent);
			}
		}
	};
}
