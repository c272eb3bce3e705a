package com.zalsabex.wanghuimeeting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * {@link RoomViewHolder}会场列表视口通用视图容器
 * */
public class RoomViewHolder {
    /** 会场标识 */
    public int roomId = -1;
    /** 在线人数统计视图对象 */
    public TextView peopleNumberView = null;
    /** 会场号视图对象 */
    public TextView roomNumberView = null;
    /** 会议模式视图对象 */
    public TextView meetingModeView = null;
    /** 会议锁图标视图对象 */
    public ImageView lockIcon = null;
    /** 会议到期时间视图对象 */
    public TextView endTimeView = null;
    /** 会议锁定状态视图对象 */
    public TextView lockStateView = null;
    /** 会场列表视口选中动态背景对象 */
    public View leftBar = null;
    /** 列表项根布局 */
    public LinearLayout rootLayout = null;
}
