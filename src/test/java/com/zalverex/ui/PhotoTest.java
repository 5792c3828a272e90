/*
 * Exercises the photo screens end to end against the in-process backend store. It covers album
 * tabs seen from another home, creating and editing albums, picking and uploading photos, the
 * paged album list, the photo detail screen and the full-screen viewer. Each test seeds the store,
 * logs a user in and launches a screen. It then follows every screen that one starts and checks
 * both the views and the store records. couple_with_album is the usual setup: it fills love and
 * trip, which later assertions compare against.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalverex.AppTest;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.FileUtil;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.Backend;
import backend.Store;

public class PhotoTest extends AppTest {

	/**
	 * Set only by couple_with_album, or directly by a test that seeds its own couple.
	 */
	private Store.Love love;
	private Store.Album trip;

	/**
	 * Creates the couple, one album and the given number of photos uploaded by adam, then logs
	 * adam in. Photo i is read from fixture pi.jpg, so a call with 12 needs p0.jpg through p11.jpg
	 * to exist. Store lists keep insertion order, so store.photos.get(0) is the first photo added.
	 */
	private void couple_with_album(int photos) throws Exception {
		love = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		trip = store.add_album(love.id, "旅行", "海边");
		for (int i = 0; i < photos; i++) {
			store.add_photo(store.user("adam"), trip, "照片" + i, Files.readAllBytes(new File(photo("p" + i + ".jpg")).toPath()));
		}
		login("adam", "pw1");
	}

	@Test
	public void albumTabShowsAnotherHomesAlbumsAndOpensThem() throws Exception {
		couple_with_album(2);
		store.add_album(love.id, "家", "");
		// carl belongs to a second home, so after the next login the tab for love.id is viewed
		// from outside that home.
		store.add_couple("theirs", "carl", "pw", "dora", "pw");
		login("carl", "pw");
		UserPhotoIndexActivity tab = launch(UserPhotoIndexActivity.class, "love_id:" + love.id);
		// Two rows: the trip album and the empty 家 album added just above.
		ListView list = rows(tab, 2);
		// Row 0 is built before row 1 is clicked, so its views stay usable for the checks that
		// follow.
		View row = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.img1).performClick();
		assertEquals("家", next(tab, UserPhotoListActivity.class).getIntent().getStringExtra("folder_name"));
		// The title joins the album name with its photo count: two photos give "旅行 (2)".
		assertEquals("旅行 (2)", text(row, R.id.tv_album_title));
		row.findViewById(R.id.img2).performClick();
		// img2 of the trip row opens the viewer; its url extra is a newline-separated list whose
		// first line is the second photo's path.
		assertEquals(store.photos.get(1).path, next(tab, UserPhotoFullActivity.class).getIntent().getStringExtra("url").split("\n")[0]);
		// A click on the row itself, rather than one of its images, opens the album list by
		// folder_id, passed as a string.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		assertEquals("" + trip.id, next(tab, UserPhotoListActivity.class).getIntent().getStringExtra("folder_id"));
	}

	/**
	 * View overload used for adapter rows that sit outside any activity; calls that pass an
	 * activity resolve to the inherited helper.
	 */
	private static String text(View parent, int id) {
		return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void albumsAreCreatedRenamedAndDeleted() throws Exception {
		love = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
		UserPhotoFoldersActivity folders = launch(UserPhotoFoldersActivity.class);
		// With no albums the list is hidden rather than shown empty.
		await(() -> view(folders, R.id.lv_data).getVisibility() == View.GONE);
		click(folders, R.id.action);
		UserPhotoFolderPostActivity post = next(folders, UserPhotoFolderPostActivity.class);
		// The first submit has an empty name and only raises a toast. The form finishes only after
		// a name is typed.
		click(post, R.id.action);
		await_toast("请输入相册名称!");
		type(post, R.id.et_name, "毕业旅行");
		click(post, R.id.action);
		await(post::isFinishing);
		result(folders, post);
		ListView list = rows(folders, 1);
		assertEquals(View.VISIBLE, list.getVisibility());

		// Only the description is typed, so the name stays 毕业旅行 while the stored desc becomes 大理.
		context_menu(folders, list, 0, "修改相册");
		UserPhotoFolderPostActivity edit = next(folders, UserPhotoFolderPostActivity.class);
		type(edit, R.id.et_desc, "大理");
		click(edit, R.id.action);
		await(edit::isFinishing);
		assertEquals("大理", store.albums.get(0).desc);

		// Deletion waits for the positive answer, and then the list hides again once the store has
		// no albums.
		context_menu(folders, list, 0, "删除相册");
		answer(AlertDialog.BUTTON_POSITIVE);
		await(() -> store.albums.isEmpty() && view(folders, R.id.lv_data).getVisibility() == View.GONE);
	}

	@Test
	public void photosArePickedRotatedRemovedAndUploaded() throws Exception {
		couple_with_album(0);
		// Eleven gallery rows, one more than the ten the post screen accepts.
		MatrixCursor gallery = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		for (int i = 0; i < 11; i++) {
			gallery.addRow(new Object[] { photo("g" + i + ".jpg") });
		}
		UserPhotoPostActivity post = launch(UserPhotoPostActivity.class);
		await(() -> text(post, R.id.channels_cur).equals("旅行"));
		click(post, R.id.btn_upload_filelist);
		// The rows are installed and the provider is registered under the MediaStore authority
		// before the picker is taken from the post screen, so its query returns all eleven.
		AppTest.Gallery.rows = gallery;
		Robolectric.buildContentProvider(AppTest.Gallery.class).create(MediaStore.AUTHORITY);
		UploadPhotoActivity picker = next(post, UploadPhotoActivity.class);
		ListView list = rows(picker, 11);
		// Selecting every row trips the file-count limit toast; only ten selections survive, as
		// the assertion below shows.
		for (int i = 0; i < 11; i++) {
			list.performItemClick(null, i, i);
		}
		await_toast("文件个数超过限制！");
		picker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		result(post, picker);
		ViewGroup rows = (ViewGroup) view(post, R.id.attachements);
		assertEquals(10, rows.getChildCount());

		// Each attachment row's tag holds its local file path. Rotation rewrites that file in
		// place, so the test polls the decoded width until it reaches 30.
		String first = (String) rows.getChildAt(0).getTag();
		rows.getChildAt(0).findViewById(R.id.rotate_1).performClick();
		await(() -> BitmapFactory.decodeFile(first).getWidth() == 30);
		rows.getChildAt(1).findViewById(R.id.delete).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(9, rows.getChildCount());
		// The counter shows remaining attachments over the limit: ten minus one deleted gives 9 /
		// 10.
		assertEquals("（9 / 10张）", text(post, R.id.tv_max_photo_count));
		click(post, R.id.action);
		next(post, Qlv77Activity.class);
		assertEquals(9, store.photos.size());
		assertEquals(1, MyApp.love.num("pc"));
	}

	@Test
	public void albumListShowsTenAtATimeAndOpensEachPhoto() throws Exception {
		couple_with_album(12);
		store.photos.get(0).width = 0;
		UserPhotoListActivity album = launch(UserPhotoListActivity.class, "folder_id:" + trip.id);
		// Twelve photos but only the first ten are listed until more are loaded.
		ListView list = rows(album, 10);
		// A photo without a width takes the height its image gives.
		assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, list.getAdapter().getView(0, null, list).findViewById(R.id.detailPhoto).getLayoutParams().height);
		assertEquals("旅行", text(album, R.id.title));
		assertEquals(View.VISIBLE, view(album, R.id.action).getVisibility());
		// The load-more row is found by its text across all adapter positions; if no row carries
		// it, more stays null and the click throws.
		View more = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (texts(v).contains("点击加载更多")) {
				more = v;
			}
		}
		more.performClick();
		rows(album, 12);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.btn_photo_info).performClick();
		// post_id is passed as an int extra, unlike folder_id, which is a string.
		assertEquals(store.photos.get(0).id, next(album, UserPhotoShowActivity.class).getIntent().getIntExtra("post_id", 0));
		row.findViewById(R.id.detailPhoto).performClick();
		assertTrue(next(album, UserPhotoFullActivity.class).getIntent().getStringExtra("url").startsWith(store.photos.get(0).path));
		// Opened again from its stored copy: one load-more row.
		UserPhotoListActivity again = launch(UserPhotoListActivity.class, "folder_id:" + trip.id);
		rows(again, 10);
		// Lets pending loads finish before counting footers, so a footer added late would still be
		// counted.
		settle();
		assertEquals(1, ((ListView) view(again, R.id.lv_data)).getFooterViewsCount());
	}

	@Test
	public void photoDetailDownloadsRenamesMovesAndDeletes() throws Exception {
		couple_with_album(2);
		Store.Photo shown = store.photos.get(0);
		UserPhotoShowActivity detail = launch(UserPhotoShowActivity.class, "post_id:" + shown.id);
		await(() -> text(detail, R.id.tv_author).equals("adam"));
		assertEquals(shown.time, text(detail, R.id.tv_date));
		assertEquals("照片1", text(detail, R.id.tv_name));

		// The download is saved under FileUtil.down with the file name taken from the photo's
		// path.
		click(detail, R.id.btn_down);
		File saved = new File(FileUtil.down + FileUtil.file_name(shown.path));
		await(saved::exists);

		click(detail, R.id.ll_change);
		type(detail, R.id.et_name, "日出");
		click(detail, R.id.but_change);
		// The rename updates the same store object that shown refers to, so polling its name is
		// enough.
		await(() -> shown.name.equals("日出"));

		click(detail, R.id.ll_transfer);
		// With only one album there is nowhere to move the photo, so a toast appears instead of a
		// dialog.
		await_toast("没有多的相册可选，您需要再新建相册！");
		Store.Album other = store.add_album(love.id, "家", "");
		// Clears the recorded dialogs so that choose(0) picks from the new album list and not from
		// an older dialog; index 0 is the only other album.
		ShadowAlertDialog.reset();
		click(detail, R.id.ll_transfer);
		choose(0);
		assertEquals("" + other.id, next(detail, UserPhotoListActivity.class).getIntent().getStringExtra("folder_id"));
		assertEquals(other.id, shown.album_id);

		// A fresh detail screen is launched because the moved-photo flow left the first one for
		// the album list.
		UserPhotoShowActivity again = launch(UserPhotoShowActivity.class, "post_id:" + shown.id);
		await(() -> text(again, R.id.tv_author).equals("adam"));
		click(again, R.id.ll_delete);
		answer(AlertDialog.BUTTON_POSITIVE);
		next(again, UserPhotoListActivity.class);
		assertEquals(1, store.photos.size());
	}

	@Test
	public void viewerPagesSwipesTogglesItsBarAndDownloads() throws Exception {
		couple_with_album(3);
		Json settings = MyApp.get_data("user_data");
		// Saved to user_data before the viewer is launched. A short auto-play interval lets the
		// stop check below sleep past it.
		settings.set("auto_play_time", 1);
		MyApp.save_data("user_data", settings);
		String a = store.photos.get(0).path, b = store.photos.get(1).path, c = store.photos.get(2).path;
		// The first line marks the current photo and the rest are the pages: b is second of a, b,
		// c, so the viewer opens at 2/3.
		UserPhotoFullActivity viewer = launch(UserPhotoFullActivity.class, "url:" + b + "\n" + a + "\n" + b + "\n" + c);
		assertEquals("2/3", text(viewer, R.id.tv_shownum));
		click(viewer, R.id.next);
		assertEquals("3/3", text(viewer, R.id.tv_shownum));
		click(viewer, R.id.prev);
		View image = view(viewer, R.id.img_full);
		assertEquals(R.id.img_full, image.getId());
		// Taken off the window and put back, the view still shows what it loads.
		ViewGroup frame = (ViewGroup) image.getParent();
		int at = frame.indexOfChild(image);
		frame.removeView(image);
		frame.addView(image, at);
		click(viewer, R.id.next);
		click(viewer, R.id.prev);
		await(() -> view(viewer, R.id.tv_progress).getVisibility() == View.GONE
				&& ((ImageView) image).getDrawable() instanceof BitmapDrawable);
		// A leftward drag of 200 px over 40 ms moves on one page, from 2/3 to 3/3.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 202, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 100, 204, 0));
		assertEquals("3/3", text(viewer, R.id.tv_shownum));
		await(() -> view(viewer, R.id.tv_progress).getVisibility() == View.GONE
				&& ((ImageView) image).getDrawable() instanceof BitmapDrawable);

		// Auto play stopped before its countdown ends moves on no more.
		click(viewer, R.id.layout_playimg);
		click(viewer, R.id.layout_playimg);
		Thread.sleep(1500);
		settle();
		assertEquals("3/3", text(viewer, R.id.tv_shownum));

		// A tap in the middle of the image toggles the bars. The main looper is then advanced 500
		// ms so that any delayed tap handling runs before the bar is checked.
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		image.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, view(viewer, R.id.top_bar).getVisibility());

		// Menu item 2 saves the current page, which is c, and the saved file must not be empty.
		shadowOf(viewer).clickMenuItem(2);
		File saved = new File(FileUtil.down + FileUtil.file_name(c));
		await(saved::exists);
		assertTrue(saved.length() > 0);
		// An album's summary: past its end, the whole album is offered.
		UserPhotoFullActivity summary = launch(UserPhotoFullActivity.class, "folder_id:" + trip.id, "url:" + b + "\n" + a + "\n" + b);
		click(summary, R.id.next);
		answer(AlertDialog.BUTTON_NEGATIVE);
		shadowOf(summary).clickMenuItem(2);
		File kept = new File(FileUtil.down + FileUtil.file_name(b));
		await(kept::exists);
		UserPhotoFullActivity offline = launch(UserPhotoFullActivity.class, "folder_id:" + trip.id, "url:" + b + "\n" + a + "\n" + b);
		click(offline, R.id.next);
		// With the backend's down flag set, accepting the whole-album offer fails. The static
		// progress dialog must be cleared after the error toast.
		Backend.start().down = true;
		answer(AlertDialog.BUTTON_POSITIVE);
		await_toast("出现错误");
		assertNull(ReflectionHelpers.getStaticField(BaseActivity.class, "progressDialog"));
	}
}
