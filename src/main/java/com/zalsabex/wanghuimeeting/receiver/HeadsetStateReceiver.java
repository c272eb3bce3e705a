/*
 * Reports headset plug changes from broadcasts to the receiving context, which must implement
 * HeadsetListener, and shows a toast for each.
 */
package com.zalsabex.wanghuimeeting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zalsabex.wanghuimeeting.listener.HeadsetListener;

public class HeadsetStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HeadsetListener listener = (HeadsetListener)context;

        // Broadcasts without a state extra are ignored; state 0 reports false and any other value,
        // such as 1, reports true.
        if (intent.hasExtra("state")) {
            int state = intent.getIntExtra("state", 0);

            if (state == 0) {
                listener.onHeadsetStateChanged(false);
                Toast.makeText(context, "喇叭外放", Toast.LENGTH_SHORT).show();
            } else {
                listener.onHeadsetStateChanged(true);
                Toast.makeText(context, "耳机已连接", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
