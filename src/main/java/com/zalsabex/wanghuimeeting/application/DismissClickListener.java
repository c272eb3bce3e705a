/*
 * Closes the owning ExitDialog when tapped, then at once posts message 3 to that dialog's handler.
 */
package com.zalsabex.wanghuimeeting.application;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final ExitDialog owner;

	DismissClickListener(ExitDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		this.owner.dialog.dismiss();
		this.owner.handler
				.sendEmptyMessageDelayed(3, 0);
	}
}
