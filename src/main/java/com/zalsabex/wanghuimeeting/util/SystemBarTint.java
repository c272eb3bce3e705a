/*
 * Tints the status and navigation bar areas of an activity on KitKat and later by laying plain
 * coloured views over the decor view. The constructor decides translucency from theme attributes
 * and window flags, reads bar sizes and placement into a SystemBarConfig, and adds a hidden view
 * for each translucent bar. A static initializer reads the qemu.hw.mainkeys property once, and
 * SystemBarConfig uses it to decide whether a navigation bar exists. The public setters act only
 * on the status view.
 */
package com.zalsabex.wanghuimeeting.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/**
 * Class that adds tint to KitKat system bars. 用KitKat系统条增加色调
 * 
 */
public class SystemBarTint {

	private final SystemBarConfig config;//系统条配置
	private boolean tintVisible;
	/**
	 * True when the theme or window asks for a translucent status bar; statusBarView exists only
	 * then, which is why the setters test this flag.
	 */
	private boolean translucentStatus;//半透明的状态
	private boolean translucentNavigation;//半透明的导航
	private View statusBarView;
	private View navigationBarView;

	//用KitKat系统条增加色调
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public SystemBarTint(Activity activity) {
		Window win = activity.getWindow();
		ViewGroup decorViewGroup = (ViewGroup) win.getDecorView();

		// 判断是否可以染色 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Values are read back by position, so index 0 is the status attribute and 1 the
			// navigation attribute, as in this array; recycle in finally releases the array even
			// if a read throws.
			TypedArray a = activity.obtainStyledAttributes(new int[] { 
					android.R.attr.windowTranslucentStatus,
					android.R.attr.windowTranslucentNavigation 
			});

			try {
				translucentStatus = a.getBoolean(0, false);
				translucentNavigation = a.getBoolean(1, false);
			} finally {
				a.recycle();
			}

			// Flags set on the window in code also count, so a bar is translucent if either the
			// theme or the flags ask for it.
			WindowManager.LayoutParams winParams = win.getAttributes();
			int bits;
			/**
			 * 透明状态
			 */
			bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

			//染成透明状态
			if ((winParams.flags & bits) != 0) {
				translucentStatus = true;
			}

			//染成透明的导航器
			bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			if ((winParams.flags & bits) != 0) {
				translucentNavigation = true;
			}

		}

		// Initialize the default config
		config = new SystemBarConfig(activity, translucentStatus, translucentNavigation);

		//没有导航条时不为导航条染色
		if (!config.hasNavigationBar()) {
			//不可以得到导航条
			translucentNavigation = false;
		}

		//状态条染色
		if (translucentStatus) {
			// The status view reads translucentNavigation, which is already cleared when there is
			// no navigation bar, to decide on its right margin.
			addStatusBarView(activity, decorViewGroup);
		}

		//导航器染色
		if (translucentNavigation) {
			addNavigationBarView(activity, decorViewGroup);
		}
	}

	/**
	 * 状态条增加View
	 * @param context
	 * @param decorViewGroup
	 */
	private void addStatusBarView(Context context, ViewGroup decorViewGroup) {

		statusBarView = new View(context);

		//获得参数
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, config.getStatusBarHeight());

		//重力
		params.gravity = Gravity.TOP;
		if (translucentNavigation && !config.isNavigationAtBottom()) {

			// With the navigation bar on the right, the tint stops short of it; a 96px wide bar
			// gives a 96px right margin.
			params.rightMargin = config.getNavigationBarWidth();
		}
		statusBarView.setLayoutParams(params);
		// The colour is ARGB: an alpha of 0x99 is 153 of 255, which is black at about 60 percent
		// opacity.
		statusBarView.setBackgroundColor(DEFAULT_TINT_COLOR);
		statusBarView.setVisibility(View.GONE);
		decorViewGroup.addView(statusBarView);

	}
	/**
	 * 添加导航条的视图
	 * @param context
	 * @param decorViewGroup
	 */
	private void addNavigationBarView(Context context, ViewGroup decorViewGroup) {

		navigationBarView = new View(context);

		// A bottom bar gets a full-width strip of navigation bar height, and a side bar gets a
		// full-height strip of navigation bar width pinned to the right.
		FrameLayout.LayoutParams params = null;

		//导航条是否在屏幕下端
		if (config.isNavigationAtBottom()) {

			//获得导航条高度
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					config.getNavigationBarHeight());

			//屏幕底端
			params.gravity = Gravity.BOTTOM;

		} else {

			//获得导航条宽度
			params = new FrameLayout.LayoutParams(
					config.getNavigationBarWidth(), FrameLayout.LayoutParams.MATCH_PARENT);

			params.gravity = Gravity.RIGHT;
		}
		navigationBarView.setLayoutParams(params);
		navigationBarView.setBackgroundColor(DEFAULT_TINT_COLOR);
		navigationBarView.setVisibility(View.GONE);

		decorViewGroup.addView(navigationBarView);
	}

	/**
	 * 设置状态条的背景
	 * @param resId
	 */
	public void setStatusBarBackgroundResource(int resId) {
		if (translucentStatus) {
			statusBarView.setBackgroundResource(resId);
		}
	}
	//设置状态条是否可见
	public void setStatusBarVisible(boolean visible) {
		tintVisible = visible;
		if (translucentStatus) {
			statusBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}


	//默认的TINT颜色
	private static final int DEFAULT_TINT_COLOR = 0x99000000;
	static String hardwareKeysProp;


	//获取硬件键值
	static {
		//通过反射读取系统属性
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// SystemProperties is not public API, so its static get(String) is found by reflection
			// and invoked with a null receiver. Any Throwable leaves the property null, as does
			// running below KitKat.
			try {
				Class c = Class.forName("android.os.SystemProperties");

				Method setter = c.getDeclaredMethod("get",
						String.class);
				setter.setAccessible(true);
				hardwareKeysProp = (String) setter.invoke(null,
						"qemu.hw.mainkeys");
			} catch (Throwable t) {
				hardwareKeysProp = null;
			}
		}
	}

	/**
	 * 系统条配置：状态条、导航条的尺寸和位置，取自系统资源
	 */
	static class SystemBarConfig {
		private final int statusBarHeight;
		private final int navigationBarHeight;
		private final int navigationBarWidth;
		private final boolean hasNavigationBar;
		private final boolean navigationAtBottom;

		SystemBarConfig(Activity activity, boolean translucentStatus, boolean translucentNavigation) {
			Resources res = activity.getResources();
			statusBarHeight = getDimension(res, "status_bar_height");
			navigationBarHeight = getDimension(res, "navigation_bar_height");
			navigationBarWidth = getDimension(res, "navigation_bar_width");
			int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
			// qemu.hw.mainkeys overrides the resource: "1" means hardware keys and no navigation
			// bar, "0" means a navigation bar.
			if ("1".equals(hardwareKeysProp)) {
				hasNavigationBar = false;
			} else if ("0".equals(hardwareKeysProp)) {
				hasNavigationBar = true;
			} else {
				// With no override, the framework bool resource decides, and a missing resource
				// means no navigation bar.
				hasNavigationBar = id > 0 && res.getBoolean(id);
			}
			// 平板或竖屏时导航条在底部，否则在右侧
			Configuration config = res.getConfiguration();
			// A phone with a smallest width of 360dp held in landscape gets a side bar; a 600dp
			// tablet gets a bottom bar in either orientation.
			navigationAtBottom = config.smallestScreenWidthDp >= 600
					|| config.orientation == Configuration.ORIENTATION_PORTRAIT;
		}

		private static int getDimension(Resources res, String name) {
			int id = res.getIdentifier(name, "dimen", "android");
			// Each size is looked up by name in the android package and is 0 when the device
			// defines none.
			return id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		boolean hasNavigationBar() {
			return hasNavigationBar;
		}

		boolean isNavigationAtBottom() {
			return navigationAtBottom;
		}

		int getStatusBarHeight() {
			return statusBarHeight;
		}

		int getNavigationBarHeight() {
			return navigationBarHeight;
		}

		int getNavigationBarWidth() {
			return navigationBarWidth;
		}
	}
}
