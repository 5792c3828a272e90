/*
 * Checks the couple's home screen: header texts, per-tab counts and contents, each tab's
 * empty-state tip, the side panels, the function sheet, the options menu and back-key handling.
 * open_home seeds one home with a name, a description, one blog entry, one album holding one photo
 * and one note, then logs in as its first partner and opens the home. tab_shows switches tabs by
 * key and waits until the child activity's window contains the expected text.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.zalverex.AppTest;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.BaseTabActivity;
import com.zalverex.common.MyApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Store;

public class HomeTest extends AppTest {

	private Qlv77Activity open_home() {
		Store.Love love = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		love.name = "我们的家";
		love.desc = "在一起的第一年";
		Store.User adam = store.user("adam");
		store.add_blog(adam, "今天去看海了", List.of());
		store.add_photo(adam, store.add_album(love.id, "旅行", ""), "sea.jpg", new byte[] { 1, 2, 3 });
		store.add_note(love.id, null, "小林", "祝你们幸福");
		login("adam", "pw1");
		return launch(Qlv77Activity.class);
	}

	private void tab_shows(BaseTabActivity home, int tab, String text) {
		home.tab_switch(home.tabs.get(tab).key);
		Activity child = home.current_activity();
		await(() -> texts(child.getWindow().getDecorView()).contains(text));
	}

	@Test
	public void homeShowsTheCouplesNameCountsAndTabs() {
		Qlv77Activity home = open_home();
		assertEquals("我们的家", text(home, R.id.title));
		assertEquals("在一起的第一年", text(home, R.id.tv_desc));
		// The signed-in account id is shown in brackets.
		assertEquals("(adam)", text(home, R.id.userName));
		for (int tab = 0; tab < 3; tab++) {
			// Each of the first three tabs carries a count of 1, matching the single blog entry,
			// album and note seeded.
			assertEquals("1", text(home.tabs.get(tab).tab, R.id.userTagNum));
		}
		tab_shows(home, 0, "今天去看海了");
		// The album tab lists the album name followed by its photo count in brackets.
		tab_shows(home, 1, "旅行 (1)");
		tab_shows(home, 2, "祝你们幸福");
	}

	@Test
	public void newHomesTabsShowTipsUntilTheyHaveRows() throws Exception {
		Store.Love love = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		Store.Love theirs = store.add_couple("theirs", "carl", "pw", "dora", "pw");
		login("adam", "pw1");
		// The three tab screens are started directly with the home's id rather than inside the
		// home, so each one can be reloaded on its own.
		BaseActivity[] tabs = { launch(UserBlogIndexActivity.class, "love_id:" + love.id),
				launch(UserPhotoIndexActivity.class, "love_id:" + love.id), launch(UserNoteIndexActivity.class, "love_id:" + love.id) };
		String[] tips = { "您还没有发布碎片哦", "点击下方红心", "还暂时没有收到朋友们的祝福" };
		for (int i = 0; i < 3; i++) {
			View screen = tabs[i].getWindow().getDecorView();
			String tip = tips[i];
			// While a tab has no rows it shows its own tip.
			await(() -> texts(screen).contains(tip));
		}
		store.add_blog(store.user("eve"), "她写的第一条", List.of());
		store.add_photo(store.user("eve"), store.add_album(love.id, "第一本", ""), "a.jpg", new byte[] { 1 });
		store.add_note(love.id, theirs, "卡尔", "祝你们幸福");
		for (int i = 0; i < 3; i++) {
			// onstart reloads the tab; once it holds a row, its tip must be gone.
			tabs[i].onstart();
			rows(tabs[i], 1);
			assertFalse(texts(tabs[i].getWindow().getDecorView()).contains(tips[i]));
		}
	}

	/**
	 * Reads a TextView inside any view; it is used for tab headers, which are views rather than
	 * activities.
	 */
	private static String text(View parent, int id) {
		return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void panelsSheetMenuAndBackOpenWhatTheyShould() {
		Qlv77Activity home = open_home();
		// The left footer button toggles the left panel: the first click shows it and the second
		// hides it.
		click(home, R.id.footer_left_btn_layout);
		assertEquals(View.VISIBLE, view(home, R.id.homeLeft).getVisibility());
		click(home, R.id.footer_left_btn_layout);
		assertEquals(View.GONE, view(home, R.id.homeLeft).getVisibility());
		click(home, R.id.footer_right_btn_layout);
		ListView apps = (ListView) view(home, R.id.lv_right_apps);
		assertEquals(3, apps.getAdapter().getCount());
		// A row reused for an entry with fewer marks shows only that entry's.
		View reused = apps.getAdapter().getView(0, apps.getAdapter().getView(2, null, apps), apps);
		assertEquals(View.GONE, reused.findViewById(R.id.icon_new).getVisibility());
		// Position 0 with id 1 opens the article list with c_type "1".
		apps.performItemClick(null, 0, 1);
		assertEquals("1", next(home, IndexBookListActivity.class).getIntent().getStringExtra("c_type"));

		int[] functions = { R.id.layout_footbar_function_addblog, R.id.layout_footbar_function_addphoto,
				R.id.layout_footbar_function_blogs, R.id.layout_footbar_function_photomanage,
				R.id.layout_footbar_function_memorialday, R.id.layout_footbar_function_notepad,
				R.id.layout_footbar_function_notify, R.id.layout_footbar_function_feedback };
		Class<?>[] screens = { UserBlogPostActivity.class, UserPhotoPostActivity.class, UserBlogLogsActivity.class,
				UserPhotoFoldersActivity.class, MemorialDayListActivity.class, NotepadsActivity.class,
				NotifyListActivity.class, FeedbacksActivity.class };
		// Each pass reopens the function sheet, taps one entry and checks the class of the started
		// screen. Building that screen from the captured intent then shows it does not finish
		// straight away.
		for (int i = 0; i < functions.length; i++) {
			click(home, R.id.bottom_home_layout_execs);
			Dialog sheet = ShadowDialog.getLatestDialog();
			sheet.findViewById(functions[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i].asSubclass(Activity.class), started).setup().get();
			assertTrue(!screen.isFinishing());
		}

		// The top back button reopens the home with is_show_toast "1".
		click(home, R.id.back);
		assertEquals("1", next(home, Qlv77Activity.class).getIntent().getStringExtra("is_show_toast"));
		// Menu item 3 opens the help screen.
		shadowOf(home).clickMenuItem(3);
		next(home, HelpActivity.class);
		// The open panel closes first, then two presses exit.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The right panel is still open from the footer click above, so this first press only
		// hides it.
		assertEquals(View.GONE, view(home, R.id.homeRight).getVisibility());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The press after that leaves the activity running; the next one finishes it and sets the
		// exit flag.
		assertTrue(!home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(home.isFinishing() && MyApp.isProgramExit);
	}
}
