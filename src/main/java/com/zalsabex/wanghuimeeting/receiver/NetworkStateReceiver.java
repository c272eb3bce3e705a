/*
 * Sets the alive flag of the receiving LoginActivity from connectivity broadcasts: true when
 * mobile or Wi-Fi is connected, false with a toast otherwise.
 */
package com.zalsabex.wanghuimeeting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zalsabex.wanghuimeeting.LoginActivity;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //获取ConnectivityManager
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //获取移动网络连接状态
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        //获取WIFI网络连接状态
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        // The context must be a LoginActivity, or this cast throws ClassCastException.
        LoginActivity loginActivity = (LoginActivity) context;
        // A missing NetworkInfo counts as disconnected; for example, no mobile info with Wi-Fi
        // connected still sets alive to true.
        if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
            loginActivity.alive = false;
            Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
        }
        else {
            loginActivity.alive = true;
        }
    }
}
