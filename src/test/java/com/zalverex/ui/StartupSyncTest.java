package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;

import org.junit.Test;

import backend.Store;

public class StartupSyncTest extends AppTest {

	private void restart() {
		MyApp.isGetIntoData = false;
		MyApp.user_data = null;
		MyApp.app.onCreate();
		await(() -> MyApp.isGetIntoData);
	}

	@Test
	public void startRefreshesTheSessionOrEndsAStaleOne() {
		Store.Love love = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
		love.name = "新家";
		store.user("adam").nickname = "亚当";
		store.user("adam").changed = true;
		restart();
		assertEquals("新家", MyApp.love.str("n"));
		assertEquals("亚当", MyApp.user.str("nickname"));

		store.user("adam").token = "";
		restart();
		assertFalse(User.isLogin());
		assertEquals("", MyApp.get("user"));
	}

	@Test
	public void notificationSettingsComeFromTheServerAndGoBackWhenChanged() {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		store.user("adam").am_time = 5;
		login("adam", "pw1");
		MyApp.set("user_data_" + MyApp.user.str("user_id"), "");
		restart();
		await(() -> MyApp.get_data("user_data").num("is_notify_note") == 1);
		assertEquals(5, MyApp.am_space_time);

		MyApp.user_data.set("is_update", 1);
		MyApp.user_data.set("am_space_time", 1);
		MyApp.save_data("user_data", MyApp.user_data);
		restart();
		await(() -> MyApp.get_data("user_data").num("is_update") == 0);
		assertEquals(1, store.user("adam").am_time);
	}
}
