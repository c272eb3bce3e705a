/*
 * Click handler that dismisses the AlertDialog it was built with; UpdateManager attaches it to the
 * confirm button of its message dialog.
 */
package com.zalsabex.wanghuimeeting.update;

import android.app.AlertDialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final UpdateManager manager;
	final AlertDialog dialog;
	
	DismissClickListener(UpdateManager manager, AlertDialog dialog) {
		this.manager = manager;
		this.dialog = dialog;
	}
	
     public void onClick(View v) {
         dialog.dismiss();
     }
}
