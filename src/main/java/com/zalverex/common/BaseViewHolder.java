/*
 * Binds one list row to data: the holder is itself a Json holding the row's values, lazily
 * inflates its layout into a View tagged with the holder, and offers null-tolerant finders and
 * setters on that View's children. Every setter goes through find, which inflates on first use, so
 * a holder with layout 0 has no view and all setters quietly do nothing.
 */
package com.zalverex.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;

/** adapter里的list项的holder基类,用于将Json数据绑定显示到list的单个项目里 */
public class BaseViewHolder extends Json {
	private View view=null;
	private HashMap<Integer, Dim>image_dims=new HashMap<Integer, Dim>();
	public int layout = 0;
	/**
	 * Creation time in milliseconds, fixed per holder.
	 */
	public final long token=System.currentTimeMillis();
	public BaseViewHolder() {}
	public BaseViewHolder(int layout) {
		this.layout = layout;
	}
	public BaseViewHolder(int layout,Json m,String...fields){
		this.layout=layout;
		copy(m,fields);
	}
	public boolean empty_view(){return view==null;}
	public View view() {
		// Inflated only once and only for a positive layout; the tag lets code holding the View
		// get back to its holder.
		if (view == null && layout > 0) {
			view = MyApp.inflate(layout);
			view.setTag(this);
		}
		return view;
	}
	public View view(int layout) {
		this.layout=layout;
		return view();
	}
	/**
	 * Reuses the other holder's view only when both share a layout, retagging it to this holder;
	 * otherwise this holder inflates its own.
	 */
	public View view(BaseViewHolder holder){
		if(holder.layout!=layout)return this.view();
		else{
			view = holder.view();
			if(view!=null)view.setTag(this);
			return this.view();
		}
	}
	public boolean is_layout(int layout){return layout==this.layout;}
	public View find(int res_id) {return view() == null ? null : view.findViewById(res_id);}
	public TextView text_view(int res_id){return (TextView) find(res_id);}
	public ImageView image_view(int res_id){return (ImageView) find(res_id);}
	public Button button(int res_id){return (Button) find(res_id);}
	public Spinner spinner(int res_id){return (Spinner) find(res_id);}
	public EditText edit_text(int res_id){return (EditText) find(res_id);}
	public CheckedTextView chk_view(int res_id){return (CheckedTextView) find(res_id);}
	public void hide(View v){if(null!=v)v.setVisibility(View.GONE);}
	public void hide(int res_id){hide(find(res_id));}
	public void show(View v){if(null!=v)v.setVisibility(View.VISIBLE);}
	public void show(int res_id){show(find(res_id));}
	public void set_text(int res_id,String txt){
		View v=find(res_id);
		if(v!=null){
			Method m;
			try {
				// Reflection lets any view with a public setText(CharSequence) be filled; views
				// without one, and any thrown error, are silently skipped.
				m = v.getClass().getMethod("setText", CharSequence.class);
				m.invoke(v, txt);
			} catch (Exception e) {}
		}
	}
	public void set_tag(int res_id,String tag){
		View v=find(res_id);
		if(v!=null){
			Method m;
			try {
				m = v.getClass().getMethod("setTag", Object.class);
				m.invoke(v, tag);
			} catch (Exception e) {}
		}
	}
	public void set_image(int iv_res_id,Bitmap bm){
		set_image(image_view(iv_res_id), bm);
	}
	public void set_image(ImageView iv,Bitmap bm){
		// A null bitmap leaves the current image in place; set_image_null is the way to clear it.
		if(null!=bm&&iv!=null)iv.setImageBitmap(bm);
	}
	public void set_image_null(int iv_res_id){
		ImageView iv = image_view(iv_res_id);
		if(iv!=null)iv.setImageBitmap(null);
	}
	public void set_background(int res_id,int res_drawable){
		View v=find(res_id);
		if(v!=null)MyApp.invoke_direct(v, "setBackgroundResource", res_drawable);
	}
	public void recycle_image(int iv_res_id){
		ImageView iv=image_view(iv_res_id);
		if(iv!=null){
			Drawable d=iv.getDrawable();
			if(d instanceof BitmapDrawable){
				// Size is read before the bitmap is freed and then pinned as fixed layout params,
				// so the row keeps its footprint once the image is gone; the size is also kept in
				// image_dims under the id.
				int w=iv.getWidth();
				int h=iv.getHeight();
				Bitmap bmp=((BitmapDrawable)d).getBitmap();
				bmp.recycle();
				iv.setImageDrawable(null);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(w, h);
				iv.setLayoutParams(params);
				image_dims.put(iv_res_id, new Dim(w, h));
			}
		}
	}
	public void onclick(int res_id,final Object receiver,final String function){
		View v=find(res_id);
		// Receiver and method name ride in the listener's params and are handed to
		// MyApp.invoke_direct on each click.
		if(v!=null)v.setOnClickListener(new PclickListener(receiver,function) {
			@Override public void onclick() {
				Object receiver=params[0];
				String function=(String) params[1];
				MyApp.invoke_direct(receiver, function);				
			}
		});
	}
	public void onclick(int res_id,View.OnClickListener listener){
		View v=find(res_id);
		if(v!=null)v.setOnClickListener(listener);
	}
	class Dim{
		public int width,height;
		public Dim(int width,int height){
			this.width=width;
			this.height=height;
		}
	}
}
