/*
 * Runs HTTP transfers that report through overridable callbacks: oncomplete, onuploading,
 * ondownloading and onerror. access sends a multipart POST built from a Json by
 * MultipartRequestEntity, whose writeTo counts written bytes through CountingOutputStream to
 * produce upload percentages, then either saves the response body to a file or passes its text on.
 * down serves a cached copy when one exists and otherwise fetches with a GET. Failures never throw
 * to the caller; they arrive through onerror.
 */
package com.zalverex.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/** 具有进度显示的上传下载类 */
public class DataProgress {
	/**
	 * Set by down(url, filename) and read by later access calls on the same instance; when empty,
	 * access saves to the cache path derived from the URL.
	 */
	private String default_save_path="";
	public Object[] params;
	public DataProgress(Object...params){
		super();
		this.params=params;
	}
	public void oncomplete(String filename){}
	public void onuploading(int percentage){}
	public void ondownloading(int percentage){}
	public void onerror(String content){}
	/**
	 * down equal to 0 saves the response body to a file, any other value hands back the body text;
	 * an empty URL returns with no callback.
	 */
	public void access(int down,String web_url,Json data){
		if(Base.isEmpty(web_url))return;
		// A leading slash is resolved against a fixed site host.
		if(web_url.startsWith("/"))web_url="http://www.site.example"+web_url;
		String save_path=default_save_path;
		if(Base.isEmpty(save_path))save_path=FileUtil.image_get_cache(web_url);
		HttpClient client=new DefaultHttpClient();  
        HttpPost post;
        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, MyApp.user_agent());
        // 600*1000 ms is ten minutes, used for connecting and for each socket read.
        final int REQUEST_TIMEOUT = 600*1000;  
        final int SO_TIMEOUT = 600*1000; 
        HttpParams httpParameters =client.getParams();  
        HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);  
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);  
        MultipartRequestEntity request_entity=new MultipartRequestEntity(HttpMultipartMode.BROWSER_COMPATIBLE, data);
        post=new HttpPost(web_url);
        post.setEntity(request_entity);
        MyApp.log("web_url",web_url+" | "+default_save_path);
        // The per-URL lock from MyApp.lock is held through the request and released only after the
        // cleanup below.
        Lock lock=MyApp.lock(web_url);lock.lock();
        try {				
			HttpResponse response=client.execute(post,new BasicHttpContext());
			int http_status=response.getStatusLine().getStatusCode();
			// A non-200 body is drained, then the thrown message reaches onerror through the
			// catch.
			if (http_status != HttpStatus.SC_OK) {
				EntityUtils.toString(response.getEntity());
				throw new Exception("网络传输错误!");
			} else {
				if(down==0){
					HttpEntity entity=response.getEntity();
					InputStream in = entity.getContent();
					
					// Writing to a .tmp sibling and renaming means the target is only replaced
					// when at least one byte arrived; an empty body deletes the temp file and
					// fires neither oncomplete nor onerror.
					String fn=FileUtil.image_get_cache(web_url+".tmp");
					new File(fn).delete();
					FileOutputStream out=new FileOutputStream(fn);
					// getContentLength is -1 when unknown, which makes the percentages negative;
					// with a length of 256, reading 64 bytes reports 25.
					float length = entity.getContentLength();
					byte[] buffer = new byte[128];
					long total_read_length=0;
					while (true) {
						int r = in.read(buffer);
						if (r <= 0)break;
						out.write(buffer,0,r);
						total_read_length+=r;
						ondownloading((int)(total_read_length/ length*100));
					}
					out.close();
					if(total_read_length>0){
						new File(save_path).delete();
						new File(fn).renameTo(new File(save_path));
						oncomplete(save_path);
					}else new File(fn).delete();
				}else{
					// Here oncomplete receives the decoded UTF-8 response text, not a file name.
					String response_content=EntityUtils.toString(response.getEntity(),"UTF-8");
					oncomplete(response_content);
				}
			}
		} catch (Exception e) { 
			MyApp.log("data_progress_http1", "exception");
			e.printStackTrace();
			onerror(e.getMessage());
		}
        // Reached after success or a caught exception: closes the client, deletes generated upload
        // files and unlocks.
        client.getConnectionManager().shutdown();
        request_entity.clean();
        lock.unlock();
	}
	
	public void upload(String web_url, Json data){
		access(1, web_url, data);
	}
	public void down(String web_url){
		down(web_url,FileUtil.image_get_cache(web_url));
	}
	public void down(String web_url,String filename){
		default_save_path=filename;
		new File(FileUtil.down).mkdirs();
		if(web_url.startsWith("/"))web_url="http://www.site.example"+web_url;
		// Spaces are encoded before the cache lookup and the request, so both use the %20 form.
		web_url=web_url.replace(" ", "%20");
		File f=FileUtil.image_get(web_url);
		if(f.exists()){
			try{
				// File.compareTo compares path names; when the cache file already is the target,
				// nothing is copied but oncomplete still fires.
				if(f.compareTo(new File(filename))!=0){
					InputStream in=new FileInputStream(f);
					OutputStream out=new FileOutputStream(filename);
					byte[] buffer=new byte[8192];
					for(int r;(r=in.read(buffer))>0;)out.write(buffer,0,r);
					in.close();
					out.close();
				}
				oncomplete(filename);
			}catch(IOException e){
				onerror(e.getMessage());
			}
		}else{
			try{
				URL aryURI = new URL(web_url);
				HttpGet httpRequest = null;
				try {
					httpRequest = new HttpGet(aryURI.toURI());
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
				DefaultHttpClient httpclient = new DefaultHttpClient();  
				HttpResponse response = httpclient.execute(httpRequest);  
				HttpEntity entity=response.getEntity();
				InputStream in = entity.getContent();
				
				String fn=FileUtil.image_get_cache(web_url+".tmp");
				new File(fn).delete();
				FileOutputStream out=new FileOutputStream(fn);
				float length = entity.getContentLength();
				byte[] buffer = new byte[128];
				long total_read_length=0;
				while (true) {
					int r = in.read(buffer);
					if (r <= 0)break;
					out.write(buffer,0,r);
					total_read_length+=r;
					ondownloading((int)(total_read_length/length*100));
				}
				out.close();
				if(total_read_length>0){
					new File(filename).delete();
					new File(fn).renameTo(new File(filename));
					oncomplete(filename);
				}else new File(fn).delete();
			}catch (Exception e){
				MyApp.log("data_progress_http", "exception");
				e.printStackTrace();
				onerror(e.getMessage());
			}
		}
	}

	/**
	 * Passes every write through and reports the running byte total to ontransfer after each one.
	 */
	public static class CountingOutputStream extends FilterOutputStream {
        private long transfered;
        public CountingOutputStream(final OutputStream out) {
            super(out);
            this.transfered = 0;
        }

        public void write(final byte[] b, final int off, final int len) throws IOException {
            out.write(b, off, len);
            fire_progress_event(len);
        }

        public void write(final int b) throws IOException {
            out.write(b);
            fire_progress_event(1);
        }

        public void fire_progress_event(long write_count) {
        	 this.transfered += write_count;
             ontransfer(this.transfered);
        }

        public void ontransfer(long transfered){}
    }

    /**
     * Inner class so writeTo can reach the outer instance's onuploading; files that add_file
     * generated are recorded for clean.
     */
    public class MultipartRequestEntity extends MultipartEntity{
    	ArrayList<String>temp_uploading_files=new ArrayList<String>();
		public MultipartRequestEntity(final HttpMultipartMode mode, Json data) {
	        super(mode);
	        // With null data no parts are added, not even user_id and token.
	        if(data!=null){
		        add_str("user_id", MyApp.user.str("user_id"));
				add_str("token", MyApp.user.str("token"));
		        for(Iterator<?> it=data.keys();it.hasNext();){
		        	String key=(String) it.next();
		        	String value=data.str(key);
		        	if(value.length()<=0)continue;
		        	// files is tested before file because it also starts with file. Each line of a
		        	// files value becomes its own indexed part: a value of a.jpg, newline,
		        	// {"id":"7"} yields files[0] as a file part for a.jpg and files[1] as the
		        	// string 7.
		        	if(key.startsWith("files")){
		        		String[]lines=value.split("\n");
		        		for (int k = 0; k < lines.length; k++) {
		        			if(lines[k].startsWith("{")){
		        				Json file=Json.parse(lines[k]);
		        				add_str(key+"["+k+"]", file.str("id"));
		        			}else add_file(key+"["+k+"]",lines[k]);
						}
		        	}else if(key.startsWith("file")){
	            		add_file(key,value);
		        	}else add_str(key,value);
		        }
	        }
	    }
		
		@Override
	    public void writeTo(final OutputStream outstream) throws IOException {
			super.writeTo(new CountingOutputStream(outstream) {
		        @Override
		        public void ontransfer(long transfered) {
		            // Percentage of bytes written over the entity's content length; 512 of 2048
		            // bytes reports 25.
		            DataProgress.this.onuploading((int)((float)transfered/MultipartRequestEntity.this.getContentLength()*100));
		        }
		    });
	    }

		public void add_file(String key,String path){
			// The path goes through FileUtil.WriteFileEx with MyApp.photo_wh; an empty result
			// drops the part, and a result differing from path is remembered for deletion.
			String filename=FileUtil.WriteFileEx(MyApp.app, path, MyApp.photo_wh[0], MyApp.photo_wh[1], 0);
			if(!Base.isEmpty(filename)){
				addPart(key, new FileBody(new File(filename),"image/jpg"));
				if(!filename.equals(path))temp_uploading_files.add(filename);
			}
		}

		public void add_str(String key,String value){
			try {
				// A StringBody that fails to build is silently left out of the form.
				addPart(key, new StringBody(value,Charset.forName("UTF-8")));
			} catch (Exception e) {}
		}

		public void clean(){
			// Deletes only generated files, never the caller's original paths.
			for (int i = 0; i < temp_uploading_files.size(); i++) {
				FileUtil.del_files(temp_uploading_files.get(i));
			}
		}
    }
}
