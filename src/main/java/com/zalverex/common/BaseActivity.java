/*
 * Base Android screen class that concrete activities extend: it fills the shared `intent` Json
 * from the launch extras, runs the subclass's create() and oncreate() hooks, and wraps view
 * lookup, reflective text access, click wiring by method name, dialogs and activity launching.
 * Server helpers send a request from a Pthread and post the reply back through MyApp.ui_handler.
 * They then store the reply with MyApp.set under cache_name and pass it to the overridable
 * databand or submit_result. Photo picking starts camera, gallery or UploadPhotoActivity requests
 * whose results onActivityResult sorts by request code into onlocalfiles. The waiting dialog is
 * static, so every instance shares it.
 */
package com.zalverex.common;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.ui.LoginActivity;
import com.zalverex.ui.R;
import com.zalverex.ui.UploadPhotoActivity;
import com.zalverex.ui.UserPhotoFullActivity;
import com.zalverex.widget.CustomProgressDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;

public abstract class BaseActivity extends ActivityGroup {

	/**
	 * Called from onCreate after the intent extras are loaded and before set_style and the
	 * back-button wiring, so it must call layout() for those lookups to find their views.
	 */
	public abstract void create();

	public void oncreate(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A window feature has to be requested before any content view is set, which is why this
		// comes before create().
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Loaded before create() so a subclass can read `intent` while it builds its screen.
		fill_intent_json();
		
		create();
		
		set_style();
		
		onclick(R.id.back, this, "onback");
		
		onclick(R.id.app_top_bar, new PclickListener() {
			public void onclick() {
				// do nothing, so clicks don't pass through the top bar
			}
		});
		
		// Runs after the shared click handlers are attached, so a subclass can replace any of them
		// here.
		oncreate();

	}
	
	public void layout(int layout_resource_id) {
		setContentView(layout_resource_id);
	}

	public View find(int element_id) {
		return findViewById(element_id);
	}

	public TextView text_view(int resource_id) {
		return (TextView) find(resource_id);
	}

	public ImageView image_view(int resource_id) {
		return (ImageView) find(resource_id);
	}

	public Button button(int resource_id) {
		return (Button) find(resource_id);
	}

	public Spinner spinner(int resource_id) {
		return (Spinner) find(resource_id);
	}

	public EditText edit_text(int resource_id) {
		return (EditText) find(resource_id);
	}

	public CheckedTextView chk_view(int resource_id) {
		return (CheckedTextView) find(resource_id);
	}

	public ListView list_view(int resource_id) {
		return (ListView) find(resource_id);
	}

	public ScrollView scroll_view(int resource_id) {
		return (ScrollView) find(resource_id);
	}
	
	public ViewGroup view_group(int resource_id) {
		return (ViewGroup) find(resource_id);
	}
	
	public LinearLayout linear_layout(int resource_id) {
		return (LinearLayout) find(resource_id);
	}
	
	public RelativeLayout relative_layout(int resource_id) {
		return (RelativeLayout) find(resource_id);
	}

	public void show(View v) {
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	public void show(int element_id) {
		show(find(element_id));
	}

	/**
	 * GONE takes the view out of layout so its siblings close up; invisible() below keeps the
	 * space it occupied.
	 */
	public void hide(View v) {
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	public void hide(int element_id) {
		hide(find(element_id));
	}
	
	/** Takes the no-data tip out of layout_list, and shows the list or hides it for a new tip. */
	public void show_list(boolean shown) {
		view_group(R.id.layout_list).removeView(find(R.id.layout_list_no_data));
		if (shown) {
			show(R.id.lv_data);
		} else {
			hide(R.id.lv_data);
		}
	}

	public void invisible(View v) {
		if (v != null) {
			v.setVisibility(View.INVISIBLE);
		}
	}

	public void invisible(int element_id) {
		invisible(find(element_id));
	}

	/**
	 * Looks up a public setTextSize(float) by reflection, so any view that has one works without a
	 * cast; a view without it, or a failing call, is left unchanged with no error.
	 */
	public void text_size(int element_id, float size) {
		View view = find(element_id);
		if (view != null) {
			try {
				Class<?> policeManClass = view.getClass();
				Method sayHello = policeManClass.getMethod("setTextSize", float.class);
				sayHello.invoke(view, size);
			} catch (Exception ext) {
			}
		}

	}

	/**
	 * The getText result is cast to Editable, so only views returning an Editable (such as an
	 * EditText) yield text; any other view, a failed cast or a missing element gives "". The value
	 * is trimmed, so "  abc " comes back as "abc".
	 */
	public String get_text(int element_id) {
		View view = find(element_id);
		String value = "";

		if (view == null) {
			return value;
		}
		try {
			Class<?> policeManClass = view.getClass();
			Method getText = policeManClass.getMethod("getText");
			Editable editable = (Editable) getText.invoke(view);
			value = editable.toString().trim();
		} catch (Exception ext) {
		}

		return value;
	}

	public void set_text(int element_id, String text) {
		View view = find(element_id);

		if (view != null) {
			set_text(view, text);
		}
	}

	/**
	 * A null v fails inside the try at getClass() and is swallowed, like a view with no
	 * setText(CharSequence).
	 */
	public void set_text(View v, String text) {
		try {
			Class<?> policeManClass = v.getClass();
			Method empName = policeManClass.getMethod("setText", CharSequence.class);
			empName.invoke(v, text);
		} catch (Exception ext) {
		}
	}
	
	/**
	 * Empty URLs are skipped before lookup; loading the image is left to FileUtil.download.
	 */
	public void set_image(int element_id, String file_url) {
		if (Base.isEmpty(file_url)) {
			return;
		}
		ImageView image = image_view(element_id);
		if (image != null) {
			FileUtil.download(image, file_url);
		}
	}
	
	public void set_image(int element_id, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		ImageView image = image_view(element_id);
		if (image != null) {
			image.setImageBitmap(bitmap);
		}
	}
	
	public void set_background(int element_id, int resource_id) {
		View v = find(element_id);
		if (v != null) {
			MyApp.invoke_direct(v, "setBackgroundResource", resource_id);
		}
	}
	
	/**
	 * Decodes the resource through FileUtil.image_bitmap and reuses the bitmap overload, which
	 * ignores a null bitmap.
	 */
	public void set_image(int element_id, int resource_id) {
		Bitmap bmp = FileUtil.image_bitmap(resource_id);
		if (bmp != null) {
			set_image(element_id, bmp);
		}
	}
	
	public void set_focus(int element_id) {
		EditText t = edit_text(element_id);
		if (t != null) {
			// Without focusable-in-touch-mode, requestFocus has no effect while the user is
			// touching the screen, and the soft keyboard would have nothing to attach to.
			t.setFocusableInTouchMode(true);
			t.requestFocus();
			
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(t, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	public View inflate(int layout_id) {
		return inflate(layout_id, (ViewGroup) null);
	}
	
	public View inflate(int layout_id, int container_id) {
		return inflate(layout_id, (ViewGroup) find(container_id));
	}
	
	/**
	 * With a non-null vg, LayoutInflater attaches the new layout to vg and returns vg itself
	 * rather than the inflated view; with null the inflated view is returned unattached.
	 */
	public View inflate(int layout_id, ViewGroup vg) {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mInflater == null) {
			return null;
		}
		return mInflater.inflate(layout_id, vg);
	}

	/**
	 * Only a love_style of 1 switches the top bar, back button and action button to blue
	 * drawables; any other value keeps the layout's own backgrounds.
	 */
	public void set_style() {
		if (MyApp.user.num("love_style") == 1) {
			set_background(R.id.app_top_bar, R.drawable.app_top_bar_bg_blue);
			set_background(R.id.back_button, R.drawable.app_btn_blue_back);
			set_background(R.id.action, R.drawable.btn_style_blue);
		}
	}

	/**
	 * The parsed reply is returned even when "i" is -9, after queueing a long toast and a jump to
	 * login on the UI handler, so callers must check -9 themselves, as submit_server_data does.
	 */
	public Json get_data(String result) {
		Json json = Json.parse(result);

		if (json.num("i") == -9) {
			MyApp.ui_handler.post(new Prunnable() {
				public void run() {
					MyApp.dialog_dismiss();
					MyApp.toast("登陆凭证已失效，请重新登陆！", Toast.LENGTH_LONG);
					login();
				}
			});
		}

		return json;
	}

	/**
	 * cache_name is the storage key passed to MyApp.get/set, cache_data the last string bound for
	 * it, and cache_key a value from the server that get_server_data sends back with its next
	 * request.
	 */
	protected String cache_name = "";
	protected String cache_data = "";
    protected String cache_key = "";

	public void load_cache_data() {
		load_cache_data(cache_name);
	}

	/**
	 * Stored text is bound only when it parses with "i" equal to 0; an empty or failed entry
	 * leaves the screen untouched but still records the name and data.
	 */
	public void load_cache_data(String name) {		
		cache_name = name;
		cache_data = MyApp.get(cache_name);
		
		if (!Base.isEmpty(cache_data)){
			Json json = Json.parse(cache_data);
			if (json.num("i") == 0) {
				databand(json);
			}
		}
	}

    public void submit_result(Json json) {
		// to override
	}
	
	public void databand(Json json) {
		// to override
	}

	public void load_data(String data) {
		load_data(data, cache_name);
	}

	/**
	 * Rebinds only when the name or the text differs from the last bound pair. After
	 * load_cache_data("news") has bound a stored reply, an identical reply from the server is
	 * neither stored nor bound again.
	 */
	public void load_data(String data, String temp_cache_name) {
		if (!temp_cache_name.equals(cache_name) || !data.equals(cache_data)) {
			cache_data = data;
			MyApp.set(temp_cache_name, data);
			databand(Json.parse(data));
		}
	}

	public void get_server_data(String url, String... params) {
		get_server_data(url, Json.parse(params));
	}

	/**
	 * The request carries the cache_key saved in the stored copy under cache_name, so cache_name
	 * should be set before this call.
	 */
	public void get_server_data(String url, Json json) {

		new Pthread(url, json) {
			public void run() {
				String local_cache = MyApp.get(cache_name);
				Json ceche_json = Json.parse(local_cache);
				Json json = (Json) params[1];
				
				if (!Base.isEmpty(ceche_json.str("cache_key"))) {
					json.set("cache_key", ceche_json.str("cache_key"));
				}
				
				String result = MyApp.http((String) params[0], json);
				// Inside the Prunnable, params is its own array, so params[0] is the HTTP result,
				// not the URL.
				MyApp.ui_handler.post(new Prunnable(result) {
					public void run() {
						MyApp.dialog_dismiss();
						String result = "" + params[0];
						// A reply of exactly "cache" only dismisses the dialog and leaves the
						// already bound cached data on screen.
						if (!result.equals("cache")) {
							Json json = Json.parse(result);
							if (json.num("i") == 0) {
								cache_key = json.str("cache_key");
								log("cache_key:"+cache_key);
								load_data(result);
							} else {
								if (!Base.isEmpty(json.str("s"))) {
									MyApp.log(result);
									MyApp.toast(json.str("s"));
								}
							}
						}
					}
				});
			}
		};
	}

	public void submit_server_data(String url, String... params) {
		submit_server_data(url, Json.parse(params));
	}

	public void submit_server_data(String url, Json json) {
		// Replies to this form are stored under the activity's current cache_name before binding.
		submit_server_data(url, json, true, cache_name);
	}
	
	public void submit_server_data_nocache(String url, String... params) {
		submit_server_data_nocache(url, Json.parse(params));
	}
	
	public void submit_server_data_nocache(String url, Json json) {
		submit_server_data(url, json, false, "");
	}

	/**
	 * When is_cache is false, every reply except "cache" or an "i" of -9 goes to submit_result,
	 * whether it succeeded or not. When is_cache is true, a reply with "i" of 0 is bound: directly
	 * by databand if temp_cache_name is empty, otherwise stored under that name through load_data.
	 * Any other "i" shows err's text as a toast.
	 */
	public void submit_server_data(String url, Json json, Boolean is_cache, String temp_cache_name) {

		new Pthread(url, json, is_cache, temp_cache_name) {
			public void run() {
				Json json = (Json) params[1];
				String result = MyApp.http((String) params[0], json);
				// The indices shift here: inside this callback params[0] is the result, params[1]
				// the is_cache flag and params[2] the cache name.
				MyApp.ui_handler.post(new Prunnable(result, params[2], params[3]) {
					public void run() {
						MyApp.dialog_dismiss();
						String result = (String) params[0];
						if (!result.equals("cache")) {
							Json json = get_data(result);
							if (json.num("i") != -9) {
								if(!(Boolean) params[1]) {
									submit_result(json);
								} else if (json.num("i") == 0) {
									String temp_cache_name = "" + params[2];
									
									if (Base.isEmpty(temp_cache_name)) {
										databand(json);
									} else {
										cache_key = json.str("cache_key");
										load_data(result, temp_cache_name);
									}
								} else { // show error
									MyApp.log(result);
									MyApp.toast(err(json.str("s")));
								}
							}
						}
					}
				});
			}
		};
	}

	public void onclick(int element_id, Object obj, String method_name, Object... pms) {
		onclick(find(element_id), obj, method_name, pms);
	}

	/**
	 * The target method is named, not referenced, so its name and arguments are only resolved by
	 * MyApp.invoke_direct when the view is clicked; an empty name leaves the view without a
	 * listener.
	 */
	public void onclick(View view, Object obj, String method_name, Object... pms) {
		if (view == null || Base.isEmpty(method_name)) {
			return;
		}
		view.setOnClickListener(new PclickListener(obj, method_name, pms) {
			public void onclick() {
				Object obj = params[0];
				String method_name = (String) params[1];
				Object[] pms = (Object[]) params[2];
				MyApp.invoke_direct(obj, method_name, pms);
			}
		});
	}

	public void onclick(int element_id, String method_name, Object... pms) {
		onclick(element_id, this, method_name, pms);
	}

	public void onclick(int element_id, View.OnClickListener listener) {
		onclick(find(element_id), listener);
	}

	public void onclick(int element_id, Class<?> activity, Json intent) {
		onclick(find(element_id), activity, intent);
	}
	
	/**
	 * The Json is captured now and passed as extras on each click; start_activity sends every key
	 * because no field list is given.
	 */
	public void onclick(View view, final Class<?> activity, final Json intent) {
		if (view == null) {
			return;
		}	
		
		view.setOnClickListener(new PclickListener(activity, intent) {
			public void onclick() {
				Class<?> activity = (Class<?>) params[0];
				Json json = (Json) params[1];
				
				start_activity(activity, json);
			}
		});
	}

	public void onclick(int element_id, Class<?> activity) {
		onclick(element_id, activity, new Json());
	}

	public void onclick(View v, View.OnClickListener listener) {
		if (v == null || listener == null) {
			return;
		}
		v.setOnClickListener(listener);
	}
	
	public void onclick_for_result(int element_id, Class<?> activity, int request_code, Json data) {
		View view = find(element_id);
		if (view == null) {
			return;
		}
		view.setOnClickListener(new PclickListener(activity, request_code, data) {
			public void onclick() {
				Class<?> activity = (Class<?>) params[0];
				int request_code = (Integer) params[1];
				Json json = (Json) params[2];
				
				start_activity_for_result(activity, request_code, json);
			}
		});
	}

	/**
	 * Returns false after opening LoginActivity and finishing this screen, so callers can stop
	 * their action when the user is not logged in.
	 */
	public boolean is_login() {
		boolean login = User.isLogin();
		if (!login) {
			start_activity(LoginActivity.class, true);
		}
		return login;
	}
	
	/**
	 * Fewer than two paths opens nothing. Two paths "a.jpg" and "b.jpg" become the single string
	 * "url:a.jpg\nb.jpg", which Json.parse turns into the viewer's extras.
	 */
	public void start_activity_viewer(String... files) {
		String input_files = "";
		if (files.length < 2) {
            return;
		}
		input_files += "url:";
		for (int i = 0; i < files.length; i++) {
			if (i > 0) {
				input_files += "\n";
			}
			input_files += files[i];
		}
		start_activity(UserPhotoFullActivity.class, Json.parse(input_files));
	}
	
	/**
	 * These request codes route results in onActivityResult; any other code a subclass uses goes
	 * to onactivityresult instead.
	 */
	protected static final int UPLOAD_FILE_CAMERA = 8653;
	
	protected static final int UPLOAD_FILE_FOLDER = 8654;
	
	protected static final int UPLOAD_FILE_LIST = 8655;
	
	/**
	 * The options travel as "key:value" strings, for example "multiple:yes" and "max_count:0" from
	 * the one-argument overload.
	 */
	public void start_activity_select_local_files(boolean enable_multiple_selection, StringArray selected_files, int max_count) {
		start_activity_for_result(UploadPhotoActivity.class, UPLOAD_FILE_LIST, "multiple:" + (enable_multiple_selection?"yes":"no"),
				"files:" + selected_files.to_str(), "max_count:" + max_count);
	}
	
	public void start_activity_select_local_files(boolean enable_multiple_selection) {
		start_activity_select_local_files(enable_multiple_selection, new StringArray(), 0);
	}
	
	public void start_activity_select_local_files() {
		start_activity_select_local_files(true);
	}

	/**
	 * The named method is invoked with no arguments both when the field is clicked and after every
	 * text change, including changes made by set_text.
	 */
	public void ontextchanged(int element_id, final Object obj, final String method_name) {
		
		EditText view = edit_text(element_id);
		
		if (view == null) {
			return;
		}
		
		view.setOnClickListener(new PclickListener(obj, method_name) {
			public void onclick() {
				MyApp.invoke_direct(params[0], (String) params[1]);
			}
		});
		
		view.addTextChangedListener(new PtextWatcher(obj, method_name) {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				MyApp.invoke_direct(params[0], (String) params[1]);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}		
		});
	}

	/**
	 * Static, so one waiting dialog is shared across all BaseActivity instances and outlives the
	 * activity that showed it.
	 */
	static protected ProgressDialog  dialog_waiting = null;
	
	private static CustomProgressDialog progressDialog = null;

	final protected Context context = this;

	public void dialog_waiting_show() {
		dialog_waiting_show("正在执行中...", true);
	}

	public void dialog_waiting_show(String msg) {
		dialog_waiting_show(msg, true);
	}
	
	/**
	 * A dialog is built only when none exists, so while one is alive a new message or cancel flag
	 * is ignored and the existing dialog is simply shown again.
	 */
	public void dialog_waiting_show(String msg,boolean isCanel) {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(context, isCanel);
			progressDialog.setMessage(msg);
		}

		progressDialog.show();
	}

	/**
	 * Clearing the reference makes the next show build a fresh dialog bound to the calling
	 * activity's context.
	 */
	public void dialog_waiting_hide() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	public void dialog_waiting(Object obj, String method_name, String message, Object... pms) {
		dialog_waiting(true, obj, method_name, message, pms);
	}

	/**
	 * The dialog is hidden only after the named method returns on the Pthread, so a long call
	 * keeps it on screen for the whole run.
	 */
	public void dialog_waiting(Boolean isCanel, final Object obj, final String method_name, String message, final Object... pms) {
		dialog_waiting_show(message, isCanel);
		new Pthread(obj, method_name, pms) {
			public void run() {
				Object obj = params[0];
				String method_name = (String) params[1];
				Object[] pms = (Object[]) params[2];

				MyApp.invoke_direct(obj, method_name, pms);
				dialog_waiting_hide();
			}
		};
	}
	
	public void dialog_alert(String title, String message) {
		dialog_alert(title, message, "确定");
	}

	public void dialog_alert(String title, String body, String btn_text) {
		dialog_alert(title, body, btn_text, context, null);
	}

	/**
	 * With an empty callback the button gets no listener and just closes the dialog; an empty
	 * title leaves the dialog without a title.
	 */
	public void dialog_alert(String title, String body, String btn_text, final Object obj, final String callback) {
		
		PdialogListener listener = null;
				
		if (!Base.isEmpty(callback)) {			
			listener = new PdialogListener(obj, callback) {
				public void onclick(int item) {
					MyApp.invoke_direct(params[0], (String) params[1]);
				}
			};
		}
		
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		
		if (!Base.isEmpty(title)) {
			ad.setTitle(title);
		}
		
		ad.setMessage(body);
		ad.setPositiveButton(btn_text, listener);
		ad.create().show();
	}

	public void dialog_alert(String message) {
		dialog_alert("", message, "确定");
	}

	/**
	 * The callback is invoked with the tapped position, so choosing the second option passes 1.
	 */
	public void dialog_chooser(String title, Object obj, String callback, String... options) {

		PdialogListener listener = new PdialogListener(obj, callback) {
			public void onclick(int item) {
				MyApp.invoke_direct(params[0], (String) params[1], item);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (Base.isEmpty(title)) {
			builder.setTitle("请选择");
		} else {
			builder.setTitle(title);
		}
		builder.setItems(options, listener);
		builder.create().show();
	}
	
	public void dialog_yes_or_no(String body, String yes, String no, Object obj, String callback, Object... callback_params) {
		dialog_yes_or_no(body, yes, no, false, obj, callback, callback_params);
	}

	/**
	 * When is_thread is true the callback runs on a new Pthread instead of the UI thread; the
	 * negative button only closes the dialog.
	 */
	public void dialog_yes_or_no(String body, String yes, String no, final Boolean is_thread, final Object obj, final String callback, final Object... callback_params) {

		PdialogListener listener = new PdialogListener(obj, callback, callback_params, is_thread) {
			public void onclick(int item) {
				// params follows the constructor order above, so index 3 is the thread flag.
				if ((Boolean) params[3]) {
					new Pthread(params[0], params[1], params[2]) {
						public void run() {
							MyApp.invoke_direct(params[0], (String) params[1], (Object[]) params[2]);
						}
					};
				} else {
					MyApp.invoke_direct(params[0], (String) params[1], (Object[]) params[2]);
				}
			}

		};

		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("询问");
		ad.setMessage(body);
		ad.setPositiveButton(yes, listener);
		ad.setNegativeButton(no, null);
		ad.create().show();
	}

	public void dialog_yes_or_no_login() {
		dialog_yes_or_no("登陆后才能进行相关操作哦", "马上登陆", "稍后再说", context, "login");
	}

	/**
	 * The first two buttons invoke their own callbacks with the same callback_params; the third
	 * only closes the dialog.
	 */
	public void dialog_three(String body, String btn1_txt, String btn2_txt, String btn3_txt, Object obj, String btn1_callback, String btn2_callback,
			Object... callback_params) {

		PdialogListener listener1 = new PdialogListener(obj, btn1_callback, callback_params) {
			public void onclick(int item) {
				MyApp.invoke_direct(params[0], (String) params[1], (Object[]) params[2]);
			}
		};

		PdialogListener listener2 = new PdialogListener(obj, btn2_callback, callback_params) {
			public void onclick(int item) {
				MyApp.invoke_direct(params[0], (String) params[1], (Object[]) params[2]);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("询问");
		builder.setMessage(body);
		builder.setPositiveButton(btn1_txt, listener1);
		builder.setNeutralButton(btn2_txt, listener2);
		builder.setNegativeButton(btn3_txt, null);
		Dialog noticeDialog = builder.create();
		noticeDialog.show();

	}

	public boolean onback() {
		finish();
		return true;
	}

	/**
	 * Back goes through onback so subclasses can override it; other keys return false without
	 * reaching super, so they are reported unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onback();
		} else {
			return false;
		}
	}

	/**
	 * With no field names, every key of json is copied; each value is written as a string through
	 * json.str. When is_finish is true this screen finishes right after the new one starts.
	 */
	public void start_activity(Class<?> activity, Boolean is_finish, Json json, String... fields) {
		Intent intent = new Intent(BaseActivity.this, activity);

		if (fields.length == 0) {
			fields = json.key_names();
		}

		for (int i = 0; i < fields.length; i++) {
			intent.putExtra(fields[i], json.str(fields[i]));
		}

		startActivity(intent);
		if (is_finish) {
			finish();
		}
	}

	/**
	 * Only the listed fields are copied into a new Json, which is then sent whole because no field
	 * list is passed on.
	 */
	public void start_activity(Class<?> activity, Json json, String... fields) {
		Json data = new Json();
		data.copy(json, fields);
		start_activity(activity, false, data);
	}

	public void start_activity(Class<?> activity, Boolean is_finish) {
		start_activity(activity, is_finish, Json.parse());
	}

	public void start_activity(Class<?> activity) {
		start_activity(activity, false, Json.parse());
	}

	/**
	 * Unlike start_activity, extras are written by data.intent_export rather than key by key as
	 * strings.
	 */
	public void start_activity_for_result(Class<?> activity, int request_code, Json data) {
		Intent intent = new Intent(BaseActivity.this, activity);
		if (data != null) {
			data.intent_export(intent);
		}
		startActivityForResult(intent, request_code);
	}

	public void start_activity_for_result(Class<?> activity, int request_code, String... data) {
		start_activity_for_result(activity, request_code, Json.parse(data));
	}

	/**
	 * The reply Intent uses ACTION_PICK and always reports RESULT_OK to the caller.
	 */
	public void start_activity_set_result(Boolean is_finish, Json data) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		if (data != null) {
			data.intent_export(intent);
		}
		setResult(RESULT_OK, intent);
		if (is_finish) {
			finish();
		}
	}

	/**
	 * Kept between start_activity_camera and onActivityResult so the captured file can be found
	 * again.
	 */
	private String camera_image_name = "";

	public void start_activity_camera() {
		// The UUID keeps each capture's name distinct; any existing file of that name is deleted
		// so the later exists() check reflects only this capture.
		camera_image_name = "camera_"+Base.uuid()+".jpg";
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file_pic = new File(FileUtil.upload, camera_image_name);
		if (file_pic.exists()) {
			file_pic.delete();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file_pic));
		startActivityForResult(intent, UPLOAD_FILE_CAMERA);
	}

	public void onlocalfiles(String... image_file) {
		// to override
	}

	public void upload_file_list() {
		// to override
	}

	/**
	 * The photo panel compares these counts; current_file_count is not changed here, so subclasses
	 * must keep it current.
	 */
	public int current_file_count = 0;

	public int max_file_count = 5;

	public void form_photo_panel() {
		set_file_count();

		onclick(R.id.tv_hide_photo_form_panel, new PclickListener() {

			public void onclick() {
				hide(R.id.layout_photo_form);
			}
		});

		onclick(R.id.btn_upload_filelist, new PclickListener() {

			public void onclick() {
				set_file_count();
				upload_file_list();
			}
		});

		onclick(R.id.btn_upload_filefolder, new PclickListener() {

			public void onclick() {
				// The folder button checks the limit without refreshing the count label first,
				// unlike the camera button.
				if (current_file_count >= max_file_count) {
					MyApp.toast("文件个数超过限制！", Toast.LENGTH_SHORT);
					return;
				}

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, UPLOAD_FILE_FOLDER);
			}
		});

		onclick(R.id.btn_upload_camera, new PclickListener() {

			public void onclick() {
				set_file_count();
				if (current_file_count >= max_file_count) {
					MyApp.toast("文件个数超过限制！", Toast.LENGTH_SHORT);
					return;
				}

				start_activity_camera();
			}
		});
	}

	/**
	 * With no files the label shows only the maximum; with 2 of 5 it shows "2 / 5".
	 */
	public void set_file_count() {
		if (current_file_count == 0) {
			set_text(R.id.tv_max_photo_count, "（最多" + max_file_count + "张）");
		} else {
			set_text(R.id.tv_max_photo_count, "（" + current_file_count + " / " + max_file_count + "张）");
		}
	}

	public void onresult(int requestCode, Intent data) {
		// to override
	}
	
	public void onactivityresult(int requestCode, Intent data) {
		// to override
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		log(requestCode + " | " + resultCode);

		// Called for every result, including cancelled ones, before the RESULT_OK filtering below.
		onresult(requestCode, data);

		if (resultCode == RESULT_OK) {

			if (requestCode == UPLOAD_FILE_LIST) {
				// UploadPhotoActivity returns its paths newline-joined in "files", so
				// "a.jpg\nb.jpg" reaches onlocalfiles as two arguments.
				onlocalfiles(data.getStringExtra("files").split("\n"));	
				log(data.getStringExtra("files"));
			} else if (requestCode == UPLOAD_FILE_FOLDER) { // from album
				Uri originalUri = data.getData();
				if (originalUri != null) {
					String filePath;
					String[] proj = { MediaStore.Images.Media.DATA };
					// The gallery Uri is resolved to a file path through the media DATA column;
					// when the query returns no cursor, the Uri's own path is used. Only a path
					// that exists is passed on.
					Cursor cur = managedQuery(originalUri, proj, null, null, null);
					if (cur != null) {
						int column_index = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cur.moveToFirst();
						filePath = cur.getString(column_index);
					} else {
						filePath = originalUri.getPath();
					}
					log("upimg1", filePath);
					File file_pic = new File(filePath);

					if (file_pic.exists()) {
						onlocalfiles(filePath);
					}
				}

			} else if (requestCode == UPLOAD_FILE_CAMERA) { // from camera

				// The camera writes to the EXTRA_OUTPUT file named at launch, so success is judged
				// by that file existing, not by data.
				File file_pic = new File(FileUtil.upload, camera_image_name);

				if (file_pic.exists()) {
					onlocalfiles(FileUtil.upload+camera_image_name);
				}
			} else {
				onactivityresult(requestCode, data);
			}
		}
	}
	
	protected final Json intent = new Json();
	
	/**
	 * Cleared first so keys from an earlier Intent do not linger. It runs in both onCreate and
	 * onStart, so a first launch fills it twice.
	 */
	public void fill_intent_json() {
		intent.clear();
		Intent itt = getIntent();
		if (itt != null) {
			Bundle bundle = itt.getExtras();
			if (bundle != null) {
				Set<String> keys = bundle.keySet();
				for (String key : keys) {
					intent.set(key, bundle.get(key));
				}
			}
		}
	}
	
	public void onstart(){
	}
	
	protected boolean onstart_no_call = false;
	
	@Override 
	protected void onStart() {
		super.onStart();
		
		// While MyApp.isProgramExit is set, each BaseActivity that starts again finishes
		// immediately, without refreshing extras or calling onstart.
		if (MyApp.isProgramExit) {
			finish();
		} else {
			fill_intent_json();
			// Subclasses set onstart_no_call to skip the onstart hook while still getting fresh
			// intent extras.
			if (!onstart_no_call) {
				onstart();
			}
		}
	}
	
	public void ondestroy() { }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Because the dialog is static, this also closes a waiting dialog shown by another
		// BaseActivity.
		dialog_waiting_hide();
		
		ondestroy();
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context-menu clicks reach the list adapter only when a subclass has assigned adaptor.
		if (adaptor != null) {
			adaptor.context_menu_click(item);
		}
		return super.onContextItemSelected(item);
	}
	
	public LinearLayout createLayout(final int width, final int height, final int iOrientation) {
		final LinearLayout lay = new LinearLayout(this);
		
		lay.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		lay.setOrientation(iOrientation);
			
		return lay;
	}
	
	public void show_key() {
		InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
		// toggleSoftInput flips the keyboard state, so calling this while the keyboard is up hides
		// it.
		m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void hide_key(View... views) {		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Views are ignored unless the input method is active; null entries are skipped.
		if (imm.isActive()) {
			for (View v : views) {
				if (v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				}
			}
		}
	}
		
	protected ListAdapter adaptor = null;
	
	public void login() {
		start_activity(LoginActivity.class);
	}
	
	public void logout() {
		// The logout request is built while the session still names the user, then the local
		// login state is cleared before the request is handed to a Pthread.
		final String url = MyApp.get_url("/m/login.aspx?logout=yes");
		User.logout();
		new Pthread() {
			
			@Override
			public void run() {			
				MyApp.http(url);
			}
		};
		// Navigation happens at once without waiting for the Pthread request to finish.
		start_activity(LoginActivity.class);
		finish();
	}	
	
	public void log(String msg) {
		// The tag carries the concrete subclass name, so logs can be filtered per screen.
		log("qlv77_"+this.getClass().getName(), msg);
	}
	
	public void log(String tag, String msg) {
		if (MyApp.is_debug) {
			// Nothing is logged unless MyApp.is_debug is set; the concatenation writes a null
			// message as "null".
			Log.v(tag, ""+msg);
		}
	}
	
	public void act_finish(){
		finish();
	}
	
	public String err(String str) {
		// An empty server message is replaced by one generic text when MyApp reports the network
		// available and by another when it does not; a non-empty message is returned unchanged.
		if (Base.isEmpty(str)) {
			if (MyApp.networkAvailable(context)) {
				str = "出现错误";
			} else {
				str = "网络未打开";
			}
		}
		return str;
	}
}
