/*
 * Walks the app from the launcher screen, printing each activity's name and visible texts, and
 * then follows whatever activity the current one starts next. The walk ends when a screen starts
 * nothing within about three seconds; it asserts nothing and fails only if a step throws.
 */
package com.zalverex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalverex.ui.IndexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would, with the backend stand-in up: MyApp from the manifest, then the
 * launcher activity on a fresh install. Prints each screen it reaches and the texts it shows.
 * Run alone: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Activity screen = launch(IndexActivity.class);
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName() + "\n" + texts(screen.getWindow().getDecorView()));
			Activity from = screen;
			screen = null;
			long end = System.currentTimeMillis() + 3000;
			while (screen == null && System.currentTimeMillis() < end) {
				// With a condition that is already true, await runs the main looper once and
				// returns at once, letting pending work start activities before the queue is read.
				await(() -> true);
				Intent next = shadowOf(from).getNextStartedActivity();
				if (next != null) {
					// The class is loaded by the name in the intent, so any activity the app
					// starts can be followed.
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					screen = Robolectric.buildActivity(cls, next).setup().get();
				}
				Thread.sleep(50);
			}
		}
	}
}
