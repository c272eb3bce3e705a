/*
 * Handles the password dialog's commit button. An empty entry shows a toast and leaves the dialog
 * open. Otherwise the dialog is dismissed and the text goes to requestJoin, which joins the room
 * that joinRoom selected earlier.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class PasswordCommitListener implements View.OnClickListener {

	final RoomListFragment owner;
	final EditText passwordField;
	final AlertDialog dialog;

	PasswordCommitListener(RoomListFragment roomlistfragment,
			EditText roompasswordfield, AlertDialog alertdialog) {
		super();
		owner = roomlistfragment;
		passwordField = roompasswordfield;
		dialog = alertdialog;
	}

	public void onClick(View view) {
		String roomPassword = passwordField.getText().toString();

		if (roomPassword.length() == 0) {
			owner.showMessage("密码不能为空");
			return;
		}

		dialog.dismiss();

		owner.requestJoin(roomPassword);
	}

}
