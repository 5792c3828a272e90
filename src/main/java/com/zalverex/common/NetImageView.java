/*
 * Shows an image from a local file or a URL, downloading remote images on a background thread into
 * a file cache and then handing the bitmap to the view on the UI thread. Callers set the source
 * with setImageUrl and then call one of the init overloads. init either decodes a local file at
 * once or starts a loading animation and a DownloadThread. Each init stamps a token, and a
 * finished download updates the view only if its token still matches, so an older download cannot
 * overwrite a newer one. image_scale_rotate sets _out_w and _out_h, which Center then uses to move
 * the image matrix to the middle of the screen.
 */
package com.zalverex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalverex.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetImageView extends ImageView
{	
	/**
	 * Set by setImageUrl; holds either a local path or a remote URL with its last segment
	 * percent-encoded, as is_local records.
	 */
	private String imageUrl;
	/**
	 * The bitmap currently shown; replaced by init or by a finished download, and recycled by
	 * recycle when the view is detached.
	 */
	private Bitmap bm = null;
	/**
	 * The loading animation started by init when load_img is true; stopped and cleared before each
	 * new init and when a download result is applied.
	 */
	public AnimationDrawable anim;
	/**
	 * Must be set whenever init runs with load_num true, because progress, errors and completion
	 * then go to this listener instead of toasts.
	 */
	public void setOnLoadingListener(OnLoadingListener loading_listener)
	{
		this.loading_listener = loading_listener;
	}
	private OnLoadingListener loading_listener;
	/**
	 * Recycles the bitmap and drops the context; a download finishing later then throws on the
	 * null context inside its try and leaves the view alone, and Center does nothing.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		recycle();
		super.onDetachedFromWindow();
		context = null;
	}
	/**
	 * Restores the context cleared on detach, so Center and download results work again after
	 * reattaching.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		context = getContext();
	}
    private Context context;
    @Override
	public int getId()
	{
		return super.getId();
	}
	@Override
	public void setId(int i)
	{
		super.setId(i);
		this.id = i;
	}
	private int id;
	
    public NetImageView(Context pContext)
	{
        super(pContext);
        context = pContext;
    }
	
    public NetImageView(Context pContext, AttributeSet attr)
    {
    	super(pContext, attr) ;
        context = pContext;
    }

    public NetImageView(Context pContext, AttributeSet attr, int arg)
    {
    	super(pContext, attr, arg);
        context = pContext;
    }
    

	/**
	 * Decoded from the app's resources when each view is built; anim() uses only its size to
	 * centre the loading animation.
	 */
	private Bitmap bm_loading = BitmapFactory.decodeResource(MyApp.app.getResources(), R.drawable.loading_1);

    /**居中后的图宽高*/
    private int _out_w = 0;
    private int _out_h = 0;
    /**居中显示*/
    public void Center(boolean horizontal, boolean vertical)
    {
    	// The matrix starts as identity, so the mapped rectangle is just (0, 0, _out_w, _out_h);
    	// those sizes must already have been set by image_scale_rotate or anim.
    	Matrix m = new Matrix();
        setImageMatrix(m);
    	RectF rect = new RectF(0, 0, _out_w, _out_h);
    	m.mapRect(rect);
    	float height = rect.height();
    	float width = rect.width();
    	float deltaX = 0, deltaY = 0;
    	// Runs only while a context is held, and that context must be an Activity. A
    	// 400-pixel-wide image on a 720-pixel-wide screen gets deltaX = (720 - 400) / 2 = 160;
    	// images larger than the screen are only shifted to close a gap at an edge.
    	if(context != null && (Activity) context != null && ((Activity) context).getWindowManager() != null && ((Activity) context).getWindowManager().getDefaultDisplay() != null){
    		DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    		if(vertical){
   	    		int screenHeight = dm.heightPixels;
   	    		if(height < screenHeight){
   	    			deltaY = (float) (1.0 * (screenHeight - height) / 2 - rect.top);
   	    		}else if(rect.top > 0){
   	    			deltaY = -rect.top;
   	    		}else if (rect.bottom < screenHeight){
   	    			deltaY = getHeight() - rect.bottom;
   	    		}
   	    	}
   	    	if(horizontal){
   	    		int screenWidth = dm.widthPixels;
   	    		if(width < screenWidth)
   	    		{
   	    			deltaX = (screenWidth - width) / 2 - rect.left;
   	    		}
   	    		else if(rect.left > 0)
   	    		{
   	    			deltaX = -rect.left;
   	    		}
   	    		else if(rect.right < screenWidth)
   	    		{
   	    			deltaX = screenWidth - rect.right;
   	    		}
   	    	}
   	    	m.postTranslate(deltaX, deltaY);
   	        setImageMatrix(m);
    	}
    }
    
    private boolean is_local = false;
	private long token;
    
    /**
     * Local paths are stored as they are. For a remote URL, a leading slash gets the fixed host
     * prepended and only the part after the last slash is URL-encoded, then every plus becomes
     * %20: a last segment "a b.jpg" encodes to "a+b.jpg" and ends as "a%20b.jpg". Returns this so
     * init can be chained.
     */
    public NetImageView setImageUrl(String url)
    {
    	if(FileUtil.is_local(url)){
    		is_local = true;
    		imageUrl = url;
    	}else{
    		is_local = false;
    		if(url.startsWith("/")){
    			url = "http://www.site.example"+ url;
    		}
    		MyApp.log("head", url);

            int pos = url.lastIndexOf("/") + 1;
            String subName = url.substring(pos);
            MyApp.log("subName", subName);
            try
            {
				subName = URLEncoder.encode(subName, "UTF-8");
				imageUrl = url.substring(0, pos) + subName;
            }catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
            }
    		imageUrl = imageUrl.replace("+", "%20");
            MyApp.log("imageUrl", imageUrl);
    	}
    	return this;
    }
    
    /**
     * Sizes the centring from the first loading frame so the animation sits mid-screen; does
     * nothing when no animation is set.
     */
    public void anim(){
    	if(null != anim){
			_out_w = bm_loading.getWidth();
			_out_h = bm_loading.getHeight();
			Center(true, true);
    		anim.start();
    	}
    }
    
    public void init()
    {
    	init(true, false, true, false, false, false);
    }

    public void init(boolean load_img)
    {
    	init(load_img, false, true, false, false, false);
    }
    
    /**
     * load_img shows the loading animation, load_num routes progress and results to the listener,
     * auto_scale and auto_rotate pick the sizing path in image_scale_rotate, err_toast reports
     * failures, and err_img shows an error picture instead of leaving the view unchanged.
     */
    public void init(boolean load_img, boolean load_num, boolean auto_scale, boolean auto_rotate, boolean err_toast, boolean err_img)
    {
    	if(null != anim && anim.isRunning()){
    		anim.stop();
    	}
    	anim = null;
    	
    	// Local images are decoded on the calling thread; on failure the cached copy, if any, is
    	// deleted so a bad file is not reused.
    	if(is_local){
    		bm = FileUtil.image_bitmap(imageUrl);
    		if(null == bm){
        		if(err_toast){
        			if(load_num){
        				loading_listener.onerror("图片加载失败了。");
        			}else{
        				MyApp.toast("图片加载失败了。");
        			}
            	}
        		String image_local_path = FileUtil.image_get_cache_nonull(imageUrl);
            	if(!Base.isEmpty(image_local_path)){
            		FileUtil.del_files(image_local_path);
            	}
            	if(!err_img){
            		return;
            	}
            	bm = BitmapFactory.decodeResource(MyApp.app.getResources(), R.drawable.image_loading_err_2);
    		}
    		image_scale_rotate(auto_scale, auto_rotate);
        	setImageBitmap(bm);
        	Center(true, true);
    	}else{
    		
        	if(load_img){
        		setImageResource(R.anim.load);
        		anim = (AnimationDrawable) getDrawable();
        		anim();
        	}
        	
        	// The new token makes any download still running from an earlier init drop its result,
        	// because the UI step compares against this field.
        	token = System.currentTimeMillis();
        	new DownloadThread(token, load_num, auto_scale, auto_rotate, err_toast, err_img).start();
    	}
    }
    
    /**
     * Progress and errors go to the listener, width fitting is off, auto rotation is on, and an
     * error picture is shown on failure.
     */
    public void init_full()
    {
	   	init(true, true, false, true, true, true);
    }
    
    public void recycle()
    {
    	// The drawable is cleared before recycling so the view does not draw a recycled bitmap.
    	setImageBitmap(null);
        if(null != bm && !bm.isRecycled())
        {
        	bm.recycle();
        	bm = null;
        }
    }
    
    /**
     * With auto_scale, a bitmap wider than the screen gets layout params keeping its aspect ratio:
     * 1440 by 900 on a 720-wide screen gives 720 by 450. The params are LinearLayout ones, so the
     * view is expected inside a LinearLayout. Otherwise auto_rotate replaces bm with a resized
     * copy from FileUtil. Either way the final bitmap size is stored for Center.
     */
    public void image_scale_rotate(boolean auto_scale, boolean auto_rotate){
        if(auto_scale){
			int _w = MyApp.screen_width;
			int _h = 0;
        	if(_w < bm.getWidth())
        	{
        		_h = (int) ((1.0 * _w / bm.getWidth()) * bm.getHeight());
        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(_w, _h);
        		lp.gravity = Gravity.CENTER_HORIZONTAL;
        		setLayoutParams(lp);
        		setAdjustViewBounds(true);
        		setPadding(2, 2, 2, 2);
        	}
			MyApp.log("auto_scale", _w + "_" + _h + " | " + bm.getWidth() + "_" + bm.getHeight());
        }
        else
        {
        	if(auto_rotate){
        		int[] wh = FileUtil.getImgWidthHeight(bm, MyApp.screen_width, 0.0);
                bm = FileUtil.image_resize(bm, wh[0], wh[1]);
                MyApp.log("auto_rotate", (wh[0]) + "_" + (wh[1]) + " | " + bm.getWidth() + "_" + bm.getHeight());
        	}
        }
        _out_w = bm.getWidth();
        _out_h = bm.getHeight();
    }
    
    /**
     * Carries the token, URL and flags captured by the init call that started it, and its own
     * bitmap until the view takes it.
     */
    private class DownloadThread extends Thread
    {
		/**
		 * Copied when the thread is created, so a later setImageUrl does not change what this
		 * thread fetches.
		 */
		private String imageUrl = NetImageView.this.imageUrl;
		/**
		 * Kept apart from the view's bm until the UI step assigns it, so the view's bitmap changes
		 * only on the UI thread.
		 */
		private Bitmap bm;
		private long _token;
		private boolean load_num, auto_scale, auto_rotate, err_toast, show_err_img;
		
    	public DownloadThread(long t, boolean load_num, boolean auto_scale, boolean auto_rotate, boolean err_toast, boolean err_img)
    	{
    		_token = t;
    		this.load_num = load_num;
    		this.auto_scale = auto_scale;
    		this.auto_rotate = auto_rotate;
    		this.err_toast = err_toast;
    		show_err_img = err_img;
    	}
    	
    	@Override
        public void run()
        {
    		int code = 0;
        	// Done before the cache path is derived, so the cache key matches the URL actually
        	// requested.
        	imageUrl = imageUrl.replace(" ", "%20");
			String target_file = FileUtil.image_get_cache(imageUrl);
			MyApp.log("DownloadThread_imageUrl", imageUrl);
			File imgFile = new File(target_file);
			// A cached file skips the network.
			if(imgFile.exists())
			{
				bm = FileUtil.image_bitmap(imgFile.toString());
			}
			else
			{
				try
				{
					URL aryURI = new URL(imageUrl);
					HttpGet httpRequest = null;
					try
					{
						httpRequest = new HttpGet(aryURI.toURI());
					}catch (URISyntaxException e)
					{
						e.printStackTrace();
					}
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
					HttpEntity response_entity = httpResponse.getEntity();
					InputStream response_stream = response_entity.getContent();
					
					
					// The download goes to this thread's own .tmp file and is renamed, so an
					// interrupted transfer never sits at the cache path. The old tmp file is
					// deleted first.
					String temp_file = FileUtil.image_get_cache(imageUrl + ".tmp" + getId());
					new File(temp_file).delete();
					FileOutputStream file_output = new FileOutputStream(temp_file);
					
					// Progress is bytes so far over the declared length: 512 of 2048 bytes reports
					// 25.
					float response_length = response_entity.getContentLength();
					byte[] buffer = new byte[128];
					long transfered = 0;
                	int buffer_length = 0;

                	while ( (buffer_length = response_stream.read(buffer)) > 0 ) {  
                		file_output.write(buffer, 0, buffer_length);  
                        transfered += buffer_length;
                        if(load_num){
                        	loading_listener.ondownloading((int) (transfered / response_length * 100));
                        }
                	}
                	
                	file_output.close();
                	
                	// An empty response leaves bm null and leads to the failure path below.
                	if(transfered > 0)
                	{
                		new File(target_file).delete();
                		new File(temp_file).renameTo(new File(target_file));
                		
                		bm = FileUtil.image_bitmap(target_file);
                	}
                	else
                	{
                		new File(temp_file).delete();
                	}
                	// The decoded bitmap is written back over the cache file as a JPEG at quality
                	// 100.
                	if(null != bm)
                	{
                    	imgFile.createNewFile();  
        				FileOutputStream fs = new FileOutputStream(imgFile);  
        				bm.compress(Bitmap.CompressFormat.JPEG, 100, fs);  
                        fs.close();
                	}
				} catch (MalformedURLException e)
				{
					MyApp.log("_error", "1" + e.getMessage());
					bm = null;
				} catch (IOException ex)
				{
					MyApp.log("_error", "2" + ex.getMessage() + ":" + code);
					bm = null;
				}catch (Exception e)
				{
					MyApp.log("_error", "3" + e.getMessage());
					e.printStackTrace();
					bm = null;
				}
			}
			
			// Any failure, including a cached file that will not decode, removes the cached copy,
			// reports the error, then either stops or continues with the error picture.
			if(null == bm)
        	{
				String image_local_path = FileUtil.image_get_cache_nonull(imageUrl);
            	if(!Base.isEmpty(image_local_path)){
            		FileUtil.del_files(image_local_path);
            	}
        		if(err_toast){
        			if(load_num){
        				loading_listener.onerror("图片加载失败了！");
        			}else{
        				MyApp.toast("图片加载失败了！");
        			}
            	}
        		if(!show_err_img){
            		return;
            	}
        		bm = FileUtil.image_bitmap(R.drawable.image_loading_err_2);
        	}
			
			// Called on this thread with the cache path, also after an error picture was chosen.
			if(load_num){
				loading_listener.oncomplete(target_file);
			}
			
			// The view is updated on the UI thread only if no newer init has run; if the context
			// was cleared on detach, the call throws and the empty catch drops the result.
			try
			{
			((Activity) context).runOnUiThread(new Runnable() {  
	    		public void run() {  
	    			if(_token == token)
					{
	    				if(null != anim && anim.isRunning()){
	    		    		anim.stop();
	    		    	}
	    		    	anim = null;
	    		    	
	    		    	NetImageView.this.bm = bm;
	    		    	image_scale_rotate(auto_scale, auto_rotate);
	    		    	
	    	        	setImageBitmap(NetImageView.this.bm);
	    	        	Center(true, true);
					}
	    		}  
	    	});
			}catch(Exception ex){}
        }
    }
    
    /**
     * Used when init runs with load_num; for remote images each callback is made from the download
     * thread.
     */
    public static interface OnLoadingListener{
    	/**加载完成*/
    	public abstract void oncomplete(String path);
    	/**下载百分比*/
    	public abstract void ondownloading(int percentage_num);
    	/**下载或加载出错的信息*/
    	public abstract void onerror(String msg);
    }
}
