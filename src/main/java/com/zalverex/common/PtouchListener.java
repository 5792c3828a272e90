/*
 * Detects a swipe from the down and up positions alone: the moves in between are ignored, and
 * down_x and down_y hold the start between the two events.
 */
package com.zalverex.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a horizontal swipe as touch(1) (to the left) or touch(2) (to the right). The touch is
 * not consumed, so the view still scrolls and takes clicks.
 */
public abstract class PtouchListener implements View.OnTouchListener {
	private final float min_distance;
	private float down_x, down_y;

	public PtouchListener(Context context) {
		// 60 dp in pixels, which is 120 at density 2.
		min_distance = 60 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down_x = event.getX();
			down_y = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - down_x;
			float dy = event.getY() - down_y;
			// At density 2, dx -150 and dy 40 pass both tests and give touch(1).
			if (Math.abs(dx) >= min_distance && Math.abs(dx) > 2 * Math.abs(dy)) {
				touch(dx < 0 ? 1 : 2);
			}
		}
		return false;
	}

	public abstract void touch(int action);
}
