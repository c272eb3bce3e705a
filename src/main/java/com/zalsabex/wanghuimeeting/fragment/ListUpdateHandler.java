/*
 * Applies attendee-list UI updates for AttendeeFragment on the looper passed to the constructor,
 * choosing the action by message.what. The actions are a title refresh, a toast of the string in
 * obj, an adapter refresh followed by a title refresh, and setting a status icon or name text on
 * the view carried in obj, with the value taken from the message's data bundle. Adapter work runs
 * under the fragment's adapterLock and is skipped when the adapter is null. Exceptions are printed
 * and dropped, so a malformed message does not stop later ones.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

/**  
 * 类名称：ListUpdateHandler       
 * 描述：   界面更新UI
 */  
class ListUpdateHandler extends Handler {
    final AttendeeFragment panel;

    /**
     * Runs on the looper passed in, so AttendeeFragment updates happen on that looper's thread
     * whichever thread posts the message.
     */
    ListUpdateHandler(AttendeeFragment attendeepanel, Looper looper)
    {
        super(looper);
        panel = attendeepanel;
    }

    public void handleMessage(Message message)
    {
        try {
        switch (message.what) {
            case 134:
                panel.updateTitle();
                break;

            case 33:
                String msg = (String)message.obj;
                panel.showToast(msg);
                break;
                
            case 131:
                try {
                    panel.adapterLock.lock();
                    if (panel.adapter != null) {
                        panel.adapter.notifyDataSetChanged();
                    }
                } finally {
                    panel.adapterLock.unlock();
                }	
                // updateTitle runs only after adapterLock has been released.
                panel.updateTitle();
                break;
                // 设置头像
            case 32: 
                // The sender must put the icon type under key attendeeIconType and the ImageView
                // in obj. A missing key reads as 0.
                Bundle bd1 = message.getData();
                short attendeeIconType = bd1.getShort("attendeeIconType");
            	ImageView icon = (ImageView) message.obj;
            	panel.adapterLock.lock();
            	try {
            		if (panel.adapter != null) {
                		panel.adapter.setStatusIcon(icon, attendeeIconType);
                	}
            	} finally {
                	panel.adapterLock.unlock();
                }      
                break;
            case 34:  // 设置好友名称
                Bundle bundle = message.getData();
                String friendName = bundle.getString("friendName");
				TextView nameText = (TextView) message.obj;
				panel.adapterLock.lock();
				try { 
	            	if (panel.adapter != null) {
	            		panel.adapter.setTextSafely(nameText, friendName);
	            	}
				} finally {
	            	panel.adapterLock.unlock();
	            }
				break;
            default:
                break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
