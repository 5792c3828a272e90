/*
 * Supplies a list view with a fixed catalogue of three entries, built in the constructor as
 * AppInfo objects. Each entry holds a title, a description, four badge flags, an icon source, and
 * either an activity class with Json extras or a web address. getView inflates app_item only when
 * no recycled row is given and caches its views in a ViewHolder stored as the row's tag. It then
 * fills text, badges and icon from the entry at that position. get_datas and set_data_re expose
 * and replace the backing list; a replacement shows only after the list view refreshes.
 */
package com.zalverex.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.ui.IndexBookListActivity;
import com.zalverex.ui.R;

import java.util.ArrayList;

public class SoftAdapter extends BaseAdapter {	
	
	public SoftAdapter(Context c) {
		myContext = c;
        myData = new ArrayList<AppInfo>();
        
        AppInfo item = new AppInfo();
        item.id = 1;
        item.title = "情侣宝典";
        item.desc = "情侣们的爱情加油站，浪漫的人要看，不浪漫的人更要看，学会爱，好好爱！";
        // special holds four 0/1 flags that getView maps in order to the new, hot, good and
        // commend badges, so {0,0,1,0} shows only the good badge.
        item.special =new int[]{0,0,1,0};
        item.from_to = 0;
        item.icon_id = R.drawable.app_icon_books;
        item.cls = IndexBookListActivity.class;
        // Both local entries open the same activity and differ only by the c_type value parsed
        // into cls_ext.
        item.cls_ext = Json.parse("c_type:1");
        myData.add(item);
        
        item = new AppInfo();
        item.id = 2;
        item.title = "精彩图片";
        item.desc = "洋溢的笑容，满满的幸福，装扮手机，甜蜜温馨！";
        item.special =new int[]{1,0,1,0};
        item.from_to = 0;
        item.icon_id = R.drawable.app_icon_photos;
        item.cls = IndexBookListActivity.class;
        item.cls_ext = Json.parse("c_type:2");
        myData.add(item);
        
        item = new AppInfo();
        item.id = 3;
        item.title = "你我OA";
        item.desc = "中小企业、团队的工作管理利器。让小工具，解决大问题！";
        item.special =new int[]{1,1,1,1};
        // from_to is 1 here, but icon_id is also positive, so getView still shows the bundled
        // resource instead of downloading icon_url.
        item.from_to = 1;
        item.icon_id = R.drawable.oaniwoin_ico;
        item.web_url ="http://oa.example/apk";
        myData.add(item);
	}
	
	public ArrayList<AppInfo> get_datas(){
		return myData;
	}
	
	/**
	 * Stores the given list reference as is, so later changes the caller makes to that list show
	 * up in this adapter.
	 */
	public void set_data_re(ArrayList<AppInfo> arrs){
		myData = arrs;
	}

	/**
	 * Inner, non-static class, so instances exist only through an enclosing adapter, as in the
	 * constructor above.
	 */
	public class AppInfo {
		public int id;
		public String title;
		public String desc;
		public int[] special;
		/*icon*/
		public int from_to;//0:本地内更新 1:网页更新-> url地址
		public int icon_id;
		public String icon_url;
		
		public Class<?> cls;
		public Json cls_ext;
		/*网页更新 地址*/
		public String web_url;
	}
	protected Context myContext;
	protected ArrayList<AppInfo> myData;
	/**
	 * One downloader per adapter, used only for icons that come from icon_url.
	 */
	public final ImageDownload down = new ImageDownload();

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
		// Returns the entry's own id rather than its position.
		return myData.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
		// run once per inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = MyApp.inflate( R.layout.app_item);
			holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
			
			holder.icon_new = (ImageView)convertView.findViewById(R.id.icon_new);
			holder.icon_hot = (ImageView)convertView.findViewById(R.id.icon_hot);
			holder.icon_good = (ImageView)convertView.findViewById(R.id.icon_good);
			holder.icon_commend = (ImageView)convertView.findViewById(R.id.icon_commend);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppInfo ai = myData.get(position);
		holder.tv_title.setText(ai.title);
		holder.tv_desc.setText(ai.desc);
		// special must have at least four elements, or these reads throw
		// ArrayIndexOutOfBoundsException.
		holder.icon_new.setVisibility(ai.special[0] == 1 ? View.VISIBLE : View.GONE);
		holder.icon_hot.setVisibility(ai.special[1] == 1 ? View.VISIBLE : View.GONE);
		holder.icon_good.setVisibility(ai.special[2] == 1 ? View.VISIBLE : View.GONE);
		holder.icon_commend.setVisibility(ai.special[3] == 1 ? View.VISIBLE : View.GONE);
		// The resource is used when from_to is 0 or icon_id is positive. Only an entry with
		// from_to other than 0 and icon_id of 0 or less downloads icon_url. An empty url sets
		// nothing, so the row keeps whatever image it last showed.
		if (ai.from_to == 0 || ai.icon_id > 0) {
			holder.icon.setImageResource(ai.icon_id);
		}else{
			if (!Base.isEmpty(ai.icon_url))
				down.download(holder.icon, ai.icon_url);
		}
		
		return convertView;
	}
	

    protected class ViewHolder {
        public ImageView icon;
        public TextView tv_title;
        public TextView tv_desc;
        public ImageView icon_new;
        public ImageView icon_hot;
        public ImageView icon_good;
        public ImageView icon_commend;
    }

}
