/*
 * Closes the about dialog on click. The null and isShowing checks make a repeated click, or a
 * click with no dialog, do nothing.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

class PopupDismissClickListener implements View.OnClickListener {
    final MenuActivity activity;

    PopupDismissClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.aboutDialog != null && activity.aboutDialog.isShowing()) {
            activity.aboutDialog.dismiss();
        }
    }
}
