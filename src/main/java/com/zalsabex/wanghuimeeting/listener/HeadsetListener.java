/*
 * Callback through which HeadsetStateReceiver reports whether a headset is plugged.
 */
package com.zalsabex.wanghuimeeting.listener;

public interface HeadsetListener {

    void onHeadsetStateChanged(boolean plugged);
}
