package com.zalsabex.wanghuimeeting.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * {@link AttendeeViewHolder}与会者视口通用视图容器
 * */
public class AttendeeViewHolder {
    /** 会场标识 */
    public long userId = 0;
    /** 头像视图对象 */
    public ImageView portraitView = null;
    /** 名称视图对象 */
    public TextView nameView = null;
    /** 声音图标视图对象 */
    public ImageView voiceIcon = null;
    /** 摄像头图标视图对象 */
    public ImageView cameraIcon = null;
}
