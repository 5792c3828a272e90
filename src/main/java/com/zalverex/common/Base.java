/*
 * Static helpers used across the app: an emoticon table built from drawable resources when the
 * class loads, text checks, hashing and IDs, clipboard and notification calls, and day arithmetic
 * on "yyyy-MM-dd" text. The date helpers share one path. to_date_short parses the text and turns
 * bad or null input into the epoch instead of failing, and today() gives midnight of the current
 * day, so every day count compares midnight to midnight.
 */
package com.zalverex.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;

import com.zalverex.ui.R;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Base {

	/** Emoticons: face_img[i] is drawn for the code face_img_name[i], e.g. "[1_5]" for face_img1_5. */
	public static int[] face_img;
	public static String[] face_img_name;

	static {
		// Each pair is a name prefix and how many drawables carry it; the array size below must
		// equal the sum of the counts, or the loop runs past the end.
		int[][] groups = { { 1, 26 }, { 3, 27 }, { 4, 64 } };
		face_img = new int[26 + 27 + 64];
		face_img_name = new String[face_img.length];
		int i = 0;
		for (int[] group : groups) {
			for (int n = 1; n <= group[1]; n++, i++) {
				face_img_name[i] = "[" + group[0] + "_" + n + "]";
				try {
					// A missing drawable field is swallowed and leaves 0 in that slot, while its
					// code name is still set.
					face_img[i] = R.drawable.class.getField("face_img" + group[0] + "_" + n).getInt(null);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Linear search; "[3_27]" is index 52, as group 1 fills 0 to 25 and group 3 fills 26 to 52.
	 */
	public static int face_img_i(String code) {
		for (int i = 0; i < face_img_name.length; i++) {
			if (face_img_name[i].equals(code)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String uuid() {
		// 32 hex characters, with the dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes to two hex digits, so a digest always
				// gives 32 lowercase characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// If hashing fails the input itself comes back, so callers get a string that is not a
			// hash.
			return str;
		}
	}

	private static boolean allowed_char(char c) {
		// && binds tighter than ||: ASCII letters and digits, or any char from U+4E00 to U+9FA5.
		return Character.isLetterOrDigit(c) && c < 128 || (c >= '\u4e00' && c <= '\u9fa5');
	}

	/** True when every character is a digit, a letter or a Chinese character. */
	public static boolean check_char(String str) {
		// Compares lengths after filtering, so an empty string passes.
		return replace_char(str).length() == str.length();
	}

	/** The text without the characters that check_char refuses. */
	public static String replace_char(String str) {
		StringBuilder kept = new StringBuilder();
		for (char c : str.toCharArray()) {
			if (allowed_char(c)) {
				kept.append(c);
			}
		}
		return kept.toString();
	}

	public static void closeNotification(Context context, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	public static void copy(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
	}

	/** 1 when a is later than b, 2 when earlier, 0 when equal or unknown. */
	public static int date_relat(Date a, Date b) {
		if (a == null || b == null || a.equals(b)) {
			return 0;
		}
		return a.after(b) ? 1 : 2;
	}

	/** The day against today: 1 later, 2 already past, 0 today. */
	public static int date_relat(String date) {
		return date_relat(to_date_short(date), today());
	}

	private static Date today() {
		// Formatting to a day and parsing it back drops the time, giving midnight today.
		return to_date_short(get_date_str("yyyy-MM-dd", new Date()));
	}

	private static long days(Date from, Date to) {
		// Rounding instead of truncating keeps a 23- or 25-hour day around a clock change counting
		// as one day: 23 hours is 0.96, which rounds to 1.
		return Math.round((to.getTime() - from.getTime()) / 86400000.0);
	}

	/** Days from today to the next time the date comes round: monthly when y_m is 2, else yearly. */
	public static long date_day(String date, int y_m) {
		Date today = today();
		Calendar day = Calendar.getInstance();
		day.setTime(to_date_short(date));
		Calendar next = Calendar.getInstance();
		next.setTime(today);
		// Day 1 is set first so that changing the month cannot roll over: from the 31st, setting
		// the month to February would land in March.
		next.set(Calendar.DAY_OF_MONTH, 1);
		if (y_m != 2) {
			next.set(Calendar.MONTH, day.get(Calendar.MONTH));
		}
		set_day(next, day);
		// Yearly, with today 2024-04-16 and date 1990-03-15: next is 2024-03-15, which is before
		// today, so it moves to 2025-03-15 and the result is the day count to that. A day equal to
		// today is not before it and gives 0.
		if (next.getTime().before(today)) {
			next.set(Calendar.DAY_OF_MONTH, 1);
			next.add(y_m == 2 ? Calendar.MONTH : Calendar.YEAR, 1);
			set_day(next, day);
		}
		return days(today, next.getTime());
	}

	private static void set_day(Calendar next, Calendar day) {
		// Clamps to the month's length: a day of 31 in April becomes 30, and February 29 in a
		// 28-day February becomes 28.
		next.set(Calendar.DAY_OF_MONTH, Math.min(day.get(Calendar.DAY_OF_MONTH), next.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	/** Days since the date. */
	public static long date_day_by_today(String date) {
		// Positive for a past date and negative for a future one; bad text counts from the epoch.
		return days(to_date_short(date), today());
	}

	public static String get_date_str() {
		return get_date_str(System.currentTimeMillis());
	}

	public static String get_date_str(long millis) {
		return get_date_str("yyyy-MM-dd HH:mm:ss", new Date(millis));
	}

	public static String get_date_str(String pattern, Date date) {
		// A new formatter is made on each call, as a SimpleDateFormat must not be shared across
		// threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Today as a day key, e.g. 20240416. */
	public static String get_date_num() {
		return get_date_str("yyyyMMdd", new Date());
	}

	/** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; text that is neither gives the start of 1970. */
	public static Date to_date(String date) {
		try {
			// Text without a time fails this full pattern and falls to the day-only parse.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		} catch (Exception e) {
			return to_date_short(date);
		}
	}

	public static Date to_date_short(String date) {
		try {
			// Null text throws NullPointerException inside parse, which is caught below like a
			// parse failure.
			return new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException e) {
			return new Date(0);
		} catch (NullPointerException e) {
			return new Date(0);
		}
	}

	public static int to_i(String str) {
		return to_i(str, 0);
	}

	public static int to_i(String str, int def) {
		try {
			// Trims first, so " 42 " gives 42; null, "" or "4.5" gives def.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** 0: this version's tour was seen; 1: a new install; 2: an older version's tour was seen. */
	public static int isShowWebcome() {
		String seen = MyApp.getStoredValue("webcome_activity");
		if (isEmpty(seen)) {
			return 1;
		}
		// A stored version that differs from the current one gives 2.
		return seen.equals("" + MyApp.Version) ? 0 : 2;
	}

	public static String getExtString(Activity activity, String key) {
		String value = activity.getIntent().getStringExtra(key);
		// A missing extra gives "", so callers need no null check.
		return value == null ? "" : value;
	}
}
