/*
 * An ImageView that, when roundRadius is positive, clips everything it draws to a rounded
 * rectangle the size of the view. The radius is read once from the layout attributes, and the
 * public field can change it later.
 */
package com.zalverex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalverex.ui.R;

/**
 * An image clipped to a rectangle with corners of roundRadius pixels (0 is square).
 */
public class RoundImageView extends ImageView {
	public int roundRadius;

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		// A missing attribute gives 0, which leaves the image unclipped.
		roundRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_roundRadius, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (roundRadius > 0) {
			// The path is rebuilt on every draw from the current size, so the clip follows
			// resizes.
			Path clip = new Path();
			clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), roundRadius, roundRadius, Path.Direction.CW);
			canvas.clipPath(clip);
		}
		super.onDraw(canvas);
	}
}
