/*
 * Shows photo albums, each with its title and count and up to eight thumbnails. A thumbnail's tag
 * tells photo_click what a tap does. "position|index" marks an album image and opens the
 * full-screen viewer with the album's URL list. "no|id|title" marks the placeholder of an empty
 * album and opens that album's list screen. getItemId parses the album Id as a long.
 */
package com.zalverex.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.MyApp;
import com.zalverex.model.UserPhotoFolder;
import com.zalverex.ui.R;
import com.zalverex.ui.UserPhotoFullActivity;
import com.zalverex.ui.UserPhotoListActivity;

import java.util.ArrayList;

public class UserPhotoIndexAdapter extends BaseAdapter {
	
	public UserPhotoIndexAdapter(Context c, ArrayList<UserPhotoFolder> data) {
		myContext = c;
		myData = data;
	}
	
	@Override
	public int getCount() { return myData.size(); }

	@Override
	public UserPhotoFolder getItem(int position) { return myData.get(position); }

	@Override
	public long getItemId(int position) {return Long.parseLong(myData.get(position).Id);}
	
	public void set_data(ArrayList<UserPhotoFolder> data) { myData = data; }

	public OnClickListener photo_click = new OnClickListener(){
		//点击时间 事件 跳转
		@Override
		public void onClick(View sender) {
			if (sender != null && sender.getTag() != null && sender.getTag().toString().length()>0){
				String tags[] = sender.getTag().toString().split("\\|");
				// Image tags split into two parts. Placeholder tags split into three, or more when
				// the title contains "|".
				if (tags.length>=2){
					if (tags[0].equals("no")){
						Intent intent_list = new Intent(myContext, UserPhotoListActivity.class);
						intent_list.putExtra("folder_id", tags[1]);
						// Title offset is id length plus 4. For "no|12|Trip" it is substring(6),
						// giving "Trip". Substring keeps a title that contains "|". Any non-empty
						// title is passed.
						if (sender.getTag().toString().length() > tags[1].length()+4)
							intent_list.putExtra("folder_name", sender.getTag().toString().substring(tags[1].length()+4));
						myContext.startActivity(intent_list);
					}else{
						// A position that does not parse becomes -1 and is rejected by the range
						// check.
						int pos = Base.to_i(tags[0],-1),index;
						if (pos>=0 && pos<myData.size()){
							final UserPhotoFolder album = myData.get(pos);
							final String[] imgs = album.Images;
							index = Base.to_i(tags[1]);
							if (imgs != null && imgs.length>0 && index < imgs.length){
								Intent intent = new Intent(myContext, UserPhotoFullActivity.class);
								intent.putExtra("url", get_images(imgs,index));
								// folder_id is added only when the album's Count parses to more
								// than 8.
								if (Base.to_i(album.Count)>8)
									intent.putExtra("folder_id", album.Id);
								myContext.startActivity(intent);
							}
						}
					}
				}
				
			}		
	}};

	/**
	 * Same layout as the viewer list: the chosen URL first, then every URL with a leading newline,
	 * with "_64" removed. For ["a_64","b_64"] and index 0, the result is "a\na\nb".
	 */
	private String get_images(String[] imgs,int index){
		String files = "";
		for (int i=0; i<imgs.length; i++){
			if (i==index) files = imgs[i].replace("_64", "") + files;
			files += "\n" + imgs[i].replace("_64", "");
		}
		return files;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = MyApp.inflate( R.layout.user_photo_index_item);
			holder.title = (TextView) convertView.findViewById(R.id.tv_album_title);
			holder.text = (TextView) convertView.findViewById(R.id.tv_album_content);

			// Eight slots, one per id in imgs. Each gets the shared photo_click once at inflation.
			holder.images = new ImageView[imgs.length];
			for(int i=0; i<imgs.length;i++){
				holder.images[i]= (ImageView) convertView.findViewById(imgs[i]);
				holder.images[i].setOnClickListener(photo_click);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		UserPhotoFolder item = myData.get(position);
		
		holder.title.setText(item.Title + " ("+ item.Count +")");

		// Images must be non-null here, unlike in photo_click, which checks for null.
		int image_count = item.Images.length;
		// An empty album reuses slot 0 as a placeholder tagged with the album id and title, so a
		// tap opens the album list.
		if (image_count==0) {
			holder.images[0].setAdjustViewBounds(true);
			holder.images[0].setVisibility(View.VISIBLE);
			holder.images[0].setImageResource(R.drawable.empty);
			holder.images[0].setTag("no|"+ item.Id + "|"+ item.Title);
		}else{
			// Binds at most eight images even if the album holds more.
			for(int i=0; i<image_count && i<imgs.length; i++){
				holder.images[i].setAdjustViewBounds(true);
				holder.images[i].setTag(position +"|"+i);
				holder.images[i].setVisibility(View.VISIBLE);
				down.download(holder.images[i], item.Images[i]);
			}
		}
		// Clears and hides every slot past the image count. Slot 0 is skipped for an empty album
		// because it holds the placeholder. With eight or more images, this loop does not run.
		for(int i=image_count; i<imgs.length; i++){
			if (i==0 && image_count == 0) continue;
			holder.images[i].setImageBitmap(null);
			holder.images[i].setVisibility(View.GONE);
		}
		return convertView;
	}

	public final ImageDownload down = new ImageDownload();

	public Context myContext;
	private ArrayList<UserPhotoFolder> myData;
	private Integer[] imgs = new Integer[]{R.id.img1,R.id.img2,R.id.img3,R.id.img4,R.id.img5,R.id.img6, R.id.img7, R.id.img8};
	class ViewHolder {
		public TextView title;
		public TextView text;
		public ImageView[] images;
	}
}
