/*
 * Shows one item by the id from the intent: title, a foldable description, either a text body or a
 * list of photos, and a favourite button. create binds the views and fills them from cached JSON;
 * onstart starts getInfo, which fetches the item over HTTP and, if the reply differs from the
 * cache, posts to the UI handler to store and rebind it. book_databand is the one place that fills
 * the views and sets c_type and is_like, which the favourite button and set_follow then read.
 * set_follow makes its HTTP call on the thread that calls it and posts the button update to the UI
 * handler.
 */
package com.zalverex.ui;

import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseViewHolder;
import com.zalverex.common.FileUtil;
import com.zalverex.common.ImageDownload;
import com.zalverex.common.Json;
import com.zalverex.common.ListAdapter;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;
import com.zalverex.common.Prunnable;
import com.zalverex.common.User;

/**
 * 类：详情
 */
public class IndexBookShowActivity extends BaseActivity{ 
	
	public Button btn_delete;
	public Button btn_like;
	
	public RelativeLayout rl_desc;
	public TextView tv_title;
	public TextView tv_created_at;
	
	/**
	 * Item id from the intent's "post_id"; used in the cache name and both request URLs.
	 */
	private int id					= 0;
	/**
	 * Stays 1 until book_databand reads the item's type; decides between text and photos and
	 * between follow_type 3 and 4.
	 */
	private int c_type				= 1;
	private int is_like				= 0;
	private String desc				= "";
	/**
	 * True means the next tap on the description folds it.
	 */
	private boolean unfold			= true;
	/**
	 * Each photo URL prefixed by a newline, appended to the tapped URL when opening the
	 * full-screen view.
	 */
	private String image_all		= "";
	public final ImageDownload down = new ImageDownload();
	
	public void create() {
		layout(R.layout.index_book);
		id = intent.num("post_id");
		tv_title					= (TextView)		findViewById(R.id.tv_title);
		if (!Base.isEmpty(intent.str("book_title"))) {
			set_text(tv_title,	intent.str("book_title"));
		}		
		rl_desc						= (RelativeLayout)	findViewById(R.id.rl_desc);
		rl_desc.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View sender) {
				if (unfold) {
					rl_desc.setBackgroundResource(R.drawable.textview_bar_1);
					// Folding keeps the first 12 characters plus "...": a 20-character description
					// shows 12 characters then "...".
					set_text(R.id.tv_desc, desc.length() > 12 ? desc.substring(0,12) + "..." : desc);
					show(R.id.but_hide_desc);
				} else {
					rl_desc.setBackgroundResource(R.drawable.textview_bar);
					set_text(R.id.tv_desc, desc);
					hide(R.id.but_hide_desc);					
				}
				unfold = !unfold;
			}
		});
		onclick(R.id.but_hide_desc, new View.OnClickListener() {			
			@Override
			public void onClick(View sender) {
				// Hides the whole description block; book_databand makes it visible again on the
				// next bind.
				rl_desc.setVisibility(View.GONE);				
			}
		});		
		View ly_oper				= (View)			findViewById(R.id.ly_my_oper);
		btn_like			= (Button)			ly_oper.findViewById(R.id.btn_oper_like);
		btn_like.setOnClickListener(btn_like_click);
		tv_created_at		= (TextView)		ly_oper.findViewById(R.id.tv_oper_created_at);
		tv_created_at.setVisibility(View.VISIBLE);
		
		// One cache entry per item, e.g. "index_book_42".
		cache_name = "index_book_" + id;
		cache_data = MyApp.get(cache_name);	
		if (!Base.isEmpty(cache_data)) {
			Json json = Json.parse(cache_data);
			if (json.num("i") == 0) {
				book_databand(json);
			}
		}
	}

	/**
	 * 启动
	 */
	public void onstart() {
		if (Base.isEmpty(cache_data)) {
			MyApp.dialog(context,"正在加载中...");
		}
		new getInfo().start();
		onstart_no_call = true;
	}
	
	/**
	 * 收藏按钮点击事件
	 */
	protected View.OnClickListener btn_like_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A logged-out user is asked to log in; an item already favourited is confirmed before
			// set_follow runs with "&cancel=true", otherwise set_follow runs behind a waiting
			// dialog with no extra parameter.
			if (!User.isLogin()) {
				dialog_yes_or_no_login();
			} else {
				if (is_like == 1) {
					dialog_yes_or_no("您确定要取消对此内容的收藏吗？", "确定", "取消", true, context, "set_follow", "&cancel=true");
				} else {
					dialog_waiting(context, "set_follow", "正在执行中...", "");
				}
			}
		}
	};
	
	/**
	 * 设置或取消收藏，并刷新收藏按钮
	 *  @param isLike		附加的请求参数
	 */
	public void set_follow(String isLike) {		
		// For id 42, c_type 1 and "&cancel=true" this yields
		// "/follow.aspx?followee_id=42&follow_type=3&style=100&cancel=true".
		String url = "/follow.aspx?followee_id=" + id + "&follow_type=" + ((c_type == 1) ? "3" : "4") + "&style=100" + isLike;
		String result = MyApp.http(url);
		MyApp.ui_handler.post(new Prunnable(result){
			public void run() {
				String result = (String) params[0];
				// A bare "0" or "1" is the new favourite state; anything else is read as JSON,
				// where i = -9 sends the user to log in, i = -1 shows the server's message, and
				// other text is shown as is.
				if ("0".equals(result)) {
					is_like = 0;
					btn_like.setBackgroundResource(R.drawable.btn_like_style);
					btn_like.setText("收藏");
				} else if ("1".equals(result)) {
					is_like = 1;
					btn_like.setBackgroundResource(R.drawable.btn_liked_style);
					btn_like.setText("已收藏");
				} else {
					Json json = Json.parse(result);
					if (json.num("i") == -9) {
						MyApp.toast("登陆凭证已失效，请重新登陆！", 1);
						start_activity(LoginActivity.class);
					} else if (json.num("i", 0) == -1) {
						MyApp.log(result);
						MyApp.toast(err(json.str("s")), 1);
					} else {
						MyApp.toast(err(result), 1);
					}
				}
			}; 
		});
	}
	
	/**
	 * 获取信息线程
	 */
	private class getInfo extends Thread {
		public void run() {
			String url = "/m/get_web_book.aspx?id=" + id;
			String result = MyApp.http(url);
			MyApp.dialog_dismiss();
			// A reply equal to the cache is skipped, since create already bound it.
			if (!result.equals(cache_data)) {
				MyApp.ui_handler.post(new Prunnable(result){
					public void run() {
						String result = (String) params[0];
						Json json = Json.parse(result);
						// Only a successful reply is cached and bound; a failed one leaves the
						// cache and views as they were.
						if (json.num("i") == 0) {
							cache_data = result;
							MyApp.set(cache_name, result);
							book_databand(json);
						} 
					}; 
				});
			}
		}
	}

	private void book_databand(Json json) {
		if (json.num("i") == 0) {
			rl_desc.setVisibility(View.VISIBLE);
			desc				= json.str("desc");
			tv_title.setText(		json.str("title"));
			set_text(R.id.tv_desc, desc);
			tv_created_at.setText(	json.str("time"));
			c_type = json.num("c_type");
			// Any type other than 1 hides the text body and lists the photos in lv_detail instead.
			if (c_type != 1) {
				hide(R.id.sv_body);
				adaptor = new ListAdapter(list_view(R.id.lv_detail)) {
					@Override
					public void update_view(BaseViewHolder holder) {	
						String img_url;
						if (!Base.isEmpty(holder.str("url"))) {
							img_url = holder.str("url");
						} else {
							img_url = holder.str("thum");
						}
						log("img_url", img_url);
						if (!Base.isEmpty(img_url)) {
							ImageView img_detail = holder.image_view(R.id.img_detail);
							int _w = MyApp.screen_width;
							int _h;
							// A width of 0 gives wrap-content height; an image narrower than the
							// screen keeps its own size; a wider one is fitted to screen width,
							// the log below printing the proportional height, e.g. 720 / 1440 ×
							// 900 = 450.
							if(holder.num("width") == 0) {
								_h = LinearLayout.LayoutParams.WRAP_CONTENT;
							} else {		
								if (_w > holder.num("width")) {
									_w = holder.num("width");
									_h = holder.num("height");
									log("user_photo_size1:", "图片宽度小于屏幕：" + _w +" | " +  _h);
								} else {
									_h = FileUtil.getImgWidthHeight(holder.num("width"), holder.num("height"), _w, 0.0)[1];
									log("user_photo_size2:", "图片宽度大于屏幕：" + _w +" | " + _h);
									log("user_photo_size3:", "1.0*" + _w + "/" + holder.num("width") + "*" +holder.num("height") + " (1.0*_w/info.Width*info.Height) = " + (1.0 * _w / holder.num("width")) * holder.num("height"));
								}
							}
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(_w, _h);
							lp.gravity = Gravity.CENTER_HORIZONTAL;
							img_detail.setLayoutParams(lp);
							img_detail.setAdjustViewBounds(true);
							img_detail.setPadding(2, 2, 2, 2);
							down.download(img_detail, holder.str("url"));
							down.download(img_detail, img_url);
							holder.onclick(R.id.img_detail, new PclickListener(img_url){
								public void onclick() {
									log("abas", "url:" + params[0]);
									// The full-screen view gets one "url:" value made of the
									// tapped URL followed by every photo URL.
									start_activity(UserPhotoFullActivity.class, Json.parse(new String[] { "url:" + String.valueOf(params[0]) + image_all }));
								}
							});
						}
					}
				};
				// Reset before the loop so rebinding with fresh data does not repeat URLs.
				image_all = "";
				Json[] jsons = json.jarr("photos");
				for (int i = 0; i < jsons.length; i++) {
					BaseViewHolder holder = new BaseViewHolder();
					holder.layout = R.layout.photo_show_item;
					String s;
					// Each photo uses "url", falling back to "thum" when that is empty.
					if (!Base.isEmpty(jsons[i].str("url"))) {
						s = jsons[i].str("url");
					} else {
						s = jsons[i].str("thum");
					}
					image_all += "\n" + s;
					holder.set("url",		s);
					// Width and height are stored as strings and read back through holder.num when
					// rows are drawn.
					holder.set("width",		jsons[i].str("width"));
					holder.set("height",	jsons[i].str("height"));
					adaptor.add(holder);
				}
				// The divider drawable is removed while 10 pixels of spacing between photos are
				// kept.
				adaptor.list.setDivider(null);
				adaptor.list.setDividerHeight(10);
				adaptor.refresh();
			} else {
				hide(R.id.lv_detail);
				// A single leading newline is dropped from the text body.
				set_text(R.id.tv_body, json.str("body").startsWith("\n") ? json.str("body").substring(1) : json.str("body"));
			}			
			btn_like.setVisibility(View.VISIBLE);
			// Drives the button's label and whether a tap asks to cancel the favourite.
			is_like				= json.num("is_like");
			if (is_like == 0) {
				btn_like.setBackgroundResource(R.drawable.btn_like_style);
				btn_like.setText("收藏");
			} else {
				btn_like.setBackgroundResource(R.drawable.btn_liked_style);
				btn_like.setText("已收藏");
			}
			TextPaint tp = tv_title.getPaint(); 		
			tp.setFakeBoldText(true);
		} else {
			MyApp.log( "" +json);
			MyApp.toast(err(json.str("s")), 0);
		}
	}
}
