/*
 * Base class for the app-level Robolectric tests. Before each test it starts and clears the
 * backend, replaces a platform feature flag and waits for MyApp to report its data ready. After
 * each test it resets MyApp's and BaseActivity's static fields. Subclasses drive the real
 * activities through the helpers: launch and next start screens; type, click, answer, choose and
 * context_menu act on views and dialogs; and await, rows and await_toast poll until the UI reaches
 * the expected state. Because replies reach the main looper later, every wait idles the looper and
 * sleeps in a loop rather than checking once.
 */
package com.zalverex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;
import com.zalverex.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Store;

/**
 * Runs the app as Android would under Robolectric, against the backend stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * The backend's data for the current test, emptied in host; tests add accounts and records to
	 * it and read it back to see what the app saved.
	 */
	protected Store store;

	/** The device's media store, listing the photos the test put on the device. */
	public static class Gallery extends ContentProvider {
		/**
		 * Returned for every query, whatever the URI or selection; null makes query return null.
		 * end_process does not reset it, so a value set by one test stays for the next.
		 */
		public static Cursor rows;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are accepted and ignored: insert gives null, and delete and update report no
		 * rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}


	@Before
	public void host() throws Exception {
		// The backend is started and cleared first, so each test begins with an empty store before
		// the app touches it.
		store = Backend.start().reset();
		// Host set-up: LocalActivityManager (the home's tabs) fails on SDK 35 under Robolectric
		// while this platform flag is on.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// Flags reads this static field, so the fake takes effect; flags it does not override fall
		// back to the FeatureFlagsImpl passed in.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// end_process sets this back to false, so every test waits for MyApp's start-up again.
		await(() -> MyApp.isGetIntoData);
	}

	/** A new process starts with fresh static state: this one is dropped. */
	@After
	public void end_process() {
		// Each field goes back to its start-up value, so the next test in the same JVM does not
		// see this test's login or data.
		MyApp.user.clear();
		MyApp.love.clear();
		MyApp.user_temp.clear();
		MyApp.user_data = null;
		MyApp.isLocusPass = true;
		MyApp.isProgramExit = false;
		MyApp.isGetIntoData = false;
		MyApp.xg_reg_status = false;
		// Reflection gets past the fields' private access; left set, they would still refer to
		// this test's dialogs and toast.
		ReflectionHelpers.setStaticField(BaseActivity.class, "progressDialog", null);
		ReflectionHelpers.setStaticField(MyApp.class, "progressDialog", null);
		ReflectionHelpers.setStaticField(MyApp.class, "toast", null);
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	protected static void await(BooleanSupplier condition) {
		// Each 20 ms round first runs every ready main-looper task, so posted replies get handled,
		// and then tests the condition.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and falls through to the failure below.
				break;
			}
		}
		// Reached on timeout or interrupt, so a condition that never holds fails the test instead
		// of hanging it.
		fail("timed out");
	}

	/** Lets the calls in flight come back: the main looper runs for a while. */
	protected static void settle() {
		// About 0.3 s of idling and sleeping; unlike await it never fails, and it is used where
		// nothing visible marks the end.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	protected static <T extends Activity> T launch(Class<T> cls, String... extras) {
		Intent intent = new Intent(MyApp.app, cls);
		// Extras are given as key:value strings such as "love_id:5"; Json.parse reads them and
		// intent_export puts them on the intent.
		Json.parse(extras).intent_export(intent);
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// when this returns.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the activity to start another one, and starts it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Peeking leaves the intent queued; getNextStartedActivity then removes it, so each
		// started intent is taken once.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A different target fails here rather than being built as the wrong class; the intent is
		// used unchanged, so the new activity gets the extras the app set.
		if (!intent.getComponent().getClassName().equals(expected.getName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Logs the account in the way LoginActivity does with the server's reply. */
	protected static void login(String login_id, String password) {
		// Sends uid and pwd through MyApp.http and passes the reply to User.set_user and
		// User.set_love, with no login screen involved.
		Json reply = Json.parse(MyApp.http("/m/login.aspx", "uid:" + login_id, "pwd:" + password));
		User.set_user(reply);
		User.set_love(reply);
	}

	/** Logs in an account still waiting for its home, as LoginActivity does. */
	protected static void login_waiting(String login_id, String password) {
		User.set_user_temp(Json.parse(MyApp.http("/m/login.aspx", "uid:" + login_id, "pwd:" + password)));
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	/** Presses a button of the dialog last shown. */
	protected static void answer(int button) {
		// Requires the dialog to be showing, since the latest one may be an earlier dialog that
		// was dismissed.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reset before the click, so the next answer or choose waits for a newly shown dialog, not
		// this one.
		ShadowAlertDialog.reset();
		dialog.getButton(button).performClick();
		// Runs what the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the chooser last shown. */
	protected static void choose(int item) {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		// Items are picked by list position, counting from 0.
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void await_toast(String text) {
		// Only the latest toast's text is compared; earlier toasts do not count.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A small JPEG on the device's storage, where the camera leaves its photos. */
	protected static String photo(String name) throws IOException {
		// mkdirs creates DCIM if it is missing, and a file of the same name is overwritten.
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		File file = new File(dcim, name);
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** Hands the activity's pending request the picker's answer, as the picker does. */
	protected static void pick(Activity activity, String... files) {
		// The activity's next started intent is taken as the request, so the activity must already
		// have started the picker.
		Intent request = shadowOf(activity).getNextStartedActivity();
		// All paths travel newline-joined in the "files" extra; receiveResult looks up the request
		// code used for that intent and calls the activity's onActivityResult.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("files", String.join("\n", files)));
	}

	/** Hands the result the started activity finished with back to the one that asked for it. */
	protected static void result(Activity from, Activity child) {
		// The child's own launch intent identifies the request; the code and data are those the
		// child set before finishing.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the list's context menu on a row, as a long press does, and picks the titled item; with
	 * no title, the menu must have no items.
	 */
	protected static void context_menu(Activity activity, ListView list, int position, String title) {
		// Built from a freshly made row view, its position and the adapter's item id, as a real
		// long press would give.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		List<MenuItem> items = new ArrayList<>();
		// The proxy menu records each four-argument add(group, id, order, title) as a MenuItem
		// proxy that answers getItemId, getTitle and getMenuInfo; its boolean methods answer false
		// and all others null. Other menu calls return the menu itself where the return type
		// allows it, so chained calls keep working, and null otherwise.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) {
						MenuItem item = (MenuItem) Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[] { MenuItem.class },
								(p, m, a) -> m.getName().equals("getItemId") ? args[1]
										: m.getName().equals("getTitle") ? args[3]
										: m.getName().equals("getMenuInfo") ? info : m.getReturnType() == boolean.class ? false : null);
						items.add(item);
						return item;
					}
					return method.getReturnType().isInstance(proxy) ? proxy : null;
				});
		// The context-menu listener set on the list is read from View's private listener holder,
		// so the app's own menu code builds the menu.
		Object listeners = ReflectionHelpers.getField(list, "mListenerInfo");
		View.OnCreateContextMenuListener creator = ReflectionHelpers.getField(listeners, "mOnCreateContextMenuListener");
		creator.onCreateContextMenu(menu, list, info);
		// A null title passes only on an empty menu; with items present, no title equals null and
		// the loop falls through to the failure.
		if (title == null && items.isEmpty()) {
			return;
		}
		for (MenuItem item : items) {
			if (item.getTitle().toString().equals(title)) {
				// The first item with that title goes to the activity, as a tap on it would.
				activity.onContextItemSelected(item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu item " + title + " in " + items.size());
	}

	/** Waits until the list shows this many rows, footers aside. */
	protected static ListView rows(Activity screen, int count) {
		// Uses R.id.lv_data as the list.
		return rows(screen, R.id.lv_data, count);
	}

	protected static ListView rows(Activity screen, int id, int count) {
		ListView list = (ListView) view(screen, id);
		// Header views are not subtracted; e.g. 10 entries plus a loading footer count as 10.
		await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getFooterViewsCount() == count);
		return list;
	}

	protected static View view(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing id fails here with a clear assertion instead of a later NullPointerException.
		assertNotNull(view);
		return view;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		view(activity, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every text the view shows, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// A hidden or gone view adds nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Depth first: a view's own text comes before its children's; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
