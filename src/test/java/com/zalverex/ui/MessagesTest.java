/*
 * Tests the background message poller, anniversary reminders, the single-message screen, the
 * message centre, push registration and the boot receiver. alarm_fires takes the alarm the app has
 * scheduled, sends its pending intent, checks that it starts ServiceNotification and runs that
 * service once. Messages the poll keeps are stored as a JSON array under "notifys_" plus the user
 * id, which stored reads back; shown lists what reached the notification manager. Each test starts
 * from couple, which creates the user's home and one other home and logs in as adam.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalverex.AppTest;
import com.zalverex.common.Base;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import backend.Store;

public class MessagesTest extends AppTest {

	private Store.Love love, theirs;

	private void couple() {
		love = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		theirs = store.add_couple("theirs", "carl", "pw", "dora", "pw");
		login("adam", "pw1");
	}

	/** Fires the polling alarm as AlarmManager does, and runs the service it starts. */
	private void alarm_fires() throws Exception {
		AlarmManager alarms = (AlarmManager) MyApp.app.getSystemService(Context.ALARM_SERVICE);
		// Sending the pending intent only records a service start, so the started intent is taken
		// from the shadow application and the service is built from it.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		Intent started = shadowOf(MyApp.app).getNextStartedService();
		assertEquals(ServiceNotification.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(ServiceNotification.class, started).create().startCommand(0, 1);
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager) MyApp.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Json[] stored() {
		return Json.parse_jarr(MyApp.get("notifys_" + MyApp.user.str("user_id")));
	}

	@Test
	public void pollerShowsNewMessagesOnceAndKeepsThem() throws Exception {
		couple();
		store.system_message("欢迎来到小窝");
		alarm_fires();
		await(() -> shown().size() == 1);
		Notification one = shown().get(0);
		assertEquals(R.drawable.notify_system, one.icon);
		assertEquals("欢迎来到小窝", shadowOf(one.contentIntent).getSavedIntent().getStringExtra("body"));
		// Outside any quiet hour, the notification asks for the default sound.
		assertTrue((one.defaults & Notification.DEFAULT_SOUND) != 0);

		store.add_note(love.id, theirs, "卡尔", "新年快乐");
		store.message(store.user("adam").id, 4, "卡尔送上了祝福", theirs.id, 2);
		store.message(store.user("adam").id, 1, "系统维护", 0, 0);
		// One already shown by a push is kept out of the count.
		store.message(store.user("adam").id, 3, "卡尔关注了你们", theirs.id, 0);
		// Open ids are kept as a comma-wrapped list, so ",id," marks exactly the last message
		// added.
		MyApp.system_data.set("open_notifys", "," + store.messages.get(store.messages.size() - 1).id + ",");
		// A quiet hour either side of now, which may cross midnight.
		long now = System.currentTimeMillis();
		// Rule 0 is on (status 1) and runs from one hour before now to one hour after. With now at
		// 23:30 it covers 22:30 to 00:30.
		MyApp.setStoredValue(MyApp.user.str("user_id") + "notify_sound_no_time_0", Json.parse("id:1", "status:1",
				"date_s:" + Base.get_date_str("HH:mm", new Date(now - 3600000)), "date_e:" + Base.get_date_str("HH:mm", new Date(now + 3600000))).toString());
		// A request error is logged here; the poll sends it on, which leaves one entry in the
		// store's error logs.
		MyApp.err_logs_set("/m/x.aspx", "timeout");
		alarm_fires();
		// After this poll three messages are kept and two notifications shown, one of them a
		// summary counting 2 new messages.
		await(() -> stored().length == 3);
		await(() -> shown().size() == 2);
		Notification summary = null;
		for (Notification n : shown()) {
			if (shadowOf(n.contentIntent).getSavedIntent().getStringExtra("body").startsWith("有2条")) {
				summary = n;
			}
		}
		// The summary falls inside the quiet hour, so it carries no default sound.
		assertEquals(0, summary.defaults & Notification.DEFAULT_SOUND);
		assertEquals(1, store.error_logs.size());

		alarm_fires();
		// With nothing new the count must stay 3; the pause lets the poll run before the count is
		// read.
		Thread.sleep(300);
		await(() -> true);
		assertEquals(3, stored().length);

		// An emptied token makes the next poll sign the user out.
		store.user("adam").token = "";
		alarm_fires();
		await(() -> !User.isLogin());
	}

	@Test
	public void pollerRemindsOfAnniversariesThreeOneAndZeroDaysAhead() throws Exception {
		couple();
		// Three days ahead but one year back: a yearly date whose anniversary falls in 3 days, and
		// its tip list ",3,1,0" includes 3.
		Calendar in_three = Calendar.getInstance();
		in_three.add(Calendar.DATE, 3);
		in_three.add(Calendar.YEAR, -1);
		Calendar in_two = Calendar.getInstance();
		// Two days ahead, with tip list ",2", so this one is due on the same poll.
		in_two.add(Calendar.DATE, 2);
		// The lunar entry carries a year_date that the poll is expected to replace with the one
		// the store computes.
		MyApp.set("user_memorial_day_list_" + love.id, "{\"i\":0,\"m\":["
				+ "{\"id\":1,\"title\":\"相识\",\"date\":\"" + Base.get_date_str("yyyy-MM-dd", in_three.getTime()) + "\",\"year_date\":\"\",\"is_lunar\":0,\"y_m\":1,\"status\":0,\"tip_time\":\",3,1,0\"},"
				+ "{\"id\":2,\"title\":\"生日\",\"date\":\"" + Base.get_date_str("yyyy-MM-dd", in_two.getTime()) + "\",\"year_date\":\"\",\"is_lunar\":0,\"y_m\":1,\"status\":0,\"tip_time\":\",2\"},"
				+ "{\"id\":3,\"title\":\"春节\",\"date\":\"2024-02-10\",\"year_date\":\"2025-01-29\",\"is_lunar\":1,\"y_m\":1,\"status\":0,\"tip_time\":\",3,1,0\"}]}");
		// The store holds the same lunar day under id 3, so the year_date written back can be
		// compared with Store.year_date_of.
		Store.Day spring = new Store.Day();
		spring.id = 3;
		spring.love_id = love.id;
		spring.title = "春节";
		spring.date = "2024-02-10";
		spring.is_lunar = 1;
		store.days.add(spring);
		alarm_fires();
		await(() -> !shown().isEmpty());
		// Both reminders share one place in the bar; it opens the later one's text.
		assertEquals(2, stored().length);
		assertEquals("还有2天是<生日>纪念日，别忘记了哦！", shadowOf(shown().get(0).contentIntent).getSavedIntent().getStringExtra("body"));
		await(() -> MyApp.get("user_memorial_day_list_" + love.id).contains(Store.year_date_of(spring)));
		// The first kept reminder has type 7.
		assertEquals(7, stored()[0].num("type"));
		// A second poll on the same day adds no further notification.
		alarm_fires();
		await(() -> true);
		assertEquals(1, shown().size());
	}

	@Test
	public void messageShowsItsTextAndOpensTheHomeItIsAbout() {
		couple();
		NotifyActivity message = launch(NotifyActivity.class, "title:情侣小窝信息", "body:卡尔关注了你们", "love_id:" + theirs.id,
				"btn_open_txt:打开小窝");
		assertEquals("卡尔关注了你们", text(message, R.id.tvBody));
		assertEquals("打开小窝", text(message, R.id.butOpen));
		// The open button goes through the home to the page of the home named in the message.
		click(message, R.id.butOpen);
		Qlv77Activity home = next(message, Qlv77Activity.class);
		assertEquals("" + theirs.id, next(home, IndexUserActivity.class).getIntent().getStringExtra("love_id"));
		// A home opened this way finishes on the first back press.
		home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void messageCentreFiltersOpensMarksAndDeletes() throws Exception {
		couple();
		store.message(store.user("adam").id, 1, "系统维护", 0, 0);
		store.message(store.user("adam").id, 3, "卡尔关注了你们", theirs.id, 0);
		alarm_fires();
		await(() -> stored().length == 2);
		NotifyListActivity centre = launch(NotifyListActivity.class);
		ListView list = rows(centre, 2);
		// The later message sits at row 0.
		assertEquals("卡尔关注了你们", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_body)).getText().toString());
		click(centre, R.id.title);
		// Filter 2 matches neither message, so the list is hidden; filter 0 shows both again.
		choose(2);
		assertEquals(View.GONE, view(centre, R.id.lv_data).getVisibility());
		click(centre, R.id.title);
		choose(0);
		rows(centre, 2);

		// Opening row 0 marks it read in stored()[1], so the list runs in reverse of the stored
		// array.
		list.performItemClick(null, 0, 0);
		assertEquals("" + theirs.id, next(centre, IndexUserActivity.class).getIntent().getStringExtra("love_id"));
		assertEquals(0, stored()[1].num("is_show", 1));
		// Action entry 0 marks the remaining message read as well.
		click(centre, R.id.action);
		choose(0);
		assertEquals(0, stored()[0].num("is_show", 1));
		context_menu(centre, list, 0, "删除");
		answer(AlertDialog.BUTTON_POSITIVE);
		rows(centre, 1);
		// Action entry 1, once confirmed, deletes every kept message.
		click(centre, R.id.action);
		choose(1);
		answer(AlertDialog.BUTTON_POSITIVE);
		await(() -> stored().length == 0);
	}

	@Test
	public void pushRegistersAfterLoginKeepsShownPushesAndUnregistersOnLogout() {
		couple();
		// Registration finishes asynchronously, so the status flag is awaited.
		MyApp.xg_reg();
		await(() -> MyApp.xg_reg_status);
		Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(MyApp.app.getPackageName());
		// A push of type "showed" with sid 77 counts as already on screen: its body is stored and
		// 77 joins the open ids.
		push.putExtra("type", "showed").putExtra("custom_content", "{\"sid\":77,\"type\":1,\"d\":\"小窝有新消息\",\"t\":\"" + Store.now() + "\"}");
		MyApp.app.sendBroadcast(push);
		await(() -> stored().length == 1);
		assertEquals("小窝有新消息", stored()[0].str("d"));
		assertTrue(MyApp.system_data.str("open_notifys").contains(",77,"));
		// Logging out clears the registration and broadcasts a delete_tag for the tag "love" plus
		// the home id.
		User.logout();
		await(() -> !MyApp.xg_reg_status);
		boolean untagged = false;
		for (Intent sent : shadowOf(MyApp.app).getBroadcastIntents()) {
			untagged |= "delete_tag".equals(sent.getStringExtra("type")) && ("love" + love.id).equals(sent.getStringExtra("tag"));
		}
		assertTrue(untagged);
	}

	@Test
	public void deletingUnderAFilterTakesOnlyTheRowsDeleted() throws Exception {
		couple();
		int adam = store.user("adam").id;
		store.message(adam, 1, "系统维护", 0, 0);
		store.message(adam, 3, "卡尔关注了你们", theirs.id, 0);
		store.message(adam, 1, "系统升级", 0, 0);
		store.message(adam, 3, "多拉关注了你们", theirs.id, 0);
		alarm_fires();
		await(() -> stored().length == 4);
		NotifyListActivity centre = launch(NotifyListActivity.class);
		rows(centre, 4);
		click(centre, R.id.title);
		// Filter 3 keeps the two type-3 follows, and both are deleted one after another.
		choose(3);
		ListView list = rows(centre, 2);
		context_menu(centre, list, 1, "删除");
		answer(AlertDialog.BUTTON_POSITIVE);
		rows(centre, 1);
		context_menu(centre, list, 0, "删除");
		answer(AlertDialog.BUTTON_POSITIVE);
		// Only the two deleted rows leave the store; the two type-1 messages hidden by the filter
		// remain.
		await(() -> stored().length < 3);
		assertEquals(2, stored().length);
		for (Json left : stored()) {
			assertEquals(1, left.num("type"));
		}
	}

	@Test
	public void bootRestartsTheAlarmAndPushAndWechatRegistrationRuns() {
		couple();
		AlarmManager alarms = (AlarmManager) MyApp.app.getSystemService(Context.ALARM_SERVICE);
		// The alarm set at login is cancelled, so the boot broadcast has to set it again.
		alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
		assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
		MyApp.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(MyApp.app.getPackageName()));
		await(() -> MyApp.xg_reg_status);
		// The interval is am_space_time minutes expressed in milliseconds.
		assertEquals(60000 * MyApp.am_space_time, shadowOf(alarms).peekNextScheduledAlarm().interval);
		// Cleared first, so the awaited id shows that the refresh broadcast registered again.
		WXAPIFactory.registered_app_id = null;
		MyApp.app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP").setPackage(MyApp.app.getPackageName()));
		await(() -> "YOUR_WECHAT_APP_ID".equals(WXAPIFactory.registered_app_id));
		// The boot and refresh steps leave no temporary login behind.
		assertFalse(User.isLoginTemp());
	}
}
