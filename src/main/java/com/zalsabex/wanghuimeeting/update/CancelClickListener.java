/*
 * Click handler that cancels the AlertDialog it was built with; UpdateManager attaches it to the
 * second button of its install dialog.
 */
package com.zalsabex.wanghuimeeting.update;

import android.app.AlertDialog;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final UpdateManager manager;
	final AlertDialog dialog;
	
	CancelClickListener(UpdateManager manager, AlertDialog dialog) {
		this.manager = manager;
		this.dialog = dialog;
	}
	
    public void onClick(View v) {
        dialog.cancel();
    }
}
