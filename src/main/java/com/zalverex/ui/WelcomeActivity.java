/*
 * Runs the first-run guide: a ViewPager of help pages with a row of dot indicators, whose last
 * page has a start button that stores a flag and opens the main activity. A show_type of "update"
 * shows only the last three of the seven pages. MyPagerAdapter serves the prebuilt views by index,
 * and MyOnPageChangeListener moves the highlighted dot to match the selected page. Back offers
 * either quitting or skipping straight into the app.
 */
package com.zalverex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.MyApp;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity {
	private ViewPager mViewPager;
	private ImageView[] mPage;

	@Override
	@SuppressWarnings("deprecation")
	public void create() {
		layout(R.layout.welcome_help);

		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		LayoutInflater mLi = LayoutInflater.from(this);
		ArrayList<View> views = new ArrayList<View>();

		// page and page_view stay the same length, pairing indicator i with layout i.
		int page[], page_view[];

		String show_type = intent.str("show_type");
		if (show_type.equals("update")) {
			page = new int[] { R.id.page0, R.id.page1, R.id.page2 };
			page_view = new int[] { R.layout.welcome_help_gallery_5,
					R.layout.welcome_help_gallery_6,
					R.layout.welcome_help_gallery_7 };
		} else {
			page = new int[] { R.id.page0, R.id.page1, R.id.page2, R.id.page3,
					R.id.page4, R.id.page5, R.id.page6 };

			page_view = new int[] { R.layout.welcome_help_gallery_1,
					R.layout.welcome_help_gallery_2,
					R.layout.welcome_help_gallery_3,
					R.layout.welcome_help_gallery_4,
					R.layout.welcome_help_gallery_5,
					R.layout.welcome_help_gallery_6,
					R.layout.welcome_help_gallery_7 };
		}

		// Only the indicators for pages actually shown are made visible.
		mPage = new ImageView[page.length];
		for (int i = 0; i < page.length; i++) {
			mPage[i] = (ImageView) findViewById(page[i]);
			mPage[i].setVisibility(View.VISIBLE);

			View view_help = mLi.inflate(page_view[i], null);
			views.add(view_help);
		}

		// 开始进入系统
		Button btn_start_app = (Button) views.get(views.size() - 1).findViewById(
				R.id.btn_start_app);

		// The start button is looked up in the last inflated page, so the final layout of each
		// page set must contain btn_start_app.
		btn_start_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start_app();
			}
		});

		// 添加数据源
		MyPagerAdapter mPagerAdapter = new MyPagerAdapter(views);

		// 为ViewPager添加数据源
		mViewPager.setAdapter(mPagerAdapter);
	}

	/**
	 * 启动系统
	 */
	public void start_app() {
		// 设置标志，再次启动就不用欢迎界面了
		MyApp.setStoredValue("webcome_activity", "41");

		// The flag is stored before the main activity opens, and finish closes this screen so back
		// does not return to it.
		start_activity(Qlv77Activity.class);
		finish();
	}

	/**
	 * 绑定页事件
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		@SuppressWarnings("deprecation")
		public void onPageSelected(int page) {
			// Only the selected dot and its neighbours are redrawn, which suits moving one page at
			// a time: going from 2 to 3 marks 3 current and 2 and 4 plain. The first and last
			// branches need at least two pages.
			if (page == 0) {
				mPage[0].setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));
				mPage[1].setImageDrawable(getResources().getDrawable(R.drawable.page));
			} else if (page == mPage.length - 1) {
				mPage[mPage.length - 1].setImageDrawable(getResources()
						.getDrawable(R.drawable.page_now));
				mPage[mPage.length - 2].setImageDrawable(getResources()
						.getDrawable(R.drawable.page));
			} else {
				mPage[page].setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				mPage[page - 1].setImageDrawable(getResources().getDrawable(R.drawable.page));
				mPage[page + 1].setImageDrawable(getResources().getDrawable(R.drawable.page));
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}

	/**
	 * 填充页
	 * 
	 */
	public class MyPagerAdapter extends PagerAdapter {
		private ArrayList<View> views;

		public MyPagerAdapter(ArrayList<View> views) {
			this.views = views;
		}

		/**
		 * 获得填充页个数
		 */
		@Override
		public int getCount() {
			return views.size();
		}

		/**
		 * 判断是否由对象生成界面
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// A page's key object is the view itself, because instantiateItem returns the view.
			return arg0 == arg1;
		}

		/**
		 * 销毁指定页面
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		/**
		 * 初始化指定页
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			// The view is added to the pager and also returned as the key that isViewFromObject
			// compares against.
			return views.get(position);
		}
	}

	@Override
	public boolean onback() {
		// Back opens a choice dialog; returning true keeps the default back handling from running.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setPositiveButton("直接退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The exit flag is set before the welcome screen closes.
				MyApp.isProgramExit = true;

				WelcomeActivity.this.finish();
			}
		});
		ad.setNegativeButton("退过动画", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Skipping goes through start_app, so the stored flag is set here too.
				start_app();
			}
		});
		ad.create().show();
		return true;
	}
}
