/*
 * Moves the video pager to the page picked on the wheel and remembers in-range picks as the
 * activity's default page.
 */
package com.zalsabex.wanghuimeeting;

import android.util.Log;

import com.zalsabex.wanghuimeeting.viewpager.WheelViewListener;

class MenuWheelSelectListener extends WheelViewListener {
	final MenuActivity activity;

	MenuWheelSelectListener(MenuActivity menuActivity) {
		this.activity = menuActivity;
	}

	@Override
	public void onItemSelected(int position, Integer item) {
		Log.e("menuactivitywheelview", "selectedindex:" + position);
		// Only positions below the title count update defaultPage. Positions 0 to 3 move the pager
		// to the same page without animation, and other positions do nothing.
		if (position < activity.wheelTitles.size()) {
			activity.defaultPage = position;
		}
		try {
			switch (position) {
			case 0:
				if (activity.videoPager != null) {
					activity.videoPager.setCurrentItem(0, false);
				}
				break;
			case 1:
				if (activity.videoPager != null) {
					activity.videoPager.setCurrentItem(1, false);
				}
				break;
			case 2:
				if (activity.videoPager != null) {
					activity.videoPager.setCurrentItem(2, false);
				}
				break;
			case 3:
				if (activity.videoPager != null) {
					activity.videoPager.setCurrentItem(3, false);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The base listener runs after the pager has moved.
		super.onItemSelected(position, item);
	}
}
