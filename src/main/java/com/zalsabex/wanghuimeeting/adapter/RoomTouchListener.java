/*
 * Gives a room row pressed feedback. On ACTION_DOWN it tints the row and its im_left bar. On every
 * other action, including move, up and cancel, it resets both to white, so the highlight clears as
 * soon as the finger moves. Returning false leaves the event to the view's own touch handling.
 */
package com.zalsabex.wanghuimeeting.adapter;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.example.wanghuimeeting.R;

// 按下时高亮列表项，其他事件恢复白色背景
class RoomTouchListener implements View.OnTouchListener {
	final RoomListAdapter adapter;  
	RoomTouchListener(RoomListAdapter adapter)
	{
		this.adapter = adapter;
	}
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            v.setBackgroundColor(Color.parseColor("#fff2e1")); // 设置主背景颜色
            v.findViewById(R.id.im_left).setBackgroundColor(
                    Color.parseColor("#fe8b30")); // 在左侧设置一个区域
            break;
        default:
            v.setBackgroundColor(Color.parseColor("#ffffff"));
            v.findViewById(R.id.im_left).setBackgroundColor(
                    Color.parseColor("#ffffff"));
            break;
        }
        return false;
    }
}
