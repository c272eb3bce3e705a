package com.zalsabex.wanghuimeeting;

import android.view.View;

/**
 * Login button handler; all work happens in attemptLogin().
 */
class LoginButtonClickListener implements View.OnClickListener {
    final LoginActivity activity;

    LoginButtonClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.attemptLogin();
    }
}
