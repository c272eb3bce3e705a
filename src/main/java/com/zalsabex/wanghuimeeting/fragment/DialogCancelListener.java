/*
 * Click handler that cancels the dialog it was built with. RoomListFragment attaches it to the
 * cancel button of its password dialog.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.app.AlertDialog;
import android.view.View;

class DialogCancelListener implements View.OnClickListener {

	final RoomListFragment owner;
	final AlertDialog dialog;

	DialogCancelListener(RoomListFragment roomlistfragment,
			AlertDialog alertdialog) {
		super();
		owner = roomlistfragment;
		dialog = alertdialog;
	}

	public void onClick(View view) {
		dialog.cancel();
	}

}
