/*
 * Wraps View.postOnAnimation, which exists from Android API 16, in a class targeted at that level.
 * The runnable runs on the next animation frame.
 */
package com.zalverex.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
