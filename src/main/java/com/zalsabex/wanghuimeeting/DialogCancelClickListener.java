/*
 * Click handler that cancels the dialog it was built with; the stored activity is never read here.
 */
package com.zalsabex.wanghuimeeting;

import android.app.AlertDialog;
import android.view.View;

class DialogCancelClickListener implements View.OnClickListener {
    final MenuActivity activity;
    final AlertDialog dialog;

    DialogCancelClickListener(MenuActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.cancel();
    }
}
