/*
 * Drives the settings screens against the in-process store. It covers notice counts, home style,
 * head shape, the gesture lock, links, logout, advanced options and alarms, quiet hours, image
 * sync, profile and logo editing, about and help, update offers and the feedback thread. couple
 * seeds a home and logs adam in, setting love for the later store checks. Most steps click a
 * control and then check the store, the saved user_data or MyApp fields, since those are where the
 * screens persist their choices.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.zalverex.AppTest;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import backend.Store;

public class SettingsTest extends AppTest {

	private Store.Love love;

	private void couple() {
		love = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
	}

	@Test
	public void settingsCountStyleHeadsLockAndLogOut() {
		couple();
		// Four cached notices of types 1, 3, 3 and 5, stored under the user's id, give two per
		// counter.
		MyApp.set("notifys_" + MyApp.user.str("user_id"), "[{\"type\":1},{\"type\":3},{\"type\":3},{\"type\":5}]");
		SettingsActivity settings = launch(SettingsActivity.class);
		assertEquals("2", text(settings, R.id.tv_notify_system_count));
		assertEquals("2", text(settings, R.id.tv_notify_follow_count));
		click(settings, R.id.layout_notifys);
		next(settings, NotifyListActivity.class);

		// Style 1 is saved to the store, and a screen launched afterwards draws the blue top bar.
		click(settings, R.id.layout_love_style_1);
		await(() -> store.user("adam").love_style == 1);
		await_toast("数据保存成功，在首页刷新后即可看到效果！");
		AboutActivity about = launch(AboutActivity.class);
		assertEquals(R.drawable.app_top_bar_bg_blue, shadowOf(view(about, R.id.app_top_bar).getBackground()).getCreatedFromResId());
		// Head option 0 stores a radius of 128 and labels it round.
		click(settings, R.id.layout_head_round_radius_0);
		assertEquals(128, MyApp.user_data.num("head_round_radius"));
		assertEquals("圆形", text(settings, R.id.tv_head_round_radius_0));

		click(settings, R.id.layout_sudoku);
		SudokuLoginActivity setup = next(settings, SudokuLoginActivity.class);
		View pattern = view(setup, R.id.mLocusPassWordView);
		// The same three-point pattern is drawn twice, as set and then confirm. It is stored as
		// the digits 246 under a per-user key.
		GestureLockTest.draw(pattern, 2, 4, 6);
		GestureLockTest.draw(pattern, 2, 4, 6);
		await(setup::isFinishing);
		result(settings, setup);
		assertEquals("246", MyApp.getStoredValue("locus_password_" + MyApp.user.str("user_id")));
		assertEquals(View.VISIBLE, view(settings, R.id.tv_sudoku_login_close).getVisibility());
		// With a pattern set, the same row offers removal, and confirming stores an empty string.
		click(settings, R.id.layout_sudoku);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", MyApp.getStoredValue("locus_password_" + MyApp.user.str("user_id")));

		// Parallel arrays: the link at each index must start the screen at the same index.
		int[] links = { R.id.layoutHelp, R.id.layoutFeedback, R.id.layoutAbout };
		Class<?>[] screens = { HelpActivity.class, FeedbacksActivity.class, AboutActivity.class };
		for (int i = 0; i < links.length; i++) {
			click(settings, links[i]);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		click(settings, R.id.layoutCheckUpdate);
		// No version has been published, so the check reports the app as current.
		await_toast("已经是最新版本");

		click(settings, R.id.btn_exit_login);
		answer(AlertDialog.BUTTON_POSITIVE);
		next(settings, LoginActivity.class);
		// Logout clears the user's token in the store.
		await(() -> store.user("adam").token.isEmpty());
	}

	@Test
	public void advancedSettingsAreKeptAndMarkedForTheSync() throws Exception {
		couple();
		SettingFunctionActivity advanced = launch(SettingFunctionActivity.class);
		click(advanced, R.id.layout_notify_space_3);
		// Option 3 stores 1 and schedules a repeating alarm of 60000 ms, one minute.
		assertEquals(1, MyApp.am_space_time);
		AlarmManager alarms = (AlarmManager) MyApp.app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(60000, shadowOf(alarms).peekNextScheduledAlarm().interval);
		click(advanced, R.id.layout_photo_size_3);
		// The label of size option 3 is the width and height joined by "*".
		assertEquals(text(advanced, R.id.tv_photo_size_3), MyApp.photo_wh[0] + "*" + MyApp.photo_wh[1]);
		assertEquals("创建", text(advanced, R.id.tv_shortcut_icon_0));
		click(advanced, R.id.layout_photo_show_mode_2);
		assertEquals(2, MyApp.system_data.num("big_photo_show_mode"));
		((SwitchButton) view(advanced, R.id.switch_notify_sound)).performClick();
		((SwitchButton) view(advanced, R.id.switch_xg_push)).performClick();
		Json saved = MyApp.get_data("user_data");
		assertEquals(1, saved.num("am_space_time"));
		assertEquals(0, saved.num("is_notify_sound"));
		assertEquals(1, saved.num("is_update"));
		// The push switch is kept in system_data, while the sound switch is saved in user_data.
		assertEquals(false, MyApp.system_data.boo("is_notify_xg"));

		click(advanced, R.id.layoutClearCache);
		answer(AlertDialog.BUTTON_POSITIVE);
		await_toast("成功清除缓存!");

		click(advanced, R.id.layout_notify_sound_no_time);
		SettingNotifySoundNoTimeActivity quiet = next(advanced, SettingNotifySoundNoTimeActivity.class);
		click(quiet, R.id.layout_date1);
		// Sets the start hour to 22 and the end hour to 7. Only the first three characters are
		// compared because the minutes come from the pickers' defaults.
		Dialog period = ShadowDialog.getLatestDialog();
		((TimePicker) period.findViewById(R.id.time_picker1)).setHour(22);
		((TimePicker) period.findViewById(R.id.time_picker2)).setHour(7);
		((android.app.AlertDialog) period).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> !MyApp.getStoredValue(MyApp.user.str("user_id") + "notify_sound_no_time_0").isEmpty());
		Json stored = Json.parse(MyApp.getStoredValue(MyApp.user.str("user_id") + "notify_sound_no_time_0"));
		assertEquals("22:", stored.str("date_s").substring(0, 3));
		assertEquals("07:", stored.str("date_e").substring(0, 3));

		Store.Album album = store.add_album(love.id, "旅行", "");
		// Uploaded by eve, so syncing adam's home must still fetch it into the image cache and
		// record a sync date.
		Store.Photo photo = store.add_photo(store.user("eve"), album, "海", Files.readAllBytes(new File(photo("sea.jpg")).toPath()));
		click(advanced, R.id.layout_sync_images);
		SettingSyncImagesActivity sync = next(advanced, SettingSyncImagesActivity.class);
		await(() -> new File(FileUtil.image_get_cache(photo.path)).exists());
		await(() -> !MyApp.system_data.str("nolink_sync_img_date_" + MyApp.user.str("user_id")).isEmpty());
		assertTrue(texts(sync.getWindow().getDecorView()).length() > 0);
		// A second full sync finds the picture cached and keeps it whole.
		MyApp.system_data.set("nolink_sync_img_date_" + MyApp.user.str("user_id"), "");
		launch(SettingSyncImagesActivity.class);
		await(() -> !MyApp.system_data.str("nolink_sync_img_date_" + MyApp.user.str("user_id")).isEmpty());
		assertEquals(photo.size, new File(FileUtil.image_get_cache(photo.path)).length());
	}

	@Test
	public void profilesAreEditedAndTheNewHomeLogoShowsOnTheHome() throws Exception {
		couple();
		// set_type 1 edits the user's own profile and set_type 2 edits the home.
		SettingUserInfoActivity mine = launch(SettingUserInfoActivity.class, "set_type:1");
		type(mine, R.id.et_desc, "爱你一万年");
		// A thirteen-character nickname exceeds the ten-character limit and is refused.
		type(mine, R.id.et_nickName, "一个很长很长很长的昵称啊");
		click(mine, R.id.action);
		await_toast("您的个性昵称不能超过10个字符哦！");
		type(mine, R.id.et_nickName, "亚当");
		click(mine, R.id.action);
		await(() -> "亚当".equals(MyApp.user.str("nickname")));
		assertEquals("亚当", store.user("adam").nickname);

		Qlv77Activity home = launch(Qlv77Activity.class);
		click(home, R.id.userPhoto);
		SettingUserInfoActivity ours = next(home, SettingUserInfoActivity.class);
		assertEquals("小窝名称", text(ours, R.id.tv_show_name));
		click(ours, R.id.userPhoto);
		// Captures the picker intent, installs a one-row gallery, then returns result -1 with a
		// media URI. The home's head is uploaded and mirrored into MyApp.love.
		Intent pick = shadowOf(ours).getNextStartedActivity();
		MatrixCursor gallery = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		gallery.addRow(new Object[] { photo("logo.jpg") });
		AppTest.Gallery.rows = gallery;
		Robolectric.buildContentProvider(AppTest.Gallery.class).create(MediaStore.AUTHORITY);
		shadowOf(ours).receiveResult(pick, -1, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		await(() -> !love.head.isEmpty() && love.head.equals(MyApp.love.str("h")));
		// Back without 保存: the home still shows the new logo.
		ours.finish();
		result(home, ours);
		await(() -> ((android.widget.ImageView) view(home, R.id.userPhoto)).getDrawable() != null);
		SettingUserInfoActivity again = launch(SettingUserInfoActivity.class, "set_type:2");
		type(again, R.id.et_desc, "我们的小窝");
		click(again, R.id.action);
		await(again::isFinishing);
		assertEquals("我们的小窝", love.desc);

		UserInfoActivity partner = launch(UserInfoActivity.class, "user_id:" + store.user("eve").id);
		await(() -> text(partner, R.id.login_id).contains("eve"));
	}

	@Test
	public void aboutAndHelpShowTheirTexts() {
		couple();
		AboutActivity about = launch(AboutActivity.class);
		await(() -> text(about, R.id.tv_name).contains(store.app_name));
		HelpActivity help = launch(HelpActivity.class, "show_type:1");
		ListView list = (ListView) view(help, R.id.lv_data);
		// show_type 1 lists nine entries.
		assertEquals(9, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		row.performClick();
		list.performItemClick(row, 0, 0);
		await(() -> row.findViewById(R.id.layout_answer).getVisibility() == View.VISIBLE);
	}

	@Test
	public void newerVersionIsOfferedDownloadedOrIgnored() {
		couple();
		// Version 42 with a five-byte payload, so the download check expects a file of exactly 5
		// bytes.
		store.publish(42, "v3.6.0", "更快的相册", new byte[] { 'P', 'K', 3, 4, 5 });
		SettingsActivity settings = launch(SettingsActivity.class);
		click(settings, R.id.layoutCheckUpdate);
		UpdateApkActivity update = next(settings, UpdateApkActivity.class);
		assertEquals("v3.6.0", text(update, R.id.tv_version_name));
		assertEquals("更快的相册", text(update, R.id.tv_update_content));
		click(update, R.id.btn_update);
		File apk = new File(FileUtil.down + "qlv77_love.apk");
		await(() -> apk.exists() && apk.length() == 5);
		click(update, R.id.tv_browser_down);
		Intent browser = null;
		// Drains every started intent, because the screen may start others; only one whose data
		// contains down.aspx counts as the browser link.
		for (Intent i; (i = shadowOf(update).getNextStartedActivity()) != null;) {
			if (i.getData() != null && i.getData().toString().contains("down.aspx")) {
				browser = i;
			}
		}
		assertTrue(browser != null);
		click(update, R.id.tv_tip_no);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Ignoring the offer stores its version number 42.
		await(() -> MyApp.system_data.num("app_version_no_tip") == 42);
	}

	@Test
	public void feedbackIsSentListedAndAnswered() {
		couple();
		FeedbackActivity form = launch(FeedbackActivity.class);
		click(form, R.id.btn_ok);
		// An empty body is refused before anything is sent.
		await_toast("请输入反馈内容");
		type(form, R.id.et_desc, "相册打不开");
		type(form, R.id.et_contact_info, "13800000000");
		click(form, R.id.btn_ok);
		await(form::isFinishing);
		Store.Feedback sent = store.feedbacks.get(0);
		assertEquals("相册打不开", sent.body);
		FeedbacksActivity mine = launch(FeedbacksActivity.class);
		ListView list = (ListView) view(mine, R.id.lv_data);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// A second one, sent from the list: back on it, the list shows it.
		FeedbackActivity second = launch(FeedbackActivity.class);
		type(second, R.id.et_desc, "还有个问题");
		type(second, R.id.et_contact_info, "13800000000");
		click(second, R.id.btn_ok);
		await(second::isFinishing);
		// onstart is called by hand to reload the list, as if returning to it.
		mine.onstart();
		await(() -> list.getAdapter().getCount() == 2);
		// Status 2 shows the resolved label. The list is newest first, so the first feedback sent
		// sits at row 1.
		store.answer_feedback(sent.id, "已修复", 2);
		mine.onstart();
		await(() -> texts(list.getAdapter().getView(1, null, list)).contains("已解决"));
		list.performItemClick(null, 1, 0);
		FeedbacksActivity thread = next(mine, FeedbacksActivity.class);
		ListView answers = (ListView) view(thread, R.id.lv_data);
		// The thread holds the question and the admin reply, and a reply sent from it adds a third
		// entry.
		await(() -> answers.getAdapter() != null && answers.getAdapter().getCount() == 2);
		assertTrue(texts(answers.getAdapter().getView(0, null, answers)).contains("管理员回复"));
		type(thread, R.id.et_desc, "谢谢");
		click(thread, R.id.btn_ok);
		await(() -> answers.getAdapter().getCount() == 3);
	}
}
