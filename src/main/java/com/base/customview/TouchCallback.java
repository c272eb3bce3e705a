package com.base.customview;

/**
 * 设置给WHScreenShareView的触屏回调
 */
public interface TouchCallback {
}
