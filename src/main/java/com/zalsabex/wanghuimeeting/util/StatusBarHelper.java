/*
 * Tints one activity's status bar. It has to be called for each activity, because it sets a flag
 * on that activity's window and builds a new SystemBarTint each time.
 */
package com.zalsabex.wanghuimeeting.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * 状态条着色：把状态条设为半透明，再用 SystemBarTint 在其下铺一块指定颜色
 */
public class StatusBarHelper {

	/**
	 * @param activity 要着色的界面
	 * @param colorResId 颜色资源
	 */
	public static void setStatusBarColor(Activity activity, int colorResId) {
		// Below API 19 a translucent status bar does not exist, so nothing is tinted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// A translucent status bar lets the window's content draw under the bar. The tint view
			// placed there then gives the bar its color.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTint tint = new SystemBarTint(activity);
			tint.setStatusBarVisible(true);
			tint.setStatusBarBackgroundResource(colorResId);
		}
	}
}
