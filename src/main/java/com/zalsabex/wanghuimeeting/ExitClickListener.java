/*
 * Keeps its MenuActivity and sends every click, regardless of view, to showExitDialog. It has no
 * state.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Click opens the exit dialog via showExitDialog().
 */
class ExitClickListener implements View.OnClickListener {
    final MenuActivity activity;

    ExitClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showExitDialog();
    }
}
