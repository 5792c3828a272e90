/*
 * End-to-end tests of the anniversary list and editor for a logged-in couple. fill types the name
 * and note and sets the date through the real date picker; submit presses the action button, waits
 * for the editor to finish and hands its result to the list. The tests then use the list's context
 * menu and a sort chooser, and check the rows and the days saved in the Store.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalverex.AppTest;
import com.zalverex.common.Base;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.widget.CalendarLunar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import backend.Store;

public class AnniversaryTest extends AppTest {

	/**
	 * A freshly made row view reflects the adapter's current data even if the list has not
	 * redrawn.
	 */
	private static String row_text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private MemorialDayInfoActivity fill(MemorialDayListActivity days, MemorialDayInfoActivity info, String title, Calendar date) {
		type(info, R.id.et_name, title);
		type(info, R.id.et_desc, "记得");
		click(info, R.id.tv_date);
		// Clicking the date field must have shown a DatePickerDialog as the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The field showing the date as yyyy-MM-dd proves the picker's OK reached the editor.
		await(() -> text(info, R.id.tv_date).equals(Base.get_date_str("yyyy-MM-dd", date.getTime())));
		return info;
	}

	private void submit(MemorialDayListActivity days, MemorialDayInfoActivity info) {
		click(info, R.id.action);
		await(info::isFinishing);
		// The finished editor's result goes to the list, which then shows the change.
		result(days, info);
	}

	@Test
	public void monthlyAnniversaryIsAddedEditedSwitchedOffAndDeleted() {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
		MemorialDayListActivity days = launch(MemorialDayListActivity.class);
		click(days, R.id.action);
		MemorialDayInfoActivity info = next(days, MemorialDayInfoActivity.class);
		Calendar date = Calendar.getInstance();
		// One year back on today's day of month, so with option radio_2 (saved as y_m 2) the day
		// falls today and shows 0 days to go.
		date.add(Calendar.YEAR, -1);
		fill(days, info, "在一起", date);
		click(info, R.id.radio_2);
		submit(days, info);
		ListView list = rows(days, 1);
		assertTrue(row_text(list, 0, R.id.tv_date).contains("每月"));
		assertEquals("0", row_text(list, 0, R.id.tv_day_num));

		context_menu(days, list, 0, "修改纪念日");
		MemorialDayInfoActivity edit = next(days, MemorialDayInfoActivity.class);
		assertTrue(((RadioButton) view(edit, R.id.radio_2)).isChecked());
		type(edit, R.id.et_name, "相识");
		submit(days, edit);
		await(() -> row_text(list, 0, R.id.tv_title).equals("相识"));
		Store.Day saved = store.days.get(0);
		// The option chosen at creation is kept through the edit.
		assertEquals(2, saved.y_m);

		context_menu(days, list, 0, "取消闹钟提示");
		// This menu choice is checked through the saved day's status becoming 1.
		await(() -> saved.status == 1);
		context_menu(days, list, 0, "删除纪念日");
		answer(AlertDialog.BUTTON_POSITIVE);
		await(store.days::isEmpty);
	}

	@Test
	public void daysToGoAreShownAndSortedAndLunarOnesGetThisYearsDate() {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		login("adam", "pw1");
		MemorialDayListActivity days = launch(MemorialDayListActivity.class);
		// Two days 10 and 3 days ahead, two years back, added in that order; their coming yearly
		// dates are 10 and 3 days away.
		int[] ahead = { 10, 3 };
		for (int i = 0; i < ahead.length; i++) {
			click(days, R.id.action);
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DATE, ahead[i]);
			date.add(Calendar.YEAR, -2);
			submit(days, fill(days, next(days, MemorialDayInfoActivity.class), "纪念" + ahead[i], date));
		}
		click(days, R.id.action);
		MemorialDayInfoActivity lunar = next(days, MemorialDayInfoActivity.class);
		Calendar spring_festival = Calendar.getInstance();
		// A fixed past date; with layout_lunar chosen, the app stores a year_date for the current
		// year, which is checked through CalendarLunar and must not be a date for which date_relat
		// gives 2, as it does for yesterday.
		spring_festival.set(2024, Calendar.FEBRUARY, 10);
		fill(days, lunar, "春节", spring_festival);
		click(lunar, R.id.layout_lunar);
		submit(days, lunar);
		ListView list = rows(days, 3);
		// The app's cached list for this home; the lunar day is the third entry in the order
		// added.
		Json lunar_row = Json.parse(MyApp.get("user_memorial_day_list_" + MyApp.user.str("love_id"))).jarr("m")[2];
		String year_date = lunar_row.str("year_date");
		assertEquals("正月", new CalendarLunar(calendar(year_date)).toString());
		assertTrue(Base.date_relat(year_date) != 2);
		// The row must show year_date's month-day part, from index 5 on.
		assertTrue(row_text(list, 2, R.id.tv_date).contains(year_date.substring(5)));

		click(days, R.id.title);
		// The second sort choice puts the nearest day, 3 days away, first.
		choose(1);
		await(() -> row_text(list, 0, R.id.tv_title).equals("纪念3"));
		assertEquals("3", row_text(list, 0, R.id.tv_day_num));
	}

	private static Calendar calendar(String date) {
		Calendar c = Calendar.getInstance();
		c.setTime(Base.to_date_short(date));
		return c;
	}
}
