/*
 * End-to-end tests of the couple's blog: posting with images from the home screen, paging through
 * another home's entries, the owner's context-menu actions, and the calendar of days with posts.
 * Each test adds a couple to the Store, logs one account in, drives the real activities through
 * AppTest's helpers and checks the views, the Store and the bc counter in MyApp.love. Paging is
 * driven by calling the list's scroll listener directly, and one test removes entries while
 * holding the Store's monitor.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;
import com.zalverex.widget.CalendarWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import backend.Store;

public class BlogTest extends AppTest {

	/**
	 * The couple's home in the Store, kept for its id.
	 */
	private Store.Love love;

	private void couple() {
		love = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
	}

	@Test
	public void postWithImagesLeadsTheBlogTabAndCountsIt() throws Exception {
		couple();
		Qlv77Activity home = launch(Qlv77Activity.class);
		click(home, R.id.bottom_home_layout_execs);
		// The bottom button shows a dialog whose add-blog entry starts the post screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_footbar_function_addblog).performClick();
		UserBlogPostActivity post = next(home, UserBlogPostActivity.class);
		click(post, R.id.action);
		// Sending with an empty body shows this toast.
		await_toast("请输入碎片内容");

		// The [1_5] code becomes one ImageSpan in the shown row, while the text itself stays
		// unchanged.
		type(post, R.id.et_desc, "海边的日落[1_5]");
		click(post, R.id.btn_upload_filelist);
		// Two JPEGs come back through the picker, and each becomes a child of the attachments
		// view.
		pick(post, photo("a.jpg"), photo("b.jpg"));
		assertEquals(2, ((ViewGroup) view(post, R.id.attachements)).getChildCount());
		click(post, R.id.action);
		Qlv77Activity again = next(post, Qlv77Activity.class);
		assertEquals(2, store.blogs.get(0).images.size());
		// The post brings bc to 1, and the tab badge shows it.
		assertEquals(1, MyApp.love.num("bc"));
		assertEquals("1", text(again, R.id.userTagNum));
		// The home screen hosts the blog list as an embedded activity, reached through
		// current_activity.
		UserBlogIndexActivity tab = (UserBlogIndexActivity) again.current_activity();
		ListView list = rows(tab, 1);
		View row = list.getAdapter().getView(0, null, list);
		CharSequence body = ((TextView) row.findViewById(R.id.tv_desc)).getText();
		assertEquals("海边的日落[1_5]", body.toString());
		assertEquals(1, ((Spanned) body).getSpans(0, body.length(), ImageSpan.class).length);
		row.findViewById(R.id.img2).performClick();
		// The viewer's url extra lists the image URLs newline-separated, beginning with the tapped
		// second image.
		String urls = shadowOf(tab).getNextStartedActivity().getStringExtra("url");
		assertEquals(store.blogs.get(0).images.get(1), urls.split("\n")[0]);
	}

	@Test
	public void anotherHomesBlogsComeNewestFirstPageByPage() {
		Store.Love theirs = store.add_couple("theirs", "carl", "pw", "dora", "pw");
		// Twelve entries in the other home, so a first page of 10 leaves 2 for the next.
		for (int i = 1; i <= 12; i++) {
			store.add_blog(store.user("dora"), "第" + i + "条", List.of());
		}
		couple();
		UserBlogIndexActivity tab = launch(UserBlogIndexActivity.class, "love_id:" + theirs.id);
		ListView list = rows(tab, 10);
		assertEquals("第12条", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_desc)).getText().toString());
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible item 5 plus 6 visible reaches the 11th row, the end; going idle there asks
		// for the next page.
		scroll.onScroll(list, 5, 6, 11);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		rows(tab, 12);
		assertEquals("第1条", ((TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.tv_desc)).getText().toString());
		// Chosen again, the tab starts over from the newest page.
		tab.onstart();
		rows(tab, 10);
		assertEquals("第12条", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_desc)).getText().toString());
		// The older entries are gone by the time the next page comes: the page shown stays. While
		// it loads, a long press on the loading row opens no menu.
		synchronized (store) {
			store.blogs.removeIf(b -> b.body.equals("第1条") || b.body.equals("第2条"));
			scroll.onScroll(list, 5, 6, 11);
			scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// Position 10 is the row after the ten shown entries, the loading row; the null title
			// requires its menu to be empty.
			context_menu(tab, list, 10, null);
		}
		// Nothing visible marks the page's arrival, so the looper simply runs a while before the
		// count is checked.
		settle();
		rows(tab, 10);
	}

	@Test
	public void ownerCopiesAppendsToAndDeletesAnEntry() throws Exception {
		couple();
		store.add_blog(store.user("adam"), "一起做饭", List.of(store.save(new byte[] { 1 }, ".jpg")));
		// bc is set to 1 to match the single entry, since the later checks read it.
		MyApp.love.set("bc", 1);
		UserBlogIndexActivity tab = launch(UserBlogIndexActivity.class, "love_id:" + love.id);
		ListView list = rows(tab, 1);
		context_menu(tab, list, 0, "复制");
		// The clipboard must now hold the entry's body.
		assertEquals("一起做饭", ((ClipboardManager) tab.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		context_menu(tab, list, 0, "追加图片");
		UserBlogPostActivity append = next(tab, UserBlogPostActivity.class);
		// The append screen opens with the body filled in; one more photo gives the entry two
		// images while bc stays 1.
		assertEquals("一起做饭", text(append, R.id.et_desc));
		click(append, R.id.btn_upload_filelist);
		pick(append, photo("c.jpg"));
		click(append, R.id.action);
		next(append, Qlv77Activity.class);
		assertEquals(2, store.blogs.get(0).images.size());
		assertEquals(1, MyApp.love.num("bc"));

		context_menu(tab, list, 0, "删除");
		// Confirming empties the list and the Store and brings bc back to 0.
		answer(AlertDialog.BUTTON_POSITIVE);
		rows(tab, 0);
		assertTrue(store.blogs.isEmpty());
		assertEquals(0, MyApp.love.num("bc"));
	}

	@Test
	public void calendarMarksTheDaysOfPostsOrPhotosAndPagesMonths() {
		couple();
		store.add_blog(store.user("eve"), "今天", List.of());
		Calendar today = Calendar.getInstance();
		// Marks are keyed by date2int of the year, the zero-based month and the day.
		int key = CalendarWidget.date2int(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		UserBlogLogsActivity logs = launch(UserBlogLogsActivity.class);
		CalendarWidget calendar = (CalendarWidget) view(logs, R.id.calendar);
		await(() -> calendar.marks.containsKey(key));
		// A drag that ends above the calendar counts as a tap on its top row.
		calendar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		calendar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, -2 * calendar.getHeight() - 100, 0));
		click(logs, R.id.action);
		// The second choice changes the title, and with nothing of that kind stored the marks
		// clear.
		choose(1);
		assertEquals("相片记录", text(logs, R.id.title));
		await(() -> calendar.marks.isEmpty());
		click(logs, R.id.btn_next_month);
		today.add(Calendar.MONTH, 1);
		// The heading shows the year and a month number counted from 1.
		assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", text(logs, R.id.calendar_month));
	}
}
