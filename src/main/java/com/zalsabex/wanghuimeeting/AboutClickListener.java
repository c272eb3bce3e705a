/*
 * Keeps its MenuActivity and ignores the clicked view, so one instance could serve any number of
 * views.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Opens the about dialog via showAboutDialog() on click.
 */
class AboutClickListener implements View.OnClickListener {
    final MenuActivity activity;

    AboutClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showAboutDialog();
    }
}
