/*
 * Runs RoomListFragment's UI work on the looper of the thread that constructed it, choosing the
 * action by message.what. The actions are hiding the progress overlay, polling the room list
 * again, finishing an entry result, notifying the adapter under viewLock, showing the waiting
 * dialog, and toasting the text ErrorMessages gives for a code. Exceptions are printed and
 * dropped.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.base.config.ErrorMessages;

class RoomListHandler extends Handler {

    final RoomListFragment owner;
    RoomListHandler(RoomListFragment roomlistfragment)
    {
        super();
        owner = roomlistfragment;
    }

    public void handleMessage(Message message)
    {
        try
        {
        	switch(message.what)
        	{
        	case 4:

        	    owner.progressLayout.setVisibility(View.INVISIBLE);
        	    break;
        	case 114 : //定时刷新会议室列表
        		owner.refreshRoomList();
        		break;
        	case 39: //界面信息     		
        	
        		 //隐藏对话框
                if (owner.lockedDialog != null) {
                	owner.lockedDialog.dismiss();
                }
                //这两种错误码不隐藏进度条
                if (message.arg1 != -5472 && message.arg1 != -5469) {
                	owner.progressLayout.setVisibility(View.INVISIBLE);
                }
       
            
                //弹出提示
                if (message.arg1 != 0 && message.arg1 != -5472 && message.arg1 != -5469) {
                    String message1 = ErrorMessages.getErrorMessage(message.arg1);
                    owner.showMessage(message1);
                }
        		break;
        	case 131:
			    owner.viewLock.lock();
				try {
					if (owner.adapter != null) {
						owner.adapter.notifyDataSetChanged();
					}
				} finally {
					owner.viewLock.unlock();
				}
				break;
						
		case 35: //弹出等待对话框
			owner.showLockedDialog();
			break;
		case 132: //错误码
           String message1 = ErrorMessages.getErrorMessage(message.arg1);
           owner.showMessage(message1);
		   break;
		   
			}
            
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
     }
    
}
