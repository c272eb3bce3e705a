/*
 * Handler that carries update events from the worker thread to the thread that created it, where
 * the dialogs are built. msg.what selects the action: open the progress dialog with arg1 as its
 * maximum, show the install prompt, move the bar and text to arg1 bytes, or close the progress
 * dialog and show msg.obj. Exceptions are printed and swallowed.
 */
package com.zalsabex.wanghuimeeting.update;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
	final UpdateManager manager;
		
	UpdateHandler(UpdateManager manager) {
		super();
		this.manager = manager;
	}		

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case UpdateManager.HANDLER_UPDATE_SHOWDIALOG:
				manager.showProgressDialog(msg.arg1);
				break;
				
			case UpdateManager.HANDLER_UPDATE_SHOWDIALOG_INSTALL:
				manager.showInstallDialog();
				break;
				
			case UpdateManager.HANDLER_UPDATE_SETPROGRESS:
				if (msg != null) {
					if (manager.progressBar != null) {
						manager.progressBar.setProgress(msg.arg1);	
					}
					
					if (manager.progressText != null) {
						// Two-decimal rounding of arg1/1024: for example, arg1 2048 gives
						// round(200)/100.0, which is shown as 2.0M.
						String progress = Math.round(msg.arg1 / 1024.0f * 100) / 100.0 + "M";
						manager.progressText.setText("\u5f53\u524d\u8fdb\u5ea6:" + progress);
					}
				}
				break;
				
			case UpdateManager.HANDLER_UPDATE_MESSAGE:				
				if (manager.progressDialog != null) {
					manager.progressDialog.cancel();
				}
				
				manager.showMessage((String) msg.obj);
				break;				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Handler's default handleMessage runs after every case, including unknown codes.
		super.handleMessage(msg);
	}
}
