/*
 * Covers browsing other couples' homes and articles. For homes that means paging, a failed load,
 * caching, opening a home and the followed-homes filter; following from a row and from a home's
 * page; another home's profile; and posting a blessing. For articles it means the list, picture
 * sets and their keep button. homes creates the user's own home and a given number of others named
 * by index, remembering the first other one as theirs. more finds the row holding the load-more
 * text, or null, and Backend.start().status switches the server between failing and normal
 * replies.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.AppTest;
import com.zalverex.common.BaseTabActivity;
import com.zalverex.common.MyApp;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Backend;
import backend.Store;

public class OtherHomesTest extends AppTest {

	private Store.Love ours, theirs;

	private void homes(int others) {
		ours = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		for (int i = 0; i < others; i++) {
			Store.Love l = store.add_couple("home" + i, "man" + i, "pw", "woman" + i, "pw");
			l.name = "小窝" + i;
			// Only the first other home is kept; with no others it stays null.
			if (theirs == null) {
				theirs = l;
			}
		}
	}

	private static View more(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (texts(v).contains("点击加载更多")) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void homesAreBrowsedPageByPageSwitchedAndOpened() throws Exception {
		homes(11);
		login("adam", "pw1");
		Qlv77Activity home = launch(Qlv77Activity.class);
		// The server fails the first time: the list asks again on its next start.
		Backend.start().status = 500;
		click(home, R.id.system_commend_loves);
		IndexUsersActivity square = next(home, IndexUsersActivity.class);
		// The failed first load is waited out until both the progress dialog and the loading flag
		// have cleared.
		await(() -> ReflectionHelpers.getStaticField(MyApp.class, "progressDialog") == null
				&& !ReflectionHelpers.<Boolean>getField(square, "isLoading"));
		Backend.start().status = 200;
		// With the server restored, the next start loads the first page of 10.
		square.onstart();
		ListView list = rows(square, R.id.lv_data, 10);
		await(() -> more(list) != null);
		// Loading more brings in the remaining 2 of the 12 homes, the user's own included.
		more(list).performClick();
		rows(square, R.id.lv_data, 12);
		// Back on the list: page 1 again, bound from the cache and then from the changed reply.
		theirs.name = "新名字";
		square.onstart();
		rows(square, R.id.lv_data, 10);
		settle();
		rows(square, R.id.lv_data, 10);
		// Rebinding does not add a second load-more footer.
		assertEquals(1, list.getFooterViewsCount());
		// The user's own home opens the main home screen, while any other home opens its page.
		list.performItemClick(null, 0, ours.id);
		next(square, Qlv77Activity.class);
		list.performItemClick(null, 1, theirs.id);
		assertEquals("" + theirs.id, next(square, IndexUserActivity.class).getIntent().getStringExtra("love_id"));

		click(square, R.id.action);
		// Entry 1 switches to followed homes; none are followed, so the empty text shows and the
		// list is hidden.
		choose(1);
		assertEquals("我关注的", text(square, R.id.title).substring(0, 4));
		await(() -> view(square, R.id.lv_data).getVisibility() == View.GONE);
		assertTrue(texts(square.getWindow().getDecorView()).contains("暂时没有内容"));
		click(square, R.id.action);
		choose(0);
		rows(square, R.id.lv_data, 10);
		assertFalse(texts(square.getWindow().getDecorView()).contains("暂时没有内容"));
	}

	@Test
	public void homesAreFollowedFromARowAndFromTheirPage() throws Exception {
		homes(1);
		IndexUsersActivity anonymous = launch(IndexUsersActivity.class);
		// Without a login, the follow button asks the user to sign in, and confirming opens the
		// login screen.
		ListView list = rows(anonymous, R.id.lv_data, 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_like).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		next(anonymous, LoginActivity.class);

		login("adam", "pw1");
		IndexUsersActivity square = launch(IndexUsersActivity.class);
		ListView rows = rows(square, R.id.lv_data, 2);
		Button like = (Button) rows.getAdapter().getView(1, null, rows).findViewById(R.id.btn_like);
		Backend.start().status = 500;
		like.performClick();
		// A failed follow re-enables the button and leaves it unfollowed.
		await(like::isEnabled);
		assertEquals("关注", like.getText().toString());
		Backend.start().status = 200;
		like.performClick();
		await(() -> "已关注".equals(like.getText().toString()));
		// The follow is stored, the row rebinds as followed, and the followed home receives a
		// message.
		assertEquals(1, store.follows.size());
		assertEquals("已关注", ((Button) rows.getAdapter().getView(1, null, rows).findViewById(R.id.btn_like)).getText().toString());
		assertTrue(store.messages.get(0).text.contains("关注了你们的小窝"));

		IndexUserActivity page = launch(IndexUserActivity.class, "love_id:" + theirs.id);
		await(() -> "取消关注".equals(text(page, R.id.footer_left_btn_tv)));
		// On the home's page, the footer button unfollows after confirmation.
		click(page, R.id.footer_left_btn_layout);
		answer(AlertDialog.BUTTON_POSITIVE);
		await(() -> "添加关注".equals(text(page, R.id.footer_left_btn_tv)));
		assertTrue(store.follows.isEmpty());
	}

	@Test
	public void anotherHomesPageShowsItsProfileAndTabs() {
		homes(1);
		theirs.desc = "山里的小屋";
		store.add_blog(store.user("man0"), "今天爬山", List.of());
		login("adam", "pw1");
		IndexUserActivity page = launch(IndexUserActivity.class, "love_id:" + theirs.id);
		await(() -> "小窝0".equals(text(page, R.id.loveName)));
		assertEquals("山里的小屋", text(page, R.id.tv_desc));
		// The blog tab counts the one entry written by that home's partner.
		assertEquals("1", ((TextView) page.tabs.get(0).tab.findViewById(R.id.userTagNum)).getText().toString());
		Activity blog_tab = page.current_activity();
		await(() -> texts(blog_tab.getWindow().getDecorView()).contains("今天爬山"));
		assertEquals(View.VISIBLE, view(page, R.id.footer_bar_layout).getVisibility());
	}

	@Test
	public void blessingIsPostedShownAndReachesTheOwners() {
		homes(1);
		login("adam", "pw1");
		IndexUserActivity page = launch(IndexUserActivity.class, "love_id:" + theirs.id);
		click(page, R.id.footer_right_btn_layout);
		Dialog input = ShadowDialog.getLatestDialog();
		// An empty blessing is refused.
		input.findViewById(R.id.btn_submit).performClick();
		await_toast("请输入祝福内容");
		((TextView) input.findViewById(R.id.et_edit)).setText("x".repeat(501));
		// 501 characters is one over the limit of 500 and is refused.
		input.findViewById(R.id.btn_submit).performClick();
		await_toast("祝福太重了，我们搬不到啊，极限就是500个字符哦!");
		((TextView) input.findViewById(R.id.et_edit)).setText("百年好合");
		// One back press only warns: the text stays.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		await_toast("已编辑了内容，为防止误操作，请再按一次退出编辑");
		assertTrue(input.isShowing());
		// Submitting after the warning posts the text that was kept.
		input.findViewById(R.id.btn_submit).performClick();
		await_toast("提交成功");
		BaseTabActivity tabs = page;
		Activity notes = tabs.current_activity();
		await(() -> texts(notes.getWindow().getDecorView()).contains("百年好合"));
		// The message goes to that home's partner m with type 4.
		assertEquals(theirs.m, store.messages.get(0).user_id);
		assertEquals(4, store.messages.get(0).type);
	}

	@Test
	public void articlesArePagedFilteredAndKept() throws Exception {
		homes(0);
		login("adam", "pw1");
		IndexBookListActivity articles = launch(IndexBookListActivity.class, "c_type:1");
		ListView list = rows(articles, R.id.lv_data, 10);
		await(() -> more(list) != null);
		more(list).performClick();
		rows(articles, R.id.lv_data, 12);
		IndexBookListActivity again = launch(IndexBookListActivity.class, "c_type:1");
		// Reopened, the list shows the first page of 10 again and still has one footer after
		// settling.
		ListView cached = rows(again, R.id.lv_data, 10);
		settle();
		assertEquals(1, cached.getFooterViewsCount());
		// A class chosen while the list still loads shows that class alone.
		synchronized (store) {
			// The store's monitor is held while the list reloads and class 4 is chosen; the wait
			// confirms isLoading is true at that moment.
			articles.onstart();
			await(() -> ReflectionHelpers.<Boolean>getField(articles, "isLoading"));
			click(articles, R.id.sys_tags_list);
			choose(4);
		}
		assertEquals("恋爱秘籍", text(articles, R.id.tv_tag_current));
		// Class 4 holds 3 articles, and the earlier load's rows do not come back after settling.
		rows(articles, R.id.lv_data, 3);
		settle();
		rows(articles, R.id.lv_data, 3);
		Button keep = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.btn_oper_like);
		keep.performClick();
		await(() -> "已收藏".equals(keep.getText().toString()));
		assertEquals("已收藏", ((Button) list.getAdapter().getView(0, null, list).findViewById(R.id.btn_oper_like)).getText().toString());
		Backend.start().status = 500;
		// A failed unkeep re-enables the button and leaves it kept.
		keep.performClick();
		await(keep::isEnabled);
		assertEquals("已收藏", keep.getText().toString());
		Backend.start().status = 200;
		click(articles, R.id.sys_tags_list);
		choose(1);
		rows(articles, R.id.lv_data, 1);

		// The article page opened from the list shows its body and the kept state.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		IndexBookShowActivity article = next(articles, IndexBookShowActivity.class);
		await(() -> text(article, R.id.tv_body).contains("书店"));
		assertEquals("已收藏", text(article, R.id.btn_oper_like));
	}

	@Test
	public void pictureSetIsScaledOpensTheViewerAndIsKept() {
		homes(0);
		login("adam", "pw1");
		Store.Book sunset = null;
		for (Store.Book b : store.books) {
			if (b.title.contains("夕阳")) {
				sunset = b;
			}
		}
		IndexBookShowActivity set = launch(IndexBookShowActivity.class, "post_id:" + sunset.id, "book_title:" + sunset.title);
		// The picture set shows its pictures as 2 list rows and hides the text body.
		ListView pictures = rows(set, R.id.lv_detail, 2);
		assertEquals(View.GONE, view(set, R.id.sv_body).getVisibility());
		View row = pictures.getAdapter().getView(0, null, pictures);
		View image = row.findViewById(R.id.img_detail);
		// Each picture's height is scaled to a value above 0 and below 10000.
		assertTrue(image.getLayoutParams().height > 0 && image.getLayoutParams().height < 10000);
		image.performClick();
		String urls = next(set, UserPhotoFullActivity.class).getIntent().getStringExtra("url");
		// The viewer receives all picture urls joined by newlines, the first matching the first
		// photo.
		assertEquals(sunset.photos.get(0).get("url"), urls.split("\n")[0]);
		click(set, R.id.btn_oper_like);
		await(() -> "已收藏".equals(text(set, R.id.btn_oper_like)));
		// Keeping a picture set is stored as a follow of type 4.
		assertEquals(4, store.follows.get(0).type);
	}
}
