package com.zalsabex.wanghuimeeting.adapter;

import android.view.View;

/**
 * 与会者列表视口项点击回调接口
 * */
public interface ItemClickListener {   
    /**
     * 视口项被点击
     * */
    public void onItemClick(View v);
}
