/*
 * Never intercepts touches itself, but on each move it tells its parent whether it may intercept.
 * The choice rests on drag direction and on the page_idx and is_main_page values the owner sets.
 * Down blocks the parent, and up or cancel release it.
 */
package com.zalverex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.zalverex.common.MyApp;

public class MyLayout extends LinearLayout { // LinearLayout的定制

	//解决viewPager和本地气泡切换的冲突Layout
	public MyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				startX = ev.getX();
				getParent().requestDisallowInterceptTouchEvent(true);// 按下时禁止父容器拦截
				break;
			case MotionEvent.ACTION_MOVE:
				// Exact equality: only a move with no horizontal change lands here, and the parent
				// is released while page_idx is below 3.
				if (startX == ev.getX()) {// 表示无值，只能点击，不能滑动
					if (page_idx < max_count) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}
				} else if (startX > ev.getX()) {
					MyApp.log("往左拖");
						/**
						 * 往左拖
						 * 在main位置直接将事件传递给父容器
						 * 时光、相册、微博子页面后寻找到子子容器拦截.
						 */
					if (page_idx < max_count - 1) {
						if (page_idx == 0 && is_main_page) {// 主界面可以直接拖
							getParent().requestDisallowInterceptTouchEvent(false);
						} else {
							getParent().requestDisallowInterceptTouchEvent(true);
						}
					} else {
						getParent().requestDisallowInterceptTouchEvent(false);
					}
				} else if (startX < ev.getX()) {
					MyApp.log("往右拖");
						/**
						 * 往右拖
						 * 回到主页后不能再往右点
						 */
					if (page_idx == 0) {// 主页
						getParent().requestDisallowInterceptTouchEvent(false);// 允许父容器拦截
					} else {
						getParent().requestDisallowInterceptTouchEvent(true);// 时光、相册、微博页面由子容器处理滑动
					}
				} else {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}
		return false;

	}

	private final int max_count = 3;// LinearLayout可以在其中滑动的最大个数,使xml作为上限控制是否可以左右滑动

	/**
	 * Sets page_idx, the index that the move checks compare with max_count and with 0.
	 */
	public void setPageCount(int count) {
		page_idx = count;
	}

	public void setMainPage(Boolean isMainPage) {// 表示是否是在主界面
		is_main_page = isMainPage;
	}

	float startX;
	int page_idx = 0;
	boolean is_main_page = false;
}
