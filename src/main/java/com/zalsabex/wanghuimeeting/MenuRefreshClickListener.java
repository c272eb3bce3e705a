package com.zalsabex.wanghuimeeting;

import android.view.View;

class MenuRefreshClickListener implements View.OnClickListener {
	final MenuActivity activity;

	MenuRefreshClickListener(MenuActivity paramMenuActivity) {
		activity = paramMenuActivity;
	}

	@Override
	public void onClick(View paramView) {
		if (activity.videoController != null)
			activity.videoController.postStop();
	}
}
