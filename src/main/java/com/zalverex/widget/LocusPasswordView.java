/*
 * Draws a 3x3 grid of dots centred in the view and records the order in which one drag passes over
 * them. A press restarts the path, each newly hit dot is appended while the finger moves, and on
 * release the dot numbers are joined into a string for the listener. Every draw paints the path as
 * lines, then the dots. cell, center_x and center_y read the current view size on each call, so
 * the geometry follows any resize.
 */
package com.zalverex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The 3x3 gesture lock. The finger links dots; when it lifts, the dots linked, numbered 0 to 8
 * row by row, are reported in order as the password, e.g. "0124".
 */
public class LocusPasswordView extends View {

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	private OnCompleteListener listener;
	/**
	 * Dot numbers in the order they were reached; the contains check before adding keeps each dot
	 * at most once, so a password has at most nine digits.
	 */
	private final ArrayList<Integer> path = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LocusPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(6);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	/**
	 * After a release the pattern stays drawn until this or the next press empties it.
	 */
	public void clearPassword() {
		path.clear();
		invalidate();
	}

	private float cell() {
		// Dividing the shorter side keeps the grid square; e.g. a 900x1200 view gives cells of
		// 300.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float center_x(int dot) {
		// The offset centres the grid across, then column dot % 3 adds cells; in 900x1200, dot 4
		// sits at x = 0 + 1.5 * 300 = 450.
		return (getWidth() - 3 * cell()) / 2 + (dot % 3 + 0.5f) * cell();
	}

	private float center_y(int dot) {
		// In 900x1200 the vertical offset is (1200 - 900) / 2 = 150, so dot 4 sits at y = 150 +
		// 450 = 600.
		return (getHeight() - 3 * cell()) / 2 + (dot / 3 + 0.5f) * cell();
	}

	/** The dot under the point, or -1: a dot takes touches within a third of a cell. */
	private int dot_at(float x, float y) {
		for (int dot = 0; dot < 9; dot++) {
			// The hit radius cell / 3 is under half the spacing between centres, so hit areas
			// never overlap.
			if (Math.hypot(x - center_x(dot), y - center_y(dot)) < cell() / 3) {
				return dot;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// The press point itself is then tested like a move.
			path.clear();
		}
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int dot = dot_at(event.getX(), event.getY());
			if (dot >= 0 && !path.contains(dot)) {
				path.add(dot);
			}
		} else if (action == MotionEvent.ACTION_UP && !path.isEmpty() && listener != null) {
			StringBuilder password = new StringBuilder();
			for (int dot : path) {
				password.append(dot);
			}
			listener.onComplete(password.toString());
		}
		invalidate();
		// Returning true keeps the MOVE and UP events of this gesture coming here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.rgb(230, 80, 120));
		// Starts at index 1 so a one-dot path draws no line; lines go first so the circles cover
		// their ends.
		for (int i = 1; i < path.size(); i++) {
			canvas.drawLine(center_x(path.get(i - 1)), center_y(path.get(i - 1)), center_x(path.get(i)), center_y(path.get(i)), paint);
		}
		for (int dot = 0; dot < 9; dot++) {
			paint.setColor(path.contains(dot) ? Color.rgb(230, 80, 120) : Color.LTGRAY);
			canvas.drawCircle(center_x(dot), center_y(dot), cell() / 6, paint);
		}
	}
}
