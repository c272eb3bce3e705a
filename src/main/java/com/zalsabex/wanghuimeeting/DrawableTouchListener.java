/*
 * Shows the IP popup when a finger lifts over the right-hand icon of the activity's IP field. If
 * server entries exist, it then swaps that icon and adds a bottom line drawable.
 */
package com.zalsabex.wanghuimeeting;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.example.wanghuimeeting.R;

class DrawableTouchListener implements View.OnTouchListener {
	final SwitchLoginServer activity;

	DrawableTouchListener(SwitchLoginServer activity) {
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		boolean result;

		Drawable drawableRight = activity.ipEdit.getCompoundDrawables()[2];

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Hit test against the icon area, which is index 2 of the compound drawables. With
			// width 400, right padding 10 and a 40-wide icon, only x above 350 counts.
			if (event.getX() > (activity.ipEdit.getWidth()
					- activity.ipEdit.getPaddingRight() - drawableRight
					.getIntrinsicWidth())) {

				activity.showIpPopup();

				if (activity.app.getServerEntries() != null
						&& activity.app.getServerEntries().size() > 0)
					activity.ipEdit
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									activity.getResources().getDrawable(
											R.drawable.ic_list_invisiable),
									activity.getResources().getDrawable(
											R.drawable.edittext_line));

			}

			// Returns false in every case, so the touch is not consumed here.
			result = false;

		} else {
			result = false;

		}

		return result;

	}
}
