/*
 * Keeps its LoginActivity and forwards every click, whatever the view, to openServerSwitch. It
 * holds no state of its own.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Change-server button handler; opens the server screen through openServerSwitch().
 */
class ChangeServerClickListener implements View.OnClickListener {
    final LoginActivity activity;

    ChangeServerClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openServerSwitch();
    }
}
