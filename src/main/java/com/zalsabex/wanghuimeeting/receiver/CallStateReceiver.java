package com.zalsabex.wanghuimeeting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class CallStateReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // The registering context must implement CallStateListener, or this cast throws.
        com.zalsabex.wanghuimeeting.listener.CallStateListener listener = (com.zalsabex.wanghuimeeting.listener.CallStateListener)context;
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            listener.onCallStarted();
        }

        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            //获取通话信息
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // TelephonyManager call states are 0 for idle and 1 for ringing. Off-hook (2) is
            // ignored, so answering a call reports nothing here.
            switch (telephonyManager.getCallState()) {
                case 0:
                    //空闲
                    listener.onCallEnded();
                    break;
                case 1:
                    //响铃
                    listener.onCallStarted();
                    break;
                default:
                    break;
            }
        }


    }
}
