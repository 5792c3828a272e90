package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import android.view.View;
import android.widget.ImageView;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void freshInstallShowsTheTourThenTheLogin() {
		assertEquals("1", MyApp.system_data.str("i"));
		IndexActivity splash = launch(IndexActivity.class);
		WelcomeActivity tour = next(splash, WelcomeActivity.class);
		ViewPager pager = (ViewPager) view(tour, R.id.whatsnew_viewpager);
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(R.drawable.page_now, shadowOf(((ImageView) view(tour, R.id.page0)).getDrawable()).getCreatedFromResId());
		pager.setCurrentItem(6);
		click(tour, R.id.btn_start_app);
		assertEquals("41", MyApp.getStoredValue("webcome_activity"));
		Qlv77Activity home = next(tour, Qlv77Activity.class);
		LoginActivity login = next(home, LoginActivity.class);
		assertTrue(home.isFinishing());
		assertEquals("", text(login, R.id.edt_name));

		WelcomeActivity update = launch(WelcomeActivity.class, "show_type:update");
		assertEquals(View.VISIBLE, view(update, R.id.page2).getVisibility());
		assertEquals(View.GONE, view(update, R.id.page3).getVisibility());
	}
}
