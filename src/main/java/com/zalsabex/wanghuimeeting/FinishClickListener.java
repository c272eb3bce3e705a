/*
 * Closes the SwitchLoginServer activity it was built with on any click.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final SwitchLoginServer activity;

	FinishClickListener(SwitchLoginServer activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
