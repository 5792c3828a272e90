/*
 * Exercises a home's guestbook: notes paged ten at a time and newest first, a writer's name
 * opening that writer's home, and the owner replying to and deleting notes. guestbook builds two
 * couples, writes the requested number of notes into the first home from the second, and logs in
 * as the first home's owner. It then sets that home's note count "nc" to match and opens the list
 * for that home.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import backend.Store;

public class GuestbookTest extends AppTest {

	private Store.Love ours, theirs;

	private UserNoteIndexActivity guestbook(int notes) {
		ours = store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		theirs = store.add_couple("theirs", "carl", "pw", "dora", "pw");
		for (int i = 1; i <= notes; i++) {
			store.add_note(ours.id, theirs, "卡尔", "祝福" + i);
		}
		login("adam", "pw1");
		MyApp.love.set("nc", notes);
		return launch(UserNoteIndexActivity.class, "love_id:" + ours.id);
	}

	/**
	 * Builds a fresh row view from the adapter on every call, so it reads what the adapter binds
	 * now rather than a recycled row.
	 */
	private static String row_text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void notesComeNewestFirstTenAtATimeAndWritersHomesOpen() {
		UserNoteIndexActivity tab = guestbook(12);
		ListView list = rows(tab, 10);
		// Notes were written 1 to 12, so note 12 at row 0 shows the newest comes first.
		assertEquals("祝福12", row_text(list, 0, R.id.tv_note));
		assertEquals("卡尔", row_text(list, 0, R.id.tv_name));
		// ListView keeps its scroll listener in a private field, so it is read by reflection and
		// driven by hand.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 5 plus 6 visible reaches the 11 rows counted; together with the idle state
		// below, that asks for the next page.
		scroll.onScroll(list, 5, 6, 11);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		rows(tab, 12);
		// Chosen again with nothing new: each note still shows once.
		tab.onstart();
		settle();
		rows(tab, 12);
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name).performClick();
		assertEquals("" + theirs.id, next(tab, IndexUserActivity.class).getIntent().getStringExtra("love_id"));
	}

	@Test
	public void ownerRepliesToANoteAndDeletesOne() {
		UserNoteIndexActivity tab = guestbook(2);
		ListView list = rows(tab, 2);
		context_menu(tab, list, 0, "回复");
		UserNoteReplyActivity reply = next(tab, UserNoteReplyActivity.class);
		assertEquals("祝福2", text(reply, R.id.tv_note_body));
		click(reply, R.id.action);
		answer(AlertDialog.BUTTON_POSITIVE);
		type(reply, R.id.et_desc, "谢谢你！");
		click(reply, R.id.action);
		await_toast("回复成功!");
		// A sent reply returns to the home with tab "2" selected.
		assertEquals("2", next(reply, Qlv77Activity.class).getIntent().getStringExtra("tab_name"));
		assertEquals("谢谢你！", store.notes.get(0).reply);

		// Opened without an id, the guestbook is the owner's own.
		UserNoteIndexActivity again = launch(UserNoteIndexActivity.class);
		ListView shown = rows(again, 2);
		await(() -> row_text(shown, 0, R.id.tv_reply_body).equals("谢谢你！"));
		assertEquals(View.VISIBLE, shown.getAdapter().getView(0, null, shown).findViewById(R.id.tv_is_reply).getVisibility());
		// Deleting the second row also lowers the home's note count "nc" from 2 to 1.
		context_menu(again, shown, 1, "删除");
		rows(again, 1);
		assertEquals(1, store.notes.size());
		assertEquals(1, MyApp.love.num("nc"));
	}
}
