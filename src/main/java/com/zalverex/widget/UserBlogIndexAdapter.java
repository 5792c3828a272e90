/*
 * Binds UserBlogInfo entries to rows that show the poster's avatar, the title with bracketed face
 * codes drawn as small icons, a date, and up to ten image thumbnails. Each avatar's tag holds the
 * user id, and each thumbnail's tag holds "position|index". Two shared click listeners read these
 * tags back to open the settings screen or the full-screen photo viewer. The avatar corner radius
 * is read once from stored user data in the constructor and applied to each newly inflated row.
 */
package com.zalverex.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.FileUtil;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;
import com.zalverex.model.UserBlogInfo;
import com.zalverex.ui.R;
import com.zalverex.ui.SettingUserInfoActivity;
import com.zalverex.ui.UserPhotoFullActivity;

import java.util.ArrayList;

public class UserBlogIndexAdapter extends BaseAdapter {
	
	public UserBlogIndexAdapter(Context c, ArrayList<UserBlogInfo> data) {
		myContext = c;
		myData = data;
		//圆角值
		round_radius =  MyApp.get_data("user_data").num("head_round_radius", 0);
	}
	
	@Override
	public int getCount() {
		return myData.size();
	}

	@Override
	public UserBlogInfo getItem(int position) {
		return myData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are plain positions, so they change when the list is replaced.
		return position;
	}
	
	public void set_data(ArrayList<UserBlogInfo> data) { myData = data; }

	/**
	 * Builds the newline-separated URL list for the viewer, with every "_64" removed from each
	 * URL. The chosen URL comes first, followed by every URL each prefixed with a newline. For
	 * ["a_64","b_64"] and index 1, the result is "b\na\nb".
	 */
	private String get_images(String[] imgs,int index){
		String files = "";
		for (int i=0; i<imgs.length; i++){
			if (i==index) files = imgs[i].replace("_64", "") + files;
			files += "\n" + imgs[i].replace("_64", "");
		}
		return files;
	}
	
	/**
	 * Face icons are drawn at 20dp, converted to pixels once when the adapter is built.
	 */
	public int ico_wh = MyApp.dip2pix(20);	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = MyApp.inflate( R.layout.user_blog_list_item);
			holder.title = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.head_pic = (RoundImageView) convertView.findViewById(R.id.head_pic);
			//圆角值
			holder.head_pic.roundRadius = round_radius;
			// Listeners are attached only at inflation. Per-row data reaches them through tags
			// that each bind rewrites.
			holder.head_pic.setOnClickListener(head_click);
			
			//图集
			holder.linear_imgs = (LinearLayout)convertView.findViewById(R.id.linear_imgs);
			// One ImageView per id in imgs, so the layout must contain all ten ids or
			// setOnClickListener hits null.
			holder.images = new ImageView[imgs.length];
			for(int i=0; i<imgs.length;i++){
				holder.images[i]= (ImageView) convertView.findViewById(imgs[i]);
				holder.images[i].setOnClickListener(images_click);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		UserBlogInfo item = myData.get(position);
		//头像 事件
		holder.head_pic.setTag(item.UserID);
		//特殊图标
		String body = item.Title;
		if (body.indexOf("[") > -1){
			SpannableString ss = new SpannableString(body);
  			// index_count is where the next '[' search starts. Java treats the starting -1 as 0.
  			// exec_count caps the loop at 100 passes.
  			int index_count=-1, exec_count=0;
  			// The loop continues while a '[' exists from index_count and comes before the first
  			// ']' that follows it.
  			while (body.indexOf('[', index_count)>-1 && body.indexOf('[', index_count) < body.indexOf(']',body.indexOf('[', index_count))
  					&& exec_count<100) {
  				exec_count++;
  				int start = body.indexOf('[', index_count);
  				// The next search starts two characters past the current '['. For "[a][b]", the
  				// first pass sets index_count to 3. The second finds no further '[', so it sets
  				// exec_count to 100, which ends the loop after that pass.
  				index_count = body.indexOf('[', body.indexOf('[', start)+2);
  				if (index_count == -1) exec_count = 100;
  				
  				// Takes the code from '[' through the first following ']' inclusive, e.g. "[a]".
  				String str = body.substring(body.indexOf('[',start), body.indexOf(']',body.indexOf('[',start))+1);
  				int index = Base.face_img_i(str);
  				// A -1 result leaves that text as plain characters.
  				if (index != -1) {
  		            Bitmap bitmap = BitmapFactory.decodeResource(myContext.getResources(),Base.face_img[index]);
  		            if (bitmap != null) {
  		            	bitmap= FileUtil.image_resize(bitmap, ico_wh, ico_wh);
  		            	ImageSpan imageSpan =  new ImageSpan(myContext, bitmap);
  		            	// The span covers as many characters as the matched face name, starting at
  		            	// the '['.
  		            	ss.setSpan(imageSpan, start, start+Base.face_img_name[index].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  		            }
  				}
  			}
			holder.title.setText(ss);
		}else
			holder.title.setText(body);

		holder.date.setText(item.CreatedAt);
		// An empty avatar URL shows the default picture, and adjustViewBounds is not changed on
		// that path.
		if(item.UserHead.length() <= 0)
			FileUtil.image_show(holder.head_pic, R.drawable.user_pic_bg_50);
		else{
			holder.head_pic.setAdjustViewBounds(true);
			down.download(holder.head_pic, item.UserHead);
		}
		
		if (item.Images != null && item.Images.length>0){
			holder.linear_imgs.setVisibility(View.VISIBLE);
			
			int i=0;
			for(i=0; i<item.Images.length && i<imgs.length; i++){
				holder.images[i].setAdjustViewBounds(true);
				holder.images[i].setPadding(0, 0, 2, 0);
				down.download(holder.images[i], item.Images[i]);
				holder.images[i].setVisibility(View.VISIBLE);
				// The tag records the row position and slot so images_click can find the entry and
				// image again.
				holder.images[i].setTag(position +"|"+i);
			}
			// Hides the slots past this entry's image count. With ten or more images, this loop
			// does not run.
			for(i=item.Images.length; i<imgs.length; i++)
				holder.images[i].setVisibility(View.GONE);
		}else
			holder.linear_imgs.setVisibility(View.GONE);
		
		return convertView;
	}
	
	//圈圈圆角值
	private int round_radius=0;
	
	public OnClickListener head_click = new OnClickListener(){
		//点击时间 事件 跳转
		@Override
		public void onClick(View sender) {
			// Opens the settings screen only when User.IsMe accepts the tag's text. Taps on any
			// other user's avatar do nothing.
			if (User.IsMe(""+ sender.getTag(), "user1")){
				Intent pubIntent = new Intent(myContext, SettingUserInfoActivity.class);
				pubIntent.putExtra("set_type", "1");
				myContext.startActivity(pubIntent); 
			}
	}};
	private OnClickListener images_click = new OnClickListener(){
		//点击时间 事件 跳转
		@Override
		public void onClick(View sender) {
			if (sender != null && sender.getTag() != null && sender.getTag().toString().length()>0){
				String tags[] = sender.getTag().toString().split("\\|");
				if (tags.length==2){
					// A first part that does not parse becomes -1, which the range check below
					// rejects.
					int pos = Base.to_i(tags[0],-1), index;
					if (pos>=0 && pos<myData.size()){
						final UserBlogInfo blog = myData.get(pos);
						final String[] imgs = blog.Images;
						index = Base.to_i(tags[1]);
						if (imgs != null && imgs.length>0 && index < imgs.length){
							Intent intent = new Intent(myContext, UserPhotoFullActivity.class);
							intent.putExtra("url", get_images(imgs,index));
							myContext.startActivity(intent);
						}
					}
				}
				
			}				
	}};

	public final ImageDownload down = new ImageDownload();

	private Context myContext;
	private ArrayList<UserBlogInfo> myData;
	/**
	 * Ten slot ids; getView binds at most this many images per row.
	 */
	private Integer[] imgs = new Integer[]{R.id.img1,R.id.img2,R.id.img3,R.id.img4,R.id.img5,R.id.img6,
			R.id.img7,R.id.img8,R.id.img9,R.id.img10};
	class ViewHolder {
		public RoundImageView head_pic;
		public TextView title;
		public TextView date;
		public LinearLayout linear_imgs;
		public ImageView[] images;
	}
}
