/*
 * A ViewPager whose onTouchEvent returns false without calling the ViewPager implementation, so
 * any touch delivered to its own onTouchEvent goes unconsumed.
 */
package com.zalsabex.wanghuimeeting.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SurfaceViewPager extends ViewPager {

	private boolean pagingEnabled = false;

	public SurfaceViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SurfaceViewPager(Context context) {
		super(context);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}
