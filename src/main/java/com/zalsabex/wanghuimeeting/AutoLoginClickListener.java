/*
 * Keeps the auto-login checkbox consistent with remember-password. Auto-login can only be on while
 * keepPasswordBox is checked, and each accepted change is saved along with the stored account,
 * password and checkState.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

class AutoLoginClickListener implements View.OnClickListener {
    final LoginActivity activity;

    AutoLoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Without a remembered password, the box is forced off, loginState is reset to 0 and
        // nothing is saved.
        if (activity.keepPasswordBox.isChecked()) {
            System.out.println("点击自动登陆");
            if (activity.autoLoginBox.isChecked()) {
                activity.loginState = 1;
                activity.autoLoginBox.setChecked(true);
                activity.saveUserInfo(activity, activity.account, activity.password, activity.checkState, activity.loginState);
            } else {
                activity.loginState = 0;
                activity.autoLoginBox.setChecked(false);
                activity.saveUserInfo(activity, activity.account, activity.password, activity.checkState, activity.loginState);
            }
        } else {
            activity.loginState = 0;
            activity.autoLoginBox.setChecked(false);
            activity.showToast("请先记住密码");
        }
    }
}
