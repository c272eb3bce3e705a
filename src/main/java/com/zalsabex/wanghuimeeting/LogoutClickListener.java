/*
 * Keeps its MainActivity and calls exitApp for every click, ignoring which view fired.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Any click on the bound view exits through exitApp().
 */
class LogoutClickListener implements View.OnClickListener {
    final MainActivity activity;

    LogoutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.exitApp();
    }
}
