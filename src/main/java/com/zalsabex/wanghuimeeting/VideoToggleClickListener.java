package com.zalsabex.wanghuimeeting;

import android.view.View;

class VideoToggleClickListener implements View.OnClickListener {
	final MenuActivity activity;

	VideoToggleClickListener(MenuActivity paramMenuActivity) {
		activity = paramMenuActivity;
	}

	@Override
	public void onClick(View paramView) {
		if (activity.videoController != null)
			activity.videoController.postStop();
	}
}
