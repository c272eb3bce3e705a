/*
 * Callback pair through which CallStateReceiver reports call start and end.
 */
package com.zalsabex.wanghuimeeting.listener;

public interface CallStateListener {
    void onCallStarted();
    void onCallEnded();
}
