/*
 * Draws a month calendar as a fixed 6×7 grid of day cells, starting on the Monday on or before the
 * first of the month. refresh() fills each cell's date, flags, mark and selection from year,
 * month, marks and selected_dates. onDraw() only lays out rectangles and paints, so changes to
 * those fields show only after refresh(). Dates are compared as integers from date2int with
 * zero-based months. A wide horizontal swipe changes month, and a short tap reports the cell to
 * event_listener or, without one, selects it.
 */
package com.zalverex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalverex.common.MyApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CalendarWidget extends View {

	/**
	 * onclick receives the tapped cell and replaces the default selection; onstatus fires after
	 * each month change, once the grid has been refreshed.
	 */
	public static abstract interface EventListener {
		public abstract void onclick(CalendarCell calendarcell);

		public abstract void onstatus();
	}

	public static class CalendarCell {
		public String date = ""; // Nd格式的day of month, 1-31
		public boolean holiday = false; // 是否是假日
		public RectF rect = new RectF(); // region in graphic context
		public Mark mark = null;
		public String lunar = null; // 农历日（仅在display_lunar为true时才显示）
		public int year = 0;
		public int month = 0;
		public int day = 0;
		public boolean selected = false; // 是否选中
		public boolean in_active_month = false; // 当前是否在活动（选择）的月份中，即显示用的月历
		public boolean today = false; // 是否是今天

		/**
		 * Paints one cell into rect, which onDraw sets just before. The background is the selected
		 * colour, else today, else holiday, else normal. The Paint is shared by all cells, so each
		 * text setting used here is set again rather than taken from the previous cell.
		 */
		public void draw(Canvas canvas, Config config, Paint paint) {
			// 背景
			paint.setColor(selected ? config.selected_day_bg : (today ? config.today_bg : (holiday ? config.holiday_bg : config.normal_day_bg)));
			canvas.drawRect(rect, paint);

			// 注释
			if (mark != null) // 基础注释
			{
				draw_mark(canvas, config, paint);
			}

			int text_height = (int) (-paint.ascent() + paint.descent()); // 文本高度

			paint.setTypeface(null);
			paint.setAntiAlias(true);
			paint.setShader(null);
			paint.setFakeBoldText(true);

			// 阳历文字
			paint.setTextSize(config.day_text_size);
			paint.setColor(config.active_day_font_color);
			paint.setUnderlineText(false);
			if (in_active_month == false) {
				paint.setColor(config.inactive_day_font_color);
			}
			if (today == true) {
				paint.setUnderlineText(true);
			}
			float iPosX = rect.left + (rect.width() / 2) - paint.measureText(date) / 2;
			// The baseline centres a block text_height tall: a 60px cell with text_height 20 gives
			// a baseline at top + 40.
			float iPosY = this.rect.top + this.rect.height() - (this.rect.height() - text_height) / 2;
			canvas.drawText(date, iPosX, iPosY, paint);
			paint.setUnderlineText(false);

			// 农历文字
			if (lunar != null && lunar.length() > 0) {
				paint.setShader(null);
				paint.setFakeBoldText(false);
				paint.setTextSize(config.lunar_text_size);
				paint.setColor(config.active_day_font_color);
				paint.setUnderlineText(false);
				if (in_active_month == false) {
					paint.setColor(config.inactive_day_font_color);
				}
				iPosX = this.rect.left + this.rect.width() - paint.measureText(lunar) - 2;
				iPosY = this.rect.bottom - 6;
				canvas.drawText(lunar, iPosX, iPosY, paint);
			}
		}

		/**
		 * Fills a right triangle in the top-right corner whose legs are half the cell height, then
		 * draws the mark text right-aligned over it, 9dip below the top. The FILL_AND_STROKE style
		 * set here stays on the shared Paint for later draws.
		 */
		public void draw_mark(Canvas canvas, Config config, Paint paint) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(mark.color_bg);
			Path mPath = new Path();
			int w = (int) rect.height() / 2;
			mPath.moveTo(rect.right - w, rect.top);
			mPath.lineTo(rect.right, rect.top);
			mPath.lineTo(rect.right, rect.top + w);
			mPath.lineTo(rect.right - w, rect.top);
			mPath.close();
			canvas.drawPath(mPath, paint);

			// 标记文字
			paint.setShader(null);
			paint.setFakeBoldText(false);
			paint.setTextSize(config.mark_text_size);
			paint.setColor(mark.color_font);
			paint.setUnderlineText(false);
			float iPosX = rect.left + rect.width() - paint.measureText(mark.text) - 2;
			float iPosY = rect.top + MyApp.dip2pix(9);
			canvas.drawText(mark.text, iPosX, iPosY, paint);
		}
	}

	public static class Config {
		// 字体大小设置
		public int day_text_size = MyApp.dip2pix(15);// 日期的字体
		public int lunar_text_size = MyApp.dip2pix(7);// 农历的字体
		public int mark_text_size = MyApp.dip2pix(10);

		// 颜色设置
		public int calendar_bg_color = Color.rgb(0xff, 0xff, 0xff);
		public int selected_day_bg = Color.rgb(0xbb, 0xdd, 0xff); // 选中的颜色
		public int normal_day_bg = Color.rgb(230, 230, 230);

		public int active_day_font_color = Color.rgb(66, 66, 66);
		public int inactive_day_font_color = Color.rgb(190, 190, 190);
		public int today_bg = Color.rgb(0x00, 0x72, 0xbc); // 今天是的颜色
		public int holiday_bg = Color.rgb(220, 220, 220);
	}

	public static class Mark {
		int color_bg;
		int color_font;
		String text;

		public Mark(int new_color_bg, int new_color_font, String new_text) {
			color_bg = new_color_bg;
			color_font = new_color_font;
			text = new_text;
		}
	}

	/**
	 * Packs a date into one comparable int with the month zero-based: year Y, month 2, day 7 gives
	 * Y*10000 + 207. Month and day both stay below 100, so valid dates do not collide.
	 */
	static public int date2int(int year, int month, int day) {
		return year * 10000 + month * 100 + day;
	}

	public final Config config = new Config();
	/**
	 * Passed to every Calendar from today(). It is declared before year and month so their
	 * initialisers already see it. Grid columns still start on Monday, because refresh() offsets
	 * from Calendar.MONDAY.
	 */
	public int first_day_of_week = Calendar.MONDAY; // 星期的开始天，缺省认为是周一开始

	public boolean display_lunar = true;// 控制是否显示农历，缺省是显示的
	public int year = today().get(Calendar.YEAR); // 年标识
	public int month = today().get(Calendar.MONTH); // 月标识，从0-11

	public int cell_border_x = 1;
	public int cell_border_y = 1;

	public final HashMap<Integer, Mark> marks = new HashMap<Integer, Mark>();
	/**
	 * May hold duplicates. The select methods and select_none() change only this list, so the grid
	 * shows the change after the next refresh().
	 */
	public final ArrayList<Integer> selected_dates = new ArrayList<Integer>();

	public EventListener event_listener = null;

	private final ArrayList<CalendarCell> cells = new ArrayList<CalendarCell>();
	private final Paint paint = new Paint();

	public CalendarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 42 cells cover any month, since at most 6 leading days plus 31 days fit in six rows.
		// Each holds an empty date until refresh() runs.
		for (int i = 0; i < 42; i++) {
			cells.add(new CalendarCell());
		}

		invalidate(); // now mark it dirty
	}

	/**
	 * refresh() looks marks up with Calendar's zero-based months, so callers must pass month 0-11
	 * here too.
	 */
	public void add_mark(int any_year, int any_month, int any_day, int color_bg, int color_font, String text) {
		marks.put(date2int(any_year, any_month, any_day), new Mark(color_bg, color_font, text));
	}

	private boolean day_holiday(Calendar date) {
		int dw = date.get(Calendar.DAY_OF_WEEK); // SUNDAY=1 ... SATURDAY=7
		return (dw == Calendar.SATURDAY || dw == Calendar.SUNDAY);
	}

	public void refresh() {
		// Normalises one step past either end: month -1 becomes 11 of the previous year, and 12
		// becomes 0 of the next.
		if (month < 0) {
			month = 11;
			year--;
		}
		if (month > 11) {
			month = 0;
			year++;
		}

		Calendar today = today();
		int mToday = date2int(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		Calendar cursor = today();
		cursor.set(Calendar.YEAR, year); // year为当前活动页面的参照月份
		cursor.set(Calendar.MONTH, month);
		cursor.set(Calendar.DAY_OF_MONTH, 1);
		// Days to step back to the Monday of the first week. A month starting on Wednesday (4)
		// gives 2, and Sunday (1) gives -1, which is replaced by 6.
		int offset = cursor.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY; // DAY_OF_WEEK：SUNDAY=1,
																			// MONDAY=2,...
		if (offset < 0)
			offset = 6; // 月初为周日时偏移为负，回退6天到周一
		// 将cursor从月初推移到所在周的周一
		cursor.add(Calendar.DAY_OF_WEEK, -offset);

		// Walks 42 consecutive days from that Monday, filling cells row by row; days outside the
		// active month are kept but flagged inactive.
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 7; col++) {
				CalendarCell c = cells.get(row * 7 + col);

				c.year = cursor.get(Calendar.YEAR);
				c.month = cursor.get(Calendar.MONTH);
				c.day = cursor.get(Calendar.DAY_OF_MONTH);

				int cur = date2int(c.year, c.month, c.day);
				c.date = Integer.toString(c.day);// 日期
				c.in_active_month = (year == c.year && month == c.month);
				c.today = (mToday == cur);
				c.holiday = day_holiday(cursor);
				c.mark = marks.get(cur);

				// 农历日期
				c.lunar = display_lunar ? new CalendarLunar(cursor).toString() : null;

				c.selected = (selected_dates.indexOf(cur) >= 0);

				// advance
				cursor.add(Calendar.DATE, 1);
			}
		}
		invalidate();// 刷新日历
	}

	public Calendar today()// 获取今天的日期
	{
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(System.currentTimeMillis());
		t.set(Calendar.HOUR_OF_DAY, 0);
		t.set(Calendar.MINUTE, 0);
		t.set(Calendar.SECOND, 0);
		t.setFirstDayOfWeek(first_day_of_week);
		return t;
	}

	/**
	 * Refreshes before notifying, so onstatus already sees the new year and month.
	 */
	public void month_step(int step) {
		month += step;
		refresh();
		if (event_listener != null) {
			event_listener.onstatus();
		}
	}

	public void month_next() {
		month_step(1);
	}

	public void month_prev() {
		month_step(-1);
	}

	public void select_none() {
		selected_dates.clear();
	}

	public void select_cell(CalendarCell c) {
		selected_dates.add(date2int(c.year, c.month, c.day));
	}

	public void select(int sel_year, int sel_month, int sel_day) {
		selected_dates.add(date2int(sel_year, sel_month, sel_day));
	}

	/**
	 * Recomputes each cell's rect from the current size on every draw. All but the last column and
	 * row are shrunk by cell_border_x/y so the background shows as grid lines, and the last ones
	 * stretch to the edge to absorb rounding.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float calendar_w = getWidth();
		float calendar_h = getHeight();
		paint.setColor(config.calendar_bg_color);
		canvas.drawRect(0, 0, calendar_w, calendar_h, paint);

		// Content
		float cell_w = calendar_w / 7;
		float cell_h = calendar_h / 6;
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 7; col++) {
				CalendarCell c = cells.get(row * 7 + col);
				c.rect.left = col * cell_w;
				c.rect.top = row * cell_h;
				c.rect.right = (col == 6 ? calendar_w : (c.rect.left + cell_w - cell_border_x));
				c.rect.bottom = (row == 5 ? calendar_h : (c.rect.top + cell_h - cell_border_y));
				c.draw(canvas, config, paint);
			}
		}
	}

	float touch_event_down_x = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for ACTION_DOWN keeps the following ACTION_UP coming to this view; other
		// actions return false.
		switch (event.getAction())// 用于判断是否为滑动事件
		{
			case MotionEvent.ACTION_DOWN: {
				touch_event_down_x = event.getX();
				break;
			}
			case MotionEvent.ACTION_UP: {
				// For a 700px wide view, travel over 233px changes month (rightward = previous,
				// leftward = next). Under 100px counts as a tap, and anything between is ignored.
				float sx = event.getX() - touch_event_down_x;
				if (Math.abs(sx) > (getWidth() / 3)) {
					if (sx > 0) {
						month_prev();
					} else {
						month_next();
					}
				}
				// 移动距离很小时视为日期点击
				else if (Math.abs(sx) < (getWidth() / 7.0)) {
					float cell_w = getWidth() / 7.0F;
					float cell_h = getHeight() / 6.0F;

					// Uses the same 7×6 division as onDraw; the clamps keep a touch past either
					// edge inside the grid.
					int r = (int) (event.getY() / (float) cell_h);
					int c = (int) (event.getX() / (float) cell_w);

					if (r >= 6)
						r = 5;
					if (c >= 7)
						c = 6;
					if (r < 0)
						r = 0;
					if (c < 0)
						c = 0;
					CalendarCell cc = cells.get(r * 7 + c);
					// A listener takes over the click entirely; only without one is the date added
					// to the selection and the grid refreshed.
					if (event_listener != null) {
						event_listener.onclick(cc);
					} else {
						select_cell(cc);
						refresh();
					}
				}
				break;
			}
			default:
				return false;
		}
		return true;
	}
}
