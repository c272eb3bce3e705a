/*
 * Both the activity and the dialog are fixed at construction, so each dialog needs its own
 * listener. Dismissing before showExitProgress keeps the dialog from staying over the progress.
 */
package com.zalsabex.wanghuimeeting;

import android.app.AlertDialog;
import android.view.View;

/**
 * Closes the dialog first, then starts the exit progress, passing 500.
 */
class ExitConfirmClickListener implements View.OnClickListener {
    final MenuActivity activity;
    final AlertDialog dialog;

    ExitConfirmClickListener(MenuActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        activity.showExitProgress(500L);
    }
}
