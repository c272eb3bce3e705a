package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Opens the more popup through showMorePopup() on click.
 */
class MenuRefreshClickListener2 implements View.OnClickListener {
    final MenuActivity activity;

    MenuRefreshClickListener2(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showMorePopup();
    }
}
