/*
 * Shows a full-screen video surface from the fragment's layout and a smaller surface in a separate
 * floating window added straight to the WindowManager, each paired with a waveform surface.
 * onCreateView inflates both layouts, hides the floating pair, attaches the window through
 * showFloatWindow and then passes the two-element lists to the activity's listener. Because the
 * floating window sits outside the fragment's view tree, it stays on screen until onDestroyView
 * removes it and clears the lists.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;
import com.zalsabex.wanghuimeeting.listener.AttendeeListener;

import java.util.ArrayList;


/**
 * 全屏画面和悬浮小画面展示Fragment
 */
public class FullScreenFragment extends Fragment {
    private MeetingRoomApplication      application       = null;
    private AttendeeListener       attendeeListener    = null;
    /**
     * Set in showFloatWindow and reused by onDestroyView, so the window is removed through the
     * same manager that added it.
     */
    private WindowManager      windowManager          = null;
    private LayoutParams windowParams     = null;
    private ViewGroup      floatView         = null;

    private SurfaceView        fullScreenView    = null;
    private SurfaceView        suspendView   = null;
    private SurfaceView        suspendWaveView   = null;
    private SurfaceView        fullScreenWaveView = null;
    ArrayList screenViews    = new ArrayList();
    ArrayList waveViews          = new ArrayList();


    private boolean isSuspended         = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_surfaceview_fullscreen,
                null);
        // 初始化悬浮窗口
        floatView = (ViewGroup) View.inflate(
                application.getApplicationContext(),
                R.layout.video_float_window, null);
        // 初始化全屏和悬浮画面
        fullScreenView = (SurfaceView) view.findViewById(R.id.sfv_full);
        suspendView = (SurfaceView) floatView.findViewById(R.id.sfv_suspend);
        // There is no contains check here, because each call to onCreateView appends. Index 0 is
        // the full-screen view and index 1 the suspended one only while onDestroyView clears the
        // lists between calls.
        screenViews.add(fullScreenView);
        screenViews.add(suspendView);

        // 初始麦克风波形图
        fullScreenWaveView = (SurfaceView) view.findViewById(R.id.sfv_fullwave);
        // The floating surfaces are found in floatView and the full-screen ones in view; waveViews
        // uses the same order as screenViews, so index 0 is the full-screen waveform and index 1
        // the floating one.
        suspendWaveView = (SurfaceView) floatView.findViewById(R.id.sfv_suspendwave);
        waveViews.add(fullScreenWaveView);
        waveViews.add(suspendWaveView);

        // 归位为初始化状态
        suspendView.setVisibility(View.GONE);
        // Both suspended views start GONE, and onDestroyView sets them GONE again before the
        // window is removed.
        suspendWaveView.setVisibility(View.GONE);
        // 显示悬浮窗口
        showFloatWindow();
        // The listener is called only after addView, so the floating surfaces are already attached
        // to a window when the activity receives them.
        attendeeListener.onViewsCreated(this, screenViews, waveViews);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreateView dereferences application and attendeeListener, and both are assigned only
        // here.
        attendeeListener = (AttendeeListener) getActivity();
        application = (MeetingRoomApplication) getActivity().getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // windowManager is assigned only in showFloatWindow, so onDestroyView assumes onCreateView
        // has run. removeView detaches the window that addView attached.
        suspendWaveView.setVisibility(View.GONE);
        suspendView.setVisibility(View.GONE);
        // WindowManager.removeView throws IllegalArgumentException if floatView is not attached,
        // so each removal must follow exactly one showFloatWindow.
        windowManager.removeView(floatView);
        screenViews.clear();
        waveViews.clear();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates; the floating window's size and position are computed once in
        // showFloatWindow and are not recalculated here.
        super.onConfigurationChanged(newConfig);
    }

    // 显示悬浮窗口并且初始化大小和位置
    public void showFloatWindow() {
        windowManager = (WindowManager) application.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowParams = new LayoutParams();
        // The flags keep key focus with the windows behind, let touches outside this window's
        // bounds pass on to them, and let the window extend past the screen edges.
        windowParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
        windowParams.format = PixelFormat.TRANSPARENT;
        windowParams.flags = LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 获取屏幕分辨率，即屏幕宽高
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // 根据屏幕分辨率设置浮动窗口大小
        windowParams.height = screenHeight / 5;
        windowParams.width = windowParams.height * 3 / 4;
        // 设置窗口位置
        windowParams.x = screenWidth * 9 / 10 - windowParams.width;
        windowParams.y = screenHeight * 5 / 6 - windowParams.height;
        windowManager.addView(floatView, windowParams);
    }
}
