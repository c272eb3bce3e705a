/*
 * Asks videoController to toggle video. With no controller the click is dropped, and nothing is
 * kept for later.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

class VideoToggleClickListener implements View.OnClickListener {
	final MenuActivity activity;

	VideoToggleClickListener(MenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.videoController != null)
			activity.videoController.postVideoToggle();
	}
}
