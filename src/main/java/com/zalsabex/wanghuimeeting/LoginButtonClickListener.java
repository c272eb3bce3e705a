package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Change-server button handler; opens the server screen through openServerSwitch().
 */
class LoginButtonClickListener implements View.OnClickListener {
    final LoginActivity activity;

    LoginButtonClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openServerSwitch();
    }
}
