package com.zalverex.widget;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private String lunar(int y, int m, int d) {
		return new CalendarLunar(new GregorianCalendar(y, m - 1, d)).toString();
	}

	@Test
	public void lunarLabelsOfKnownDays() {
		assertEquals("正月", lunar(2024, 2, 10));
		assertEquals("初二", lunar(2024, 2, 11));
		assertEquals("十五", lunar(2024, 2, 24));
		assertEquals("三十", lunar(2024, 2, 9));
		assertEquals("闰二月", lunar(2023, 3, 22));
		assertEquals("廿二", lunar(1901, 1, 12));
	}

	@Test
	public void drawnPathBecomesThePassword() {
		LocusPasswordView view = new LocusPasswordView(RuntimeEnvironment.getApplication(), null);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 300);
		final ArrayList<String> passwords = new ArrayList<String>();
		view.setOnCompleteListener(new LocusPasswordView.OnCompleteListener() {
			public void onComplete(String password) {
				passwords.add(password);
			}
		});
		// Dots sit at 50, 150 and 250 on each axis: through the top row, then the centre.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 150, 50, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 250, 55, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_MOVE, 150, 50, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_MOVE, 150, 150, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 150, 150, 0));
		view.clearPassword();
		view.onTouchEvent(MotionEvent.obtain(0, 6, MotionEvent.ACTION_DOWN, 250, 250, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 7, MotionEvent.ACTION_UP, 250, 250, 0));
		assertEquals("[0124, 8]", passwords.toString());
	}
}
