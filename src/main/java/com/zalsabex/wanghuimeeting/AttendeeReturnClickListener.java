/*
 * Click handler that makes the attendee activity exit, passing a fixed message string to
 * exitWithMessage.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

class AttendeeReturnClickListener implements View.OnClickListener {
	final AttendeeActivity activity;

	AttendeeReturnClickListener(AttendeeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.exitWithMessage("正在返回");
	}
}
