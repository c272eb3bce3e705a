/*
 * Runs wheel steps posted as messages, mapping each WheelViewListener code to one WheelView
 * method; arg1 carries an item index or a scroll delta. Exceptions are printed and swallowed, so a
 * failing step does not propagate out of the message loop.
 */
package com.zalsabex.wanghuimeeting.viewpager;

import android.os.Handler;
import android.os.Message;

class WheelHandler extends Handler
{
	
	final WheelView wheel;

	WheelHandler(WheelView view)
	{
		super();
		wheel = view;
	}

	@Override
	public void handleMessage(Message msg)
	{
		 try
		 {
			switch (msg.what)
			{
			case WheelViewListener.MSG_SCROLL_TO_ITEM:
				wheel.scrollToItem(msg.arg1);
				break;
			case WheelViewListener.MSG_CHECK_IF_SCOLL_ENDED:
				wheel.snapToItem();
				break;
			case WheelViewListener.MSG_NOTIFY_SELECTION_CHANGED:
				wheel.notifySelectionChanged();
				break;
			case WheelViewListener.MSG_APPLY_OVER_SCROLL:
				wheel.applyOverScroll(msg.arg1);
				break;
			default:
				break;
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
