/*
 * Tracks the remember-password checkbox in the login activity's fields. Checking it sets
 * checkState to 1 and copies the current account and password text. Unchecking it sets both states
 * to 0 and unticks auto-login, since auto-login depends on a remembered password.
 */
package com.zalsabex.wanghuimeeting;

import android.widget.CompoundButton;

class RememberPasswordListener implements CompoundButton.OnCheckedChangeListener {
    final LoginActivity activity;

    RememberPasswordListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            activity.checkState = 1;
            activity.account = activity.accountEdit.getText().toString();
            activity.password = activity.passwordEdit.getText().toString();
            System.out.println("点击记住密码");
        } else {
            System.out.println("取消记住密码");
            activity.checkState = 0;
            activity.loginState = 0;
            activity.autoLoginBox.setChecked(false);
        }
    }
}
