/*
 * Keeps two matrices. base fits the drawable centred in the view and is rebuilt on every apply,
 * while supp holds the user's zoom and pan on top of it, so the shown matrix is base followed by
 * supp. Every touch event goes to both the scale detector and the gesture detector, whose
 * callbacks change supp and call apply to clamp and show it. onGlobalLayout resets supp when the
 * drawable changes, and cleanup detaches from the view.
 */
package com.zalverex.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Zoom and pan for an ImageView: the picture is fitted to the view, pinched or double-tapped to
 * zoom between 1x and 3x, dragged when zoomed. A tap reports where on the picture it fell, and a
 * horizontal fling on the unzoomed picture reports its direction: 1 to the left, 2 to the right.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	public interface OnTouchDirection {
		void onTouchDirection(int direction);
	}

	private static final float MAX_SCALE = 3f;

	private ImageView view;
	private final Matrix base = new Matrix();
	private final Matrix supp = new Matrix();
	private Drawable fitted;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaling;
	private OnPhotoTapListener tap_listener;
	private View.OnLongClickListener long_click_listener;
	private OnTouchDirection direction_listener;

	public PhotoViewAttacher(ImageView image_view) {
		view = image_view;
		view.setOnTouchListener(this);
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
		gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF rect = display_rect();
				if (tap_listener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					// Coordinates are fractions of the shown picture: with left 0 and width 1000,
					// a tap at 250 gives 0.25. Taps on the margin around the picture are ignored.
					tap_listener.onPhotoTap(view, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The 1.01 margin absorbs float error at the fitted scale; a zoomed picture
				// returns to 1, and an unzoomed one zooms to 2.5 about the tap.
				new AnimatedZoom(scale() > 1.01f ? 1f : 2.5f, e.getX(), e.getY()).run();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (long_click_listener != null) {
					long_click_listener.onLongClick(view);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale() > 1.01f) {
					// dx and dy are distances scrolled, opposite to the finger, so they are
					// negated.
					supp.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Only on the unzoomed picture, so dragging a zoomed one is not taken as a flip.
				if (direction_listener != null && scale() <= 1.01f && Math.abs(vx) > Math.abs(vy)) {
					direction_listener.onTouchDirection(vx < 0 ? 1 : 2);
				}
				return true;
			}
		});
		scaling = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the new total, then converts it to a step relative to the current one: at
				// 2.8 with factor 1.2, 3.36 is clamped to 3 and the step is about 1.07.
				float scale = Math.max(1f, Math.min(MAX_SCALE, scale() * detector.getScaleFactor())) / scale();
				supp.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		onGlobalLayout();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		tap_listener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		long_click_listener = listener;
	}

	public void setOnTouchDirection(OnTouchDirection listener) {
		direction_listener = listener;
	}

	public void cleanup() {
		if (view != null) {
			view.setOnTouchListener(null);
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			view = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		scaling.onTouchEvent(event);
		gestures.onTouchEvent(event);
		// Returning true keeps the whole touch stream coming to this listener.
		return true;
	}

	/** Fits a picture that arrived or changed since the last layout. */
	@Override
	public void onGlobalLayout() {
		if (view != null && view.getDrawable() != fitted) {
			fitted = view.getDrawable();
			supp.reset();
			apply();
		}
	}

	private float scale() {
		float[] values = new float[9];
		supp.getValues(values);
		// supp is only scaled evenly and translated, so its x scale is the whole zoom, which is 1
		// when fitted.
		return values[Matrix.MSCALE_X];
	}

	private RectF display_rect() {
		Drawable d = view == null ? null : view.getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		Matrix m = new Matrix(base);
		m.postConcat(supp);
		m.mapRect(rect);
		return rect;
	}

	/** Zooms to the target scale around a point in 200 ms, a step a frame. */
	private class AnimatedZoom implements Runnable {
		/**
		 * from is read once at construction, and each frame aims at an absolute scale.
		 */
		private final float from = scale(), target, x, y;
		private final long start = System.currentTimeMillis();

		AnimatedZoom(float target, float x, float y) {
			this.target = target;
			this.x = x;
			this.y = y;
		}

		public void run() {
			// Stops once cleanup has cleared the view.
			if (view == null) {
				return;
			}
			float t = Math.min(1f, (System.currentTimeMillis() - start) / 200f);
			// From 1 to 2.5: at 100 ms t is 0.5 and the target total is 1.75, which is divided by
			// the current total to get this frame's step. With t capped at 1, the last step lands
			// exactly on the target.
			float scale = (from + (target - from) * t) / scale();
			supp.postScale(scale, scale, x, y);
			apply();
			if (t < 1f) {
				// Below API 16 the next frame is posted after 16 ms.
				if (Build.VERSION.SDK_INT >= 16) {
					SDK16.postOnAnimation(view, this);
				} else {
					view.postDelayed(this, 16);
				}
			}
		}
	}

	/** Keeps a zoomed picture over the view's edges, then shows it. */
	private void apply() {
		Drawable d = view.getDrawable();
		base.reset();
		// Without a drawable or a measured view, base stays identity and nothing is clamped.
		if (d != null && d.getIntrinsicWidth() > 0 && view.getWidth() > 0) {
			base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, view.getWidth(), view.getHeight()), Matrix.ScaleToFit.CENTER);
			RectF rect = display_rect();
			float dx = 0, dy = 0;
			if (rect.width() > view.getWidth()) {
				// Only when the picture is wider than the view: a gap on the left is closed by
				// shifting left, and one on the right by shifting right. With a view 1000 wide,
				// left 50 and right 1550 give dx -50. A narrower picture is not moved.
				dx = rect.left > 0 ? -rect.left : rect.right < view.getWidth() ? view.getWidth() - rect.right : 0;
			}
			if (rect.height() > view.getHeight()) {
				dy = rect.top > 0 ? -rect.top : rect.bottom < view.getHeight() ? view.getHeight() - rect.bottom : 0;
			}
			// The correction goes into supp, so later gestures start from the clamped position.
			supp.postTranslate(dx, dy);
		}
		Matrix m = new Matrix(base);
		m.postConcat(supp);
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setImageMatrix(m);
	}
}
