/*
 * Keeps its MenuActivity; every click, from any view, adds one more request through
 * queueWheelAnimation.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Queues a wheel animation request of 1 on each click.
 */
class WheelToggleClickListener implements View.OnClickListener {
    final MenuActivity activity;

    WheelToggleClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.queueWheelAnimation(1);
    }
}
