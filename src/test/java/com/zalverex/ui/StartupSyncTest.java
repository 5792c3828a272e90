package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;

import org.junit.Test;

import java.time.Duration;

import backend.Backend;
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
	public void startWithoutTheServerKeepsTheSessionAndTriesAgain() throws Exception {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
		Backend.start().down = true;
		MyApp.isGetIntoData = false;
		MyApp.app.onCreate();
		await(() -> MyApp.app.ag_get_service_info_count == 1);
		assertTrue(User.isLogin());
		Backend.start().down = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> MyApp.isGetIntoData);
		assertTrue(User.isLogin());
		assertFalse(launch(Qlv77Activity.class).isFinishing());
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
		AlarmManager alarms = (AlarmManager) MyApp.app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(60000, shadowOf(alarms).peekNextScheduledAlarm().interval);
	}
}
