/*
 * Keeps its MenuActivity and forwards every click to showMorePopup, whichever view was clicked.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Opens the more popup through showMorePopup() on click.
 */
class MorePopupClickListener implements View.OnClickListener {
    final MenuActivity activity;

    MorePopupClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showMorePopup();
    }
}
