package com.zalsabex.wanghuimeeting;

import android.view.View;

class AttendeeReturnClickListener implements View.OnClickListener {
	final AttendeeActivity activity;

	AttendeeReturnClickListener(AttendeeActivity param1AttendeeActivity) {
		activity = param1AttendeeActivity;
	}

	@Override
	public void onClick(View paramView) {
		activity.exitWithMessage("正在返回");
	}
}
