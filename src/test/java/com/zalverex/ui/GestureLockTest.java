/*
 * Drives the gesture lock that stands in front of the home screen when a pattern is stored under
 * "locus_password_" plus the user id, written as dot digits. draw turns a list of dots into touch
 * events on the lock view. One test draws the matching pattern and gets back to the home. The
 * other draws a wrong one three times, takes the offered login, and checks that the stored pattern
 * ends up empty.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;
import com.zalverex.widget.LocusPasswordView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GestureLockTest extends AppTest {

	/** Draws through the dots, numbered 0 to 8 row by row. */
	static void draw(View lock, int... dots) {
		// The grid is a square of side min(width, height), centred in the view. For a 300 by 600
		// view a cell is 100 and the grid starts 150 down, so dot 4 lands at (150, 300).
		float cell = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
		for (int i = 0; i < dots.length; i++) {
			float x = (lock.getWidth() - 3 * cell) / 2 + (dots[i] % 3 + 0.5f) * cell;
			float y = (lock.getHeight() - 3 * cell) / 2 + (dots[i] / 3 + 0.5f) * cell;
			// The first dot is a press and every later one a move, each stamped with its index as
			// event time. The lift after the loop, at (0, 0), ends the stroke so the view judges
			// the pattern.
			lock.onTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		lock.onTouchEvent(MotionEvent.obtain(0, dots.length, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void storedPatternGuardsTheHome() {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
		MyApp.setStoredValue("locus_password_" + MyApp.user.str("user_id"), "0124");
		SudokuLoginActivity lock = next(launch(Qlv77Activity.class), SudokuLoginActivity.class);
		LocusPasswordView pattern = (LocusPasswordView) view(lock, R.id.mLocusPassWordView);
		// 0, 1, 2, 4 matches the stored "0124", so the lock hands back to the home screen.
		draw(pattern, 0, 1, 2, 4);
		next(lock, Qlv77Activity.class);
		assertEquals(false, MyApp.isLocusPass);
	}

	@Test
	public void threeWrongPatternsOfferALoginThatClearsIt() {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
		String key = "locus_password_" + MyApp.user.str("user_id");
		MyApp.setStoredValue(key, "0124");
		SudokuLoginActivity lock = next(launch(Qlv77Activity.class), SudokuLoginActivity.class);
		View pattern = view(lock, R.id.mLocusPassWordView);
		for (int i = 0; i < 3; i++) {
			assertEquals(i == 0 ? View.GONE : View.GONE, view(lock, R.id.btn_get_pass).getVisibility());
			// 0, 3, 6 never matches "0124"; after the third miss the recovery button becomes
			// visible.
			draw(pattern, 0, 3, 6);
		}
		assertEquals(View.VISIBLE, view(lock, R.id.btn_get_pass).getVisibility());
		click(lock, R.id.btn_get_pass);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = next(lock, LoginActivity.class);
		// Feeding a successful login reply for the same account is what empties the stored
		// pattern.
		login.submit_result(com.zalverex.common.Json.parse(MyApp.http("/m/login.aspx", "uid:adam", "pwd:pw1")));
		assertEquals("", MyApp.getStoredValue(key));
	}
}
