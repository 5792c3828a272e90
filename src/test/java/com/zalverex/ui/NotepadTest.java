/*
 * Walks a logged-in user's notepad through its life: an empty entry is refused with a toast, then
 * an entry is added, edited, marked, brought back by a swipe and deleted. write fills the latest
 * dialog's text box and presses save.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NotepadTest extends AppTest {

	private void write(String text) {
		Dialog input = ShadowDialog.getLatestDialog();
		((TextView) input.findViewById(R.id.et_edit)).setText(text);
		input.findViewById(R.id.btn_save).performClick();
	}

	@Test
	public void entriesAreAddedEditedMarkedSwipedAndDeleted() {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
		NotepadsActivity pad = launch(NotepadsActivity.class);
		click(pad, R.id.action);
		// Saving empty text is refused with a toast.
		write("");
		await_toast("请输入便签内容");
		write("买菜");
		ListView list = rows(pad, 1);
		context_menu(pad, list, 0, "修改");
		write("买菜和水果");
		await(() -> "买菜和水果".equals(store.notepads.get(0).content));

		list.getAdapter().getView(0, null, list).findViewById(R.id.imgbtn_status).performClick();
		// Marking the entry sets its status to 1 and drops it from the rows shown.
		rows(pad, 0);
		assertEquals(1, store.notepads.get(0).status);
		View lv = view(pad, R.id.lv_data);
		// A press at x 400 and a lift at x 50 make a leftward swipe of 350 px across the list,
		// after which the marked entry is listed again.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 110, 0));
		rows(pad, 1);
		context_menu(pad, list, 0, "删除");
		rows(pad, 0);
		assertEquals(0, store.notepads.size());
	}
}
