package com.zalsabex.wanghuimeeting;

import android.view.View;

import com.ralsaren.callback.ConfSession;

class MicToggleClickListener implements View.OnClickListener {
	final MenuActivity activity;

	MicToggleClickListener(MenuActivity paramMenuActivity) {
		activity = paramMenuActivity;
	}

	@Override
	public void onClick(View paramView) {
		int i = -1;
		ConfSession localb = activity.app.getConferenceClient();
		if (localb != null) {
			if (localb.setId(3) == 0) {
				localb.setPosition(3, 1);
				i = 1;
			} else {
				localb.setPosition(3, 0);
				i = 0;
			}
			if (i != -1)
				localb.setOffset(128, i);
		}
	}
}
