/*
 * Brings the login form back after a login attempt reports a result. Codes 12 and 1 first show the
 * result carried in arg1. showLoginForm is called whether the code is known or not, and again
 * after any exception.
 */
package com.zalsabex.wanghuimeeting;

import android.os.Handler;
import android.os.Message;

class LoginHandler extends Handler {
    final LoginActivity activity;

    /**
     * Built with no looper argument, so it binds to the looper of the thread that constructs it.
     */
    LoginHandler(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 12:
                    activity.showLoginResult(msg.arg1);
                    activity.showLoginForm();
                    break;

                case 1:
                    activity.showLoginResult(msg.arg1);
                    activity.showLoginForm();
                    break;

                default:
                    activity.showLoginForm();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.showLoginForm();
        }
    }
}
