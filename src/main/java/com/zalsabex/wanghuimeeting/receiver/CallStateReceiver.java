/*
 * Turns telephony broadcasts into CallStateListener calls on the receiving context. An
 * outgoing-call broadcast reports a start, and a phone-state broadcast reads the current call
 * state from TelephonyManager.
 */
package com.zalsabex.wanghuimeeting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalsabex.wanghuimeeting.listener.CallStateListener;

public class CallStateReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // The context must implement CallStateListener, or this cast throws ClassCastException.
        CallStateListener listener = (CallStateListener)context;
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            listener.onCallStarted();
        }

        // Both actions are checked separately, so a broadcast with any other action does nothing.
        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            //获取通话信息
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only idle and ringing are handled. Off-hook is ignored, so answering a call reports
            // nothing here.
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //空闲
                    listener.onCallEnded();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //响铃
                    listener.onCallStarted();
                    break;
                default:
                    break;
            }
        }


    }
}
