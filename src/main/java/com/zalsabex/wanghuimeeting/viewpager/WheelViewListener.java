/*
 * Holds the message codes shared by WheelView and WheelHandler, plus a no-op onItemSelected that
 * receives the selection's label position and drawable id.
 */
package com.zalsabex.wanghuimeeting.viewpager;

public class WheelViewListener
{
	static final int MSG_SCROLL_TO_ITEM = 3;
	static final int MSG_CHECK_IF_SCOLL_ENDED = 1;
	static final int MSG_NOTIFY_SELECTION_CHANGED = 2;
	static final int MSG_APPLY_OVER_SCROLL = 4;
	
	public WheelViewListener()
	{
		
	}
	/**滚动停止后选择项的回调
	 * 
	 * @param position
	 * @param item
	 */
	public void onItemSelected(int position,Integer item)
	{
		
	}
}
