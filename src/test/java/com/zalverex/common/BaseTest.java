/*
 * Robolectric unit tests of Base's date and welcome helpers, PtouchListener's swipe detection and
 * MyApp's error log, with no backend running. Each test feeds values straight in and checks the
 * returned numbers or text.
 */
package com.zalverex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

	@Test
	public void welcomeTourShowsOnNewInstallAndAfterUpdate() {
		// With nothing stored the result is 1; a stored "40" gives 2, and the current
		// MyApp.Version gives 0.
		assertEquals(1, Base.isShowWebcome());
		MyApp.setStoredValue("webcome_activity", "40");
		assertEquals(2, Base.isShowWebcome());
		MyApp.setStoredValue("webcome_activity", "" + MyApp.Version);
		assertEquals(0, Base.isShowWebcome());
	}

	@Test
	public void daysToGoCountToTheNextYearlyOrMonthlyDate() {
		Calendar day = Calendar.getInstance();
		// Three days ahead but five years back: in mode 1 the count runs to the coming
		// anniversary, 3 days away.
		day.add(Calendar.DATE, 3);
		day.add(Calendar.YEAR, -5);
		String date = Base.get_date_str("yyyy-MM-dd", day.getTime());
		assertEquals(3, Base.date_day(date, 1));

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String past = Base.get_date_str("yyyy-MM-dd", yesterday.getTime());
		Calendar next_month = (Calendar) yesterday.clone();
		next_month.add(Calendar.MONTH, 1);
		// The month's own length from yesterday, rounded to absorb a daylight-saving hour, minus
		// the day already passed; e.g. from 30 April to 30 May is 30 days, so 29 remain.
		long to_next_month = Math.round((next_month.getTimeInMillis() - yesterday.getTimeInMillis()) / 86400000.0) - 1;
		assertEquals(to_next_month, Base.date_day(past, 2));
		// For yesterday, date_relat gives 2 and date_day_by_today counts 1 day.
		assertEquals(2, Base.date_relat(past));
		assertEquals(1, Base.date_day_by_today(past));
	}

	@Test
	public void horizontalSwipesAreReportedAsOneAndTwo() {
		final ArrayList<Integer> actions = new ArrayList<Integer>();
		PtouchListener listener = new PtouchListener(RuntimeEnvironment.getApplication()) {
			public void touch(int action) {
				actions.add(action);
			}
		};
		// Start and end x of each swipe at nearly the same y: 400 to 100 moves left and gives 1,
		// 100 to 400 gives 2, and a 20 px move reports nothing.
		float[][] swipes = { { 400, 100 }, { 100, 400 }, { 200, 220 } };
		for (float[] swipe : swipes) {
			listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, swipe[0], 300, 0));
			listener.onTouch(null, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, swipe[1], 310, 0));
		}
		// A vertical scroll is no swipe.
		listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		// 100 px across but 500 down: not reported.
		listener.onTouch(null, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 600, 0));
		assertEquals("[1, 2]", actions.toString());
	}

	@Test
	public void errorLogNamesTheNetworkOfADeviceWithoutAMobileRadio() {
		ConnectivityManager connectivity = (ConnectivityManager) MyApp.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network info and a connected Wi-Fi one; the entry must then record network:2
		// before the title field.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MyApp.err_logs_set("/m/get_blogs.aspx", "timeout");
		assertTrue(MyApp.err_logs_get().contains(",network:2,title:/m/get_blogs.aspx,"));
	}
}
