/*
 * Click handler for the install dialog's confirm button. It starts InstallTask on a new thread so
 * that the file and package checks run off the UI thread, then dismisses the dialog.
 */
package com.zalsabex.wanghuimeeting.update;

import android.app.AlertDialog;
import android.view.View;

class InstallClickListener implements View.OnClickListener {
	final UpdateManager manager;
	final AlertDialog dialog;
	
	InstallClickListener(UpdateManager manager, AlertDialog dialog) {
		this.manager = manager;
		this.dialog = dialog;
	}
	
     public void onClick(View v) {
    	 Thread thread = new Thread(new InstallTask(this));
    	 thread.start();

    	 dialog.dismiss();
     }
}
