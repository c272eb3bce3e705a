package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Opens the concern dialog via showConcernDialog() on click.
 */
class AboutClickListener implements View.OnClickListener {
    final MenuActivity activity;

    AboutClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showConcernDialog();
    }
}
