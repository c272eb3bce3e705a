/*
 * Runs the in-meeting screen. Server packets come in through receive, are decoded with ProtoBuffer
 * by message id, and their results go to the attendee manager, the video browse manager and
 * uiHandler, which applies view changes through numbered messages. Touch input tracks one or two
 * fingers: short taps feed a GestureTimer thread, and on page 0 drags and pinches are forwarded as
 * TouchState objects. The title bar, menu bar and page wheel each slide with an ObjectAnimator
 * behind their own lock and queue, and the wheel hides itself after 3.5 s without touches through
 * repeated handler message 128. Headset and phone receivers, speakerphone routing and an exit
 * timer tie the session to device and lifecycle events, and views are bound only when onCreate
 * finds a conference client.
 */
package com.zalsabex.wanghuimeeting;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.config.EnvironmentConfig;
import com.base.config.ErrorMessages;
import com.base.config.TouchState;
import com.base.config.message.ConferenceInfo;
import com.base.surface.DeviceUtil;
import com.base.surface.LogFacade;
import com.base.surface.ProtoBuffer;
import com.base.surface.SurfaceDrawer;
import com.base.surface.Unsigned;
import com.ralsaren.callback.ConfSession;
import com.ralsaren.callback.PduHandler;
import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.adapter.FragmentListAdapter;
import com.zalsabex.wanghuimeeting.application.ExitDialog;
import com.zalsabex.wanghuimeeting.application.ExitTimer;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;
import com.zalsabex.wanghuimeeting.fragment.FourScreenFragment;
import com.zalsabex.wanghuimeeting.fragment.FullScreenFragment;
import com.zalsabex.wanghuimeeting.fragment.NineScreenFragment;
import com.zalsabex.wanghuimeeting.fragment.ShareDocumentsFragment;
import com.zalsabex.wanghuimeeting.listener.AttendeeListener;
import com.zalsabex.wanghuimeeting.listener.CallStateListener;
import com.zalsabex.wanghuimeeting.listener.HeadsetListener;
import com.zalsabex.wanghuimeeting.model.SessionInfo;
import com.zalsabex.wanghuimeeting.receiver.CallStateReceiver;
import com.zalsabex.wanghuimeeting.receiver.HeadsetStateReceiver;
import com.zalsabex.wanghuimeeting.util.StatusBarHelper;
import com.zalsabex.wanghuimeeting.viewpager.SurfaceViewPager;
import com.zalsabex.wanghuimeeting.viewpager.WheelView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 主菜单界面
 */
public class MenuActivity extends FragmentActivity implements PduHandler,
        HeadsetListener, CallStateListener, AttendeeListener {

    /**
     * Inflated separately in onCreate; the views looked up with findViewById come from the content
     * view set right after it, not from this tree.
     */
    private View rootView = null;// 根布局
    MeetingRoomApplication app = null;
    private Intent meetingIntent = null;
    /**
     * Copied from the conference client in onCreate. Some receive cases compare ids against this
     * copy and others against conf.getSelfId(), so both paths assume the value does not change
     * during the session.
     */
    long selfId = 0;//自己的id

    private PopupWindow popupWindow = null;
    /**
     * Lives inside a 1x1 overlay window built by setupPreview and is set to GONE there.
     */
    SurfaceView previewSurface = null; // 预览
    private ViewGroup previewContainer = null; // 预览窗口的布局
    /**
     * Hosts the four pages in pageList order; paging is switched on and off by onShareStarted and
     * onSpeakerStopped.
     */
    SurfaceViewPager videoPager = null; // 自定义viewpagger
    private FragmentListAdapter pagerAdapter = null;//viewpagger适配器
    private PopupWindow morePopup = null;//更多的下拉列表
    /**
     * Taken from the application context in onCreate; the preview overlay is added and removed
     * through this same instance.
     */
    private WindowManager windowManager = null; // 窗口
    private WindowManager.LayoutParams previewLayoutParams = null; // 窗口布局
    Dialog aboutDialog = null;//关于的弹框
    ExitDialog exitDialog = null;
    private HeadsetStateReceiver spareHeadsetReceiver = null;
    private CallStateReceiver sparePhoneReceiver = null;

    private Bitmap backgroundBitmap = null;// 背景
    private Bitmap cameraBitmap = null;// 背景
    private FrameLayout activityMenuLayout = null; // 主菜单界面的布局
    private RelativeLayout menuTitleBar = null;// 标题栏
    private RelativeLayout exitProgressLayout = null;// 退出的进度
    private LinearLayout menuBar = null; // 中间底下的菜单按钮
    private LinearLayout micLayout = null; // 麦克风点击的布局
    private LinearLayout cameraLayout = null; // 摄像头点击的布局
    private LinearLayout requestSpeakLayout = null; // 申请发言点击的布局
    private LinearLayout attendeeLayout = null; // 参会人员点击的布局
    private LinearLayout moreLayout = null; // 更多点击的布局
    TextView titleText = null; // 会议室名称
    private TextView micApplyText = null;//上麦按钮下的文字
    private TextView micStateText = null;//开关麦按钮下的文字
    private TextView videoStateText = null;//开关视频下的文字
    private ImageView micIcon = null; // 麦克风的图片
    private ImageView speakIcon = null;// 上麦图片
    private ImageView videoIcon = null; // 视频开关图片

    private Button exitButton = null; // 退出的按钮
    private CheckBox voiceOutBox = null; // 扬声器和听筒语音切换
    private CheckBox switchCameraBox = null; // 前后摄像头切换

    /**
     * The four pages get fixed indices from the order setupVideoPager adds them: 0 share, 1 full,
     * 2 four-way, 3 nine-way.
     */
    private FullScreenFragment fullScreenPage = new FullScreenFragment();
    private FourScreenFragment fourScreenPage = new FourScreenFragment();
    private NineScreenFragment nineScreenPage = new NineScreenFragment();
    private ShareDocumentsFragment shareScreenPage = new ShareDocumentsFragment();//屏幕共享

    /**
     * Voice-call stream volume captured by enableSpeaker and written back by disableSpeaker; it
     * stays 0 if enableSpeaker has never run.
     */
    private int savedVolume = 0; // 音量

    private boolean menuVisible = true; // 标题栏是显示
    boolean wheelVisible = true;// 轮询是显示状态
    /**
     * Index into pageList, so the start value 2 is the four-way page. Gesture forwarding in
     * onTouchEvent and forwardGesture only happens while this is 0.
     */
    int currentPage = 2; // 当前的画面模式
    /**
     * Page that onSpeakerStopped returns to and that setupVideoPager opens first.
     */
    int defaultPage = 2; // 默认的画面模式
    /**
     * A value of 0 for both coordinates marks the first finger as lifted; ACTION_POINTER_UP writes
     * it and ACTION_MOVE tests it.
     */
    private float touchDownX = 0; // 手指第一个点按下x坐标
    private float touchDownY = 0; // 手指第一个点按下Y坐标
    private float secondTouchX = 0; // 手指第二个点按下x坐标
    private float secondTouchY = 0; // 手指第二个点按下Y坐标
    private long touchDownTime = 0; // 手指点击的时候，第一次按下去的时间
    /**
     * 0 means no finger is down, 1 means one finger went down and may still be a tap, and 2 means
     * a second finger joined, which ends tap tracking.
     */
    private int touchState = 0; // 手指按下去之后，触发的效果
    /**
     * Incremented on each short tap in ACTION_UP and passed to tapTask; stopTapThread resets it to
     * 0.
     */
    private int tapCount = 0; // 点击次数

    /**
     * Keeps attendee state; receive and the packet handlers write member status, names and streams
     * into it.
     */
    AttendeeManager attendeeController = new AttendeeManager(this); // 参会人管理，主要是接收参会人员状态的改变
    /**
     * Keeps video browsing state; receive triggers refreshes, and onTouchEvent posts gestures to
     * it.
     */
    BrowseVideoManager videoController = new BrowseVideoManager(this); // 视频浏览管理

    /**
     * One shared instance that startSpinAnimation reconfigures on every call.
     */
    public Animation fadeAnimation = new AlphaAnimation(1, 0);// 动画

    int layoutMode = 1;//布局模式
    int shareLimit = 11;
    boolean frontCamera = true;
    /**
     * Raw list whose order must match wheelTitles and wheelIcons, because currentPage indexes all
     * of them.
     */
    ArrayList pageList = new ArrayList();// 界面集合

    /**
     * A request is started at once only when its queue is empty; otherwise enqueueTitleBar just
     * appends the current state. The menu bar and wheel queues below follow the same rule.
     */
    LinkedList titleBarQueue = new LinkedList(); // 标题栏动画队列
    LinkedList menuBarQueue = new LinkedList(); // 菜单栏动画队列
    private LinkedList pendingTasks = new LinkedList();
    LinkedList pendingRequests = new LinkedList(); // 轮询动画队列
    private boolean dialogShown = true;
    private boolean menuBarShown = true; // 菜单项在显示
    /**
     * Guards titleBarQueue. menuBarLock and requestLock guard the other two queues the same way.
     */
    ReentrantLock titleLock = new ReentrantLock(); // 标题锁
    private ReentrantLock spareLock = new ReentrantLock();
    ReentrantLock requestLock = new ReentrantLock(); // 轮询队列锁
    ReentrantLock menuBarLock = new ReentrantLock(); // 菜单锁
    private HeadsetStateReceiver headsetReceiver = null;//耳机广播监听
    private CallStateReceiver phoneStateReceiver = null;//电话广播监听
    /**
     * Created in onStop while the screen leaves the foreground for a reason other than exiting,
     * and cancelled and cleared in onStart.
     */
    private ExitTimer exitTimer = null; // 退出计时器
    /**
     * Set to true by showExitProgress and to false by onStart. onStop starts the exit timer only
     * while it is false.
     */
    private boolean appForeground = false;
    private ReentrantLock foregroundLock = new ReentrantLock();
    /**
     * Turned off by showExitProgress so no toasts appear during exit; onStart turns it back on.
     */
    private boolean toastEnabled = true; // toast 是否被禁用
    private ReentrantLock toastLock = new ReentrantLock(); // toast 锁

    private ArrayList wheelIcons = new ArrayList();// 轮询界面的icon
    ArrayList wheelTitles = new ArrayList();// 轮询界面的标题

    private int wheelSelection = 1; // 轮询界面的当前选择项
    WheelView wheelView = null; // 轮询界面
    private RelativeLayout wheelContainer = null;
    private FrameLayout wheelFrame = null; // 轮询
    RelativeLayout leftBarLayout = null; // 左边的轮询图标
    RelativeLayout rightBarLayout = null; // 右边的轮询图标
    private ImageView leftIcon1 = null; // 左边第1个
    private ImageView leftIcon2 = null; // 左边第2个
    private ImageView leftIcon3 = null; // 左边第3个
    private ImageView rightIcon1 = null; // 右边第1个图标
    private ImageView rightIcon2 = null; // 右边第2个图标
    private ImageView rightIcon3 = null; // 右边第3个图标
    private LinearLayout wheelLayout = null;
    /**
     * Icons that showLeftBar and fadeInIcons/fadeOutIcons animate; wheelIndex picks which one.
     */
    ArrayList leftIcons = new ArrayList();
    ArrayList rightIcons = new ArrayList();

    /**
     * Serialises creating and cancelling tapTask and tapThread between the touch callbacks and any
     * other caller.
     */
    private ReentrantLock threadLock = new ReentrantLock();
    private GestureTimer tapTask = null;
    private Thread tapThread = null;

    /**
     * Position in leftIcons or rightIcons of the single icon that the next fade animation targets.
     */
    int wheelIndex = 0;
    /**
     * Bound to the looper of the thread that constructs the activity. Messages 2, 3, 10, 13, 34,
     * 37, 38, 120, 123, 124, 128 and 137 are all sent to it from this class.
     */
    MenuActivityHandler uiHandler = new MenuActivityHandler(this, Looper.myLooper());
    /**
     * Delay in ms between wheel idle checks once the wheel has been shown.
     */
    private static final int WHEEL_INTERVAL = 50;

    /**
     * 轮询隐藏控制，3.5s内无触摸则隐藏，否则继续计时
     */
    final void hideWheelIfIdle() {
        // Does nothing before initWheel has bound the wheel. Example: last touch at 1000 ms and
        // now 4600 ms gives 3600 > 3500 with no finger down, so a hide-only request is queued. Any
        // other case re-posts message 128 after 50 ms, so the check keeps polling.
        if (wheelView != null) {
            long now = System.currentTimeMillis();
            if (!wheelView.getUserTouchState() &&
                    ((now - wheelView.getLastTouchTime()) > 3500)) {
                queueWheelAnimation(2);
            } else {
                // A fixed 50 here rather than WHEEL_INTERVAL; both are 50 ms today.
                uiHandler.sendEmptyMessageDelayed(128, 50);
            }
        }
    }

    /**
     * 显示“更多”的下拉列表
     * btn_morepopupwindow布局
     */
    final void showMorePopup() {
        // A fresh view is inflated on every call, but after the first call only its measured
        // height is used; the popup keeps the view it was created with.
        View popupView = LayoutInflater.from(this).inflate(R.layout.btn_morepopupwindow, null);
        // Measuring with unspecified size gives the natural height, so the popup can be placed
        // directly above the button before it has ever been shown.
        popupView.measure(0, 0); // 在显示之前先测量宽高
        int popupHeight = popupView.getMeasuredHeight();
        final int[] Location = new int[2];
        // Location holds the screen x and y of the More button. Example: button top at y 1800 and
        // popup height 300 puts the popup at y 1500.
        moreLayout.getLocationOnScreen(Location);

        // The first two branches make later calls toggle the existing popup; the first call falls
        // through to the creation block below.
        if (morePopup != null && morePopup.isShowing() == true) {
            morePopup.dismiss();
        } else if (morePopup != null && !morePopup.isShowing()) {
            morePopup.showAtLocation(moreLayout, Gravity.TOP, Location[0], Location[1] - popupHeight);
        }

        if (morePopup == null) {
            morePopup = new PopupWindow(popupView);
            morePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            morePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Focusable with outside touches not passed on, so the popup takes key and touch input
            // while it is shown.
            morePopup.setFocusable(true);
            morePopup.setOutsideTouchable(false);

            RelativeLayout item1 = (RelativeLayout) popupView.findViewById(R.id.rl_popitem1);

            morePopup.showAtLocation(moreLayout, Gravity.TOP, Location[0], Location[1] - popupHeight);
            // Listener attached once, when the popup is created; later toggles reuse it.
            item1.setOnClickListener(new AboutClickListener(this));
        }
    }



    /**
     * 获取屏幕
     *
     * @return
     */
    private Display getScreen() {
        // Default display of this activity's window manager; width and height are read from it on
        // every call.
        return getWindowManager().getDefaultDisplay();
    }

    /**
     * 配置widnow预览布局，添加预览窗口和布局界面
     */
    private void setupPreview() {
        // Reused if present. The remaining fields are overwritten on every call.
        if (previewLayoutParams == null) {
            previewLayoutParams = new WindowManager.LayoutParams();
        }
        // A system overlay window lets the preview surface exist outside this activity's view
        // hierarchy.
        previewLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY; // 系统覆盖窗口
        previewLayoutParams.format = PixelFormat.TRANSPARENT; // 设置为透明，这样surface才是透明的
        // The window neither takes focus nor blocks touches, so the 1x1 overlay never intercepts
        // input meant for the activity.
        previewLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 不限制布局范围;窗口外的触摸消息传递到下面的窗口;不拦截焦点
        previewLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        int deviceWidth = getScreen().getWidth();
        // deviceWidth is read but only deviceHeight feeds the placement.
        int deviceHeight = getScreen().getHeight();

        // Example: on a 1920-pixel-tall screen the 1x1 window sits at x 0, y 1919, the bottom-left
        // pixel.
        previewLayoutParams.width = 1;
        previewLayoutParams.height = 1;
        previewLayoutParams.x = 0;
        previewLayoutParams.y = deviceHeight - previewLayoutParams.height;

        // 实例化布局
        previewContainer = (ViewGroup) View.inflate(app.getApplicationContext(), R.layout.camera_preview, null);
        previewSurface = (SurfaceView) previewContainer.findViewById(R.id.sfv_preview);

        // Added through windowManager; onDestroy removes previewContainer with the same manager.
        windowManager.addView(previewContainer, previewLayoutParams);
        // Hidden after adding, so the surface exists but does not draw until something shows it.
        previewSurface.setVisibility(View.GONE);
    }

    /**
     * 设置ViewPager 添加界面, 前台界面
     */
    private void setupVideoPager() {
        videoPager = (SurfaceViewPager) findViewById(R.id.videoviewpager);
        // Add order fixes page indices and must match the wheel titles and icons set in initWheel.
        pageList.add(shareScreenPage);//屏幕共享
        pageList.add(fullScreenPage);
        pageList.add(fourScreenPage);
        pageList.add(nineScreenPage);
        pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), pageList);
        videoPager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the page count keeps all four fragments alive, so each one
        // creates its views and reports them through onViewsCreated.
        videoPager.setOffscreenPageLimit(pageList.size());
        videoPager.setOnPageChangeListener(new MenuPageChangeListener(this));
        // Opens page 2, the four-way layout.
        videoPager.setCurrentItem(defaultPage);
    }

    /**
     * 发送空消息刷新视频界面
     */
    final void postVideoRefresh() {
        if (uiHandler != null) {
            // Message 123 is handled on the handler's thread, so video refreshes can be requested
            // from any thread.
            uiHandler.sendEmptyMessage(123);
        }
    }

    /**
     * 刷新菜单，包括标题栏与菜单栏的动画队列
     */
    final void refreshMenu() {
        // Each call flips both bars, so calling it twice hides and shows them again.
        enqueueTitleBar();
        enqueueMenuBar();
    }

    /**
     * 发送空消息刷新标志
     */
    final void postFlagRefresh() {
        if (uiHandler != null) {
            // Message 124, posted like postVideoRefresh so callers need not be on the handler's
            // thread.
            uiHandler.sendEmptyMessage(124);
        }
    }

    /**
     * 开启点击计时线程, 主要用于显示标题界面
     */
    private void startTapThread() {
        threadLock.lock();
        try {
            // Only one timer per gesture: a second ACTION_DOWN while a timer exists starts nothing
            // new. The timer gets a snapshot of the down time and coordinates.
            if (tapTask == null) {
                tapTask = new GestureTimer(this, touchDownTime, touchDownX, touchDownY);
                // Only the reference to any earlier Thread is dropped here; stopping it goes
                // through tapTask.cancel in stopTapThread.
                if (tapThread != null) {
                    tapThread = null;
                }
                tapThread = new Thread(tapTask);
                tapThread.start();
            }
        } finally {
            threadLock.unlock();
        }
    }

    final void stopTapThread() {
        // Reset outside the lock, so a tap counted in ACTION_UP after this point belongs to the
        // next timer.
        tapCount = 0;
        threadLock.lock();
        try {
            if (tapTask != null) {
                // Cancel comes before clearing the reference, so the running timer is told to stop
                // before startTapThread can create a new one.
                tapTask.cancel();
            }
            if (tapThread != null) {
                tapThread = null;
            }
            tapTask = null;
        } finally {
            threadLock.unlock();
        }
    }

    /**
     * 处理共享开始的消息
     * @param type
     * @param data
     * @param size
     * @return
     */
    private int handleShareStartPacket(int type, byte[] data, int size) {
        // Layout read in order: short error, long, long sharer id, string name. The first long is
        // skipped.
        ProtoBuffer reader = new ProtoBuffer(data, size, true);
        int err = reader.readShort();
        // onShareStarted runs only for error 0; receive does not use the returned code.
        if (err == 0) {
            long timestamp = reader.readLong();
            long id = reader.readLong();
            String sharename = reader.readString(false);
            onShareStarted(id, sharename);
        }
        return err;
    }

    /**
     * 分发服务器通知
     * @param noticeCode
     * @param senderId
     * @param data
     * @param datasize
     * @return
     */
    private int dispatchServerEvent(short noticeCode, long senderId, byte[] data, int datasize) {
        // noticeCode is a signed short, so codes above 32767 arrive negative; -527 is 65009 as an
        // unsigned short. Codes -532 and -514 update state, while -527 and -507 end in a message.
        // Any other code is ignored, and 0 is returned in every case.
        switch (noticeCode) {
            // Each handler gets the body that receive copied out of a 65000 packet, together with
            // the leading long of that packet as senderId.
            case -532: {
                handleMuteUpdate(noticeCode, senderId, data,
                        datasize);
            }
            break;
            case -527: {
                showKickMessage(noticeCode, senderId, data, datasize);
            }
            break;
            case -514: {
                handleRoomAck(noticeCode, senderId, data, datasize);
            }
            break;
            case -507: {
                handleSelfInfoRequest(noticeCode, senderId, data, datasize);
            }
            break;
            default:
                break;
        }
        return 0;
    }

    /**
     * 更新视频按钮的状态
     * @param deviceMode
     * @param deviceId
     * @param videoMode
     */
    void updateVideoState(byte deviceMode,
                                  int deviceId,
                                  int videoMode) {
        // 视频
        if (0 < (0x800000 & videoMode)) {
            // The bit 0x800000 (8388608) selects the video entry. deviceId 0 means video is off
            // and the label offers to open it, and 1 means on; any other value leaves the button
            // unchanged. onCreate passes 8388608 as videoMode so this test always passes there.
            if (deviceId == 0) {
                videoStateText.setText("打开视频");
                videoIcon.setBackgroundResource(R.drawable.operate_video_forbidden);
            } else if (deviceId == 1) {
                videoStateText.setText("关闭视频");
                videoIcon.setBackgroundResource(R.drawable.operate_video_open);
            }
        }
    }

    /**
     * 把滑动坐标转发到browse处理
     * @param x
     * @param y
     */
    void forwardGesture(float x, float y) {
        // Touches are forwarded only while the share page is in front.
        if (currentPage == 0) { // 前台在共享界面的时候, 可以转发数据
            if (null != videoController) {
                videoController.postTouchDown(x, y);
            }
        }
    }

    /**
    * 根据状态显示是否已经在发言的图标
    * @param userid
    * @param deviceid
    */
    void updateMicApplyState(int userid, int deviceid) {
        // Bit 2 of userid gates the update. deviceid 1 shows the speaking icon with a cancel
        // label, and 0 the idle icon. onCreate calls this with (2, 0) to start in the not-speaking
        // state.
        if (0 < (2 & userid)) {
            if (deviceid == 1) {
                speakIcon.setBackgroundResource(R.drawable.status_speaker);
                micApplyText.setText("取消发言");
            } else if (deviceid == 0) {
                speakIcon.setBackgroundResource(R.drawable.status_notspeaker);
                micApplyText.setText("我要发言");
            }
        }
    }

    /**
     * 闪烁动画，无限往返
     * @param view
     */
    private void startSpinAnimation(ImageView view) {
        // A 500 ms fade from 1 to 0 that reverses forever, which makes the view blink until its
        // animation is cleared.
        fadeAnimation.setDuration(500);
        fadeAnimation.setInterpolator(new LinearInterpolator());
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(fadeAnimation);
    }

    /**
	 * 复制数据包并交给handler处理
	 * @param data
	 * @param size
	 */
    private void sendRawPacket(byte[] data, int size) {
        // Copies exactly size bytes so the message carries its own array instead of the caller's
        // buffer; a size larger than data.length makes arraycopy throw.
        byte[] clipped = new byte[size];
        System.arraycopy(data, 0, clipped, 0, size);

        Message msg = new Message();
        // Message 13 carries the copy in obj and its length in arg1.
        msg.what = 13;
        msg.obj = clipped;
        msg.arg1 = size;
        uiHandler.sendMessage(msg);
    }

    private int handleSpeakStatusPacket(int type, byte[] data, int size) {
        // Same header as the share start packet: short error, skipped long, then a member id that
        // is passed through DeviceUtil.reencode before use.
        ProtoBuffer reader = new ProtoBuffer(data, size, true);
        int err = reader.readShort();
        if (err == 0) {
            long timestamp = reader.readLong();
            long id = DeviceUtil.reencode(reader.readLong());
            // Called only for error 0; it removes the browse and may switch back to the default
            // page.
            onSpeakerStopped(id);
        }
        return err;
    }

    private int handleSelfInfoRequest(short noticeCode, long senderId, byte[] data, int datasize) {
        int err;
        // Returns -5536 when there is no conference client; otherwise it always returns 0.
        ConfSession conf = app.getConferenceClient();
        if (null == conf) {
            err = -5536;
        } else {
            // Writes this client's own id as the first long, so showKickMessage's id check always
            // matches and the text for noticeCode is always shown. For -507 that is the
            // meeting-ended text.
            byte[] buf = new byte[64];
            ProtoBuffer sender = new ProtoBuffer(buf, buf.length, false);
            sender.writeLong(conf.getSelfId());
            showKickMessage(noticeCode,
                    senderId,
                    buf, sender.getPosition());
            err = 0;
        }

        return err;
    }

    void updateMicState(int userid,
                                int deviceid) {
        // Bit 0x80 (128) gates the microphone update. deviceid 0 shows the muted icon with an
        // open-audio label, 1 the open icon with a close-audio label; other values change nothing.
        if (0 < (0x80 & userid)) // 麦克风的回调处理
        {
            // 关闭音频
            if (deviceid == 0) {
                micIcon.setBackgroundResource(R.drawable.operate_mic_mute);
                micStateText.setText("打开音频");
            } else if (deviceid == 1) {// 打开音频
                micStateText.setText("关闭音频");
                micIcon.setBackgroundResource(R.drawable.operate_mic_open);
            }
        }
    }

    void showExitCountdown(int seconds, String msgValue) {
        // Starts only once; later calls do nothing while exitDialog is set.
        if (exitDialog == null) {
            // The dialog gets the handler so its countdown can post back into this activity.
            exitDialog = new ExitDialog();
            exitDialog.show(seconds, this, app, msgValue, uiHandler);
            // First tick scheduled with no delay, so the countdown starts straight away.
            exitDialog.scheduleTick(0L);
        }
    }

    void showToast(String text) {
        // The lock keeps this read consistent with setToastEnabled, which runs during exit.
        toastLock.lock();
        try {
            if (toastEnabled == true) {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
        } finally {
            toastLock.unlock();
        }
    }

    private int handleMicRequestReply(int type, byte[] data, int size) {
        int errno;
        ProtoBuffer reader = new ProtoBuffer(data, size, true);

        // Only the status short is read. Status -5428 ends in a message and every other status is
        // ignored.
        short status = reader.readShort();
        ConfSession conf = app.getConferenceClient();
        // Without a conference client the result is -5536; otherwise 0.
        if (null == conf) {
            errno = -5536;
        } else {
            if (-5428 == status) {
                byte[] buf = new byte[64];
                ProtoBuffer sender = new ProtoBuffer(buf, buf.length, false);
                sender.writeLong(conf.getSelfId());
                // -20033 read as an unsigned short is 65536 - 20033 = 45503, so showKickMessage
                // picks the room-deleted text. The own id in buf guarantees the id check passes,
                // and the packed sender value is not read.
                showKickMessage((short) -20033,
                        DeviceUtil.packInts(6000, 0),
                        buf, sender.getPosition());
            }
            errno = 0;
        }
        return errno;
    }

    /**
     * Shows a text only when the first long of data equals this client's own time; otherwise
     * nothing is shown and 0 is still returned. -5536 is returned only for null or empty data.
     * senderId is never read.
     */
    private int showKickMessage(short noticeCode,
                                long senderId,
                                byte[] data, int datasize) {
        int err;
        if (datasize > 0 && data != null) {
            // The first long of data is compared with getSelfId(); a mismatch shows nothing.
            ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
            long timestamp = reader.readLong();
            ConfSession controller = app.getConferenceClient();
            if (controller != null && controller.getSelfId() == timestamp) // 判断id是否相同
            {
                String msg = "";
                // Codes -527 and -507 are compared as signed shorts and the others through
                // Unsigned.unsignedShort. Example: (short) -20028 becomes 45508, the
                // disabled-account text.
                if (-527 == noticeCode) {
                    msg = "您已被管理请出会议室";
                } else if (45508 == Unsigned.unsignedShort(noticeCode)) {
                    msg = "您使用的账号已经被禁用";
                } else if (-507 == noticeCode) {
                    msg = "管理员结束了本次会议室";
                } else if (45507 == Unsigned.unsignedShort(noticeCode)) {
                    msg = "您使用的账号已经被删除";
                } else if (45503 == Unsigned.unsignedShort(noticeCode)) {
                    msg = "当前会议室已经被删除";
                } else if (45512 == Unsigned.unsignedShort(noticeCode)) {
                    msg = "您的登录密码已经被修改，请重新登录";
                } else {
                    // Any other code shows the generic text with the code as an unsigned number,
                    // for example -532 appears as 65004.
                    msg = String.format("未处理的协议(protoid=%d)", Unsigned.unsignedShort(noticeCode));
                }

                // showMessage ignores its type argument and always forwards 5.
                showMessage(5, new String(msg));
            }
            err = 0;
        } else {
            err = -5536;
        }
        return err;
    }

    void showToastByResId(int layoutid) {
        // The argument is used as an ErrorMessages lookup key, and the text found is shown through
        // the toast gate.
        String msg = ErrorMessages.getErrorMessage(layoutid);
        showToast(msg);
    }

    private void notifyAttendeeActivity(String text) {
        // Slot 3 of the application's registry; nothing happens when no activity is stored there.
        AttendeeActivity activity = (AttendeeActivity) app.getActivity(3);
        if (null != activity) {
            activity.postStatusMessage(text);
        }
    }

    private void setToastEnabled(boolean enabled) {
        toastLock.lock();
        try {
            // Written under toastLock so showToast and isToastEnabled never read it halfway
            // through an exit.
            toastEnabled = enabled;
        } finally {
            toastLock.unlock();
        }
    }

    private int handleVideoEvent(int type, byte[] data, int size) {
        ProtoBuffer reader = new ProtoBuffer(data, size, true);
        // Layout: int flag then long member id.
        int flag = reader.readInt();
        long id = reader.readLong();

        if (attendeeController != null) {
            boolean hasstream = true;
            // The two tests reduce to flag == 2. Example: flag 1 or 7 gives true, and only 2 gives
            // false. The result is stored as status kind 2 for that member.
            if (1 != flag
                    && 2 == flag) {
                hasstream = false;
            } else {
                hasstream = true;
            }
            attendeeController.setAttendeeStatus(id, 2, hasstream);
        }
        // Always 0, even without an attendee manager.
        return 0;
    }

    /**
     * senderId是发送者的成员id（0为管理员）
     * readLong（id）、readInt（控制类型）、readInt（值）
     * @param noticeCode
     * @param senderId
     * @param data
     * @param datasize
     * @return
     */
    private int handleMuteUpdate(short noticeCode, long senderId,byte[] data, int datasize) {
    	if(datasize > 0 && data != null) {
    		ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
    		// Layout: long target id, int control type, int value. Packets for other members are
    		// read but change nothing.
    		long _id = reader.readLong();
    		int controltype = reader.readInt();
    		int controlvalue = reader.readInt();
    		ConfSession controller = app.getConferenceClient();
    		if(controller != null && _id == controller.getSelfId()) {
    			controller.setAudioState(controltype, controlvalue);
    			// Type 3 is mirrored into own flag 128 and type 4 into flag 256, the same pairs
    			// onCallStarted and onCallEnded set.
    			if(controltype == 3){//扬声器
    				controller.setOwnFlag(128, controlvalue);
    			}else if(controltype == 4){//静音
    				controller.setOwnFlag(256, controlvalue);
    			}
    		}
    		return 0;
    	}
    	// -5536 only for null or empty data; decoded packets always return 0.
    	return -5536;
    }

    void setAppForeground(boolean forereground) {
        // Guarded so onStop reads a value set by showExitProgress or onStart as a whole.
        foregroundLock.lock();
        try {
            appForeground = forereground;
        } finally {
            foregroundLock.unlock();
        }
    }

    private int handleAttendeeState(int type, byte[] data, int size) {
        ProtoBuffer reader = new ProtoBuffer(data, size, true);
        // Layout: long operator (skipped), long member id, boolean, trailing short. The boolean is
        // stored as status kind 4 for that member.
        reader.readLong(); // operator
        long usertime = reader.readLong(); // user
        boolean enable = reader.readBoolean();
        reader.readShort();

        if (null != attendeeController) {
            attendeeController.setAttendeeStatus(usertime,
                    4, enable);
        }
        return 0;
    }

    private int handleRoomAck(short type, long arg0, byte[] buff, int size) {
        // arg0 is the sender value taken from the 65000 packet header; it becomes the first
        // argument of makeSpeaker with this client's id as the second.
        ConfSession controller = app.getConferenceClient();
        {
            if (null != controller) {
                controller.makeSpeaker(arg0, app.getConferenceClient().getSelfId());
            }
        }
        return 0;
    }

    /**
     * 读取错误码、id和两个int，错误码为0时返回0
     * @param type
     * @param data
     * @param datasize
     * @return
     */
    private int handleAckReply(int type, byte[] data, int datasize) {
        // 暂不处理此消息
        ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
        // Layout: short error, long id, int device, int control. The three fields after the error
        // are read only to advance the reader.
        int errno = reader.readShort();
        long _id = reader.readLong();
        int deviceid =  reader.readInt();
        int ctrlid = reader.readInt();
        // Any nonzero error is collapsed to -5536, for example 3 becomes -5536; 0 stays 0.
        if (0 == errno) {
            errno = 0;
        } else {
            errno = -5536;
        }
        return errno;
    }

    private int handleNameChanged(int type, byte[] data, int datasize) {
        ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
        // The leading short is read only to move past it; the name is applied whatever its value.
        int errno = reader.readShort();
        long surfaceid = reader.readLong();
        String new_name = reader.readString(false);
        String msg = String.format("更新昵称:%s", new_name);
        // The same new name goes to both managers so video labels and the attendee list stay in
        // step.
        if (videoController != null) {
            videoController.postName(surfaceid, new_name);
        }
        if (attendeeController != null) {
            attendeeController.setAttendeeName(surfaceid, new_name);
        }
        // For this client's own id, message 34 carries the name so the handler can update views on
        // its own thread.
        if (surfaceid == selfId) {
            Message message = new Message();

            message.obj = new_name;
            message.what = 34;
            uiHandler.sendMessage(message);
        }
        return 0;
    }

    private int handleCameraQuery(int type, byte[] data, int size) {
        // Echoes the long after the error short into a new buffer. showKickMessage shows the
        // disabled-account text only when that long equals this client's id.
        ProtoBuffer reader = new ProtoBuffer(data, size, true);
        int errno = reader.readShort();
        long timestamp = reader.readLong();

        byte[] buf = new byte[64];
        ProtoBuffer wrapper = new ProtoBuffer(buf, buf.length, false);
        wrapper.writeLong(timestamp);
        // (short) -20028 is 45508 as an unsigned short, which selects the disabled-account branch
        // in showKickMessage.
        showKickMessage((short) -20028,
                DeviceUtil.packInts(6000, 0),
                buf, wrapper.getPosition());
        return 0;
    }
    
    private int handleMicQuery(int type, byte[] data, int size) {
        // Same echo pattern as handleCameraQuery; the message appears only when the echoed long
        // equals this client's id.
        ProtoBuffer reader = new ProtoBuffer(data, size, true);
        int errno = reader.readShort();
        long timestamp = reader.readLong();

        byte[] buf = new byte[64];
        ProtoBuffer wrapper = new ProtoBuffer(buf, buf.length, false);
        wrapper.writeLong(timestamp);
        // (short) -20024 is 45512 unsigned, the password-changed branch.
        showKickMessage((short) -20024,
                DeviceUtil.packInts(6000, 0),
                buf, wrapper.getPosition());
        return 0;
    }
    
    private int handleMuteQuery(int type, byte[] data, int size) {
        // Same echo pattern; only a long matching this client's id produces the message.
        ProtoBuffer reader = new ProtoBuffer(data, size, true);
        int errno = reader.readShort();
        long timestamp = reader.readLong();

        byte[] buf = new byte[64];
        ProtoBuffer wrapper = new ProtoBuffer(buf, buf.length, false);
        wrapper.writeLong(timestamp);
        // (short) -20029 is 45507 unsigned, the account-deleted branch.
        showKickMessage((short) -20029,
                DeviceUtil.packInts(6000, 0),
                buf, wrapper.getPosition());
        return 0;
    }
    
    private int handleVideoQuery(int type, byte[] data, int size) {
    	// Packet contents are not read; the handling depends only on the client's own permission
    	// state.
    	checkVideoQuery();
    	return 0;
    }
    
    /**
     * 更新title
     */
    private void updateTitle()
    {
        // Assumes a conference client exists; onCreate calls this only inside its client check.
        ConfSession conf = app.getConferenceClient();
        String title = conf.getOwnName(); // 显示标题
        // Example: an eight-character name becomes its first six characters plus "...", with the
        // text size set to 16 sp; names of six or fewer characters are shown unchanged at the
        // layout's size.
        if (title.length() > 6) {
            title = title.substring(0, 6);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // 防止参会名称太大问题
            titleText.setText(title + "...");
        } else {
            titleText.setText(title);
        }
    }

    final void showSpeakWaiting() {
        // The waiting icon blinks through the shared fadeAnimation until something clears it.
        speakIcon.setBackgroundResource(R.drawable.waitingfordeal);
        startSpinAnimation(speakIcon);
    }

    private boolean isToastEnabled() {
        toastLock.lock();
        try {
            // Returned inside try so the lock is released after the value is read.
            return toastEnabled;
        } finally {
            toastLock.unlock();
        }
    }

    private boolean isAppForeground() {
        foregroundLock.lock();
        try {
            return appForeground;
        } finally {
            foregroundLock.unlock();
        }
    }

    /**
     *  右下角的轮询界面
     */
    private void initWheel() {
        // Title and icon order must match pageList: share, full, four-way, nine-way.
        wheelTitles.add("屏幕共享");
        wheelTitles.add("画中画");
        wheelTitles.add("四分屏");
        wheelTitles.add("九分屏");

        wheelIcons.add(R.drawable.ic_sharescreen);
        wheelIcons.add(R.drawable.ic_fullscreen);
        wheelIcons.add(R.drawable.ic_fourscreen);
        wheelIcons.add(R.drawable.ic_ninescreen);

        leftIcon1 = (ImageView) findViewById(R.id.im_left_one);
        leftIcon2 = (ImageView) findViewById(R.id.im_left_two);
        leftIcon3 = (ImageView) findViewById(R.id.im_left_three);

        // Left and right icon groups are kept in lists so the fade helpers can index them with
        // wheelIndex.
        leftIcons.add(leftIcon1);
        leftIcons.add(leftIcon2);
        leftIcons.add(leftIcon3);

        rightIcon1 = (ImageView) findViewById(R.id.im_right_one);
        rightIcon2 = (ImageView) findViewById(R.id.im_right_two);
        rightIcon3 = (ImageView) findViewById(R.id.im_right_three);

        rightIcons.add(rightIcon1);
        rightIcons.add(rightIcon2);
        rightIcons.add(rightIcon3);
        wheelContainer = (RelativeLayout) findViewById(R.id.rl_containhwv); //container
        wheelLayout = (LinearLayout) findViewById(R.id.ll_wv);//轮询布局
        leftBarLayout = (RelativeLayout) findViewById(R.id.rl_left);//左边的轮询视图，用于动画
        rightBarLayout = (RelativeLayout) findViewById(R.id.rl_right);//右边的轮询视图，用于动画

        if (wheelLayout.getBackground() != null) {
            // Alpha 125 out of 255 makes the wheel background about half transparent.
            wheelLayout.getBackground().setAlpha(125);
        }

        wheelFrame = (FrameLayout) findViewById(R.id.fl_showWheel);
        wheelView = (WheelView) findViewById(R.id.wheelview);
        wheelView.setItems(wheelIcons, wheelTitles); // 设置图标和标题
        // Selects the wheel entry for currentPage so the wheel opens on the page shown.
        wheelView.setSeletion(currentPage);//设置当前页面，根据页面显示
        wheelView.setOnWheelViewListener(new MenuWheelSelectListener(this));
        wheelFrame.setOnClickListener(new WheelToggleClickListener(this));
        // Starts the right-side icon animation after 300 ms through message 38.
        showRightBar();

        if (wheelView != null) {
            // Stamping the touch time now stops the first idle check from hiding the wheel at
            // once.
            wheelView.updateLastTouchTime();
        }
        // The first idle check runs after 11 s; after that hideWheelIfIdle polls every 50 ms until
        // the wheel hides.
        uiHandler.sendEmptyMessageDelayed(128, 11000);
    }

    private void checkVideoQuery() {
    	ConfSession conf = app.getConferenceClient();
    	if(conf != null) {
    		// Toggles the own video when hasPermission reports false for this client's time and "vquery".
    		boolean sharing = conf.hasPermission(conf.getSelfId(),"vquery");
    		// The toggle is posted to the video manager instead of being run here.
    		if(!sharing) {
    			if(null != videoController) {
    				videoController.postVideoToggle();
    			}
    		}
    	}
    }

    /**
     * 标题栏动画入队，队列为空时立即执行
     */
    private void enqueueTitleBar() {
        // Locked before the queue is checked, so two callers cannot both see an empty queue and
        // start two animations.
        titleLock.lock();
        int err = 0;
        try {
            // Only an empty queue starts an animation here. With entries present, nothing moves
            // and the current menuVisible value is appended.
            if (titleBarQueue.size() == 0) {
                err = animateTitleBar();
            }
            if (err == 0) {
                // Appended after animateTitleBar has flipped menuVisible, so the entry holds the
                // state the bar is moving to.
                titleBarQueue.add(menuVisible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            titleLock.unlock();
        }
    }

    /**
     * 动画控制, 标题栏动画
     * @return
     */
    final int animateTitleBar() {
        int error = 0;
        ObjectAnimator animator = null;

        // The flag is flipped when the animation starts, not when it ends. Example: y 0 and height
        // 120 slide the bar to -120, fully above its original place.
        if (menuVisible) {
            animator = ObjectAnimator.ofFloat(menuTitleBar, "y",
                    new float[]{
                            menuTitleBar.getY(),
                            menuTitleBar.getY() - menuTitleBar.getHeight()
                    });
            menuVisible = false;
        } else {
            animator = ObjectAnimator.ofFloat(menuTitleBar, "y",
                    new float[]{
                            menuTitleBar.getY(),
                            menuTitleBar.getY() + menuTitleBar.getHeight()
                    });
            menuVisible = true;
        }
        if (animator != null) {
            animator.setDuration(500);
            // Listener added just after start; it is still attached before the first frame, which
            // is handled later on the animator's looper.
            animator.start();
            animator.addListener(new TitleBarAnimationListener(this));
        } else {
            error = -5536;
        }
        return error;
    }

    /**
     * 菜单栏动画入队，队列为空时立即执行
     */
    private void enqueueMenuBar() {
        // Same pattern as enqueueTitleBar under menuBarLock.
        menuBarLock.lock();
        int err = 0;
        try {
            if (menuBarQueue.size() == 0) {
                err = animateMenuBar();
            }
            if (err == 0) {
                menuBarQueue.add(menuBarShown);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            menuBarLock.unlock();
        }
    }

    /**
     * 菜单打开关闭动画
     * @return
     */
    final int animateMenuBar() {
        int error = 0;
        ObjectAnimator animator = null;

        // The bar moves down to hide and up to show, the opposite direction of the title bar.
        // Example: y 1800 and height 150 slide it to 1950 when hiding.
        if (menuBarShown) {
            animator = ObjectAnimator.ofFloat(menuBar, "y",
                    new float[]{
                            menuBar.getY(),
                            menuBar.getY() + menuBar.getHeight()
                    });
            menuBarShown = false;
        } else {
            animator = ObjectAnimator.ofFloat(menuBar, "y",
                    new float[]{
                            menuBar.getY(),
                            menuBar.getY() - menuBar.getHeight()
                    });
            menuBarShown = true;
        }
        if (animator != null) {
            // 600 ms, longer than the title bar's 500 ms.
            animator.setDuration(600);
            animator.start();
            animator.addListener(new MenuBarAnimationListener(this));
        } else {
            error = -5536;
        }
        return error;
    }


    /**
     *
     * @param msginfo 消息id
     * @param datasize  data buf 的大小
     * @param data    接收到的服务器数据
     * @return 0 成功，-5536 会议客户端不存在
     */
    @Override
    public int receive(int msginfo, int datasize, byte[] data) {
        int errno;
        ConfSession conf = app.getConferenceClient();
        // Without a conference client no packet is decoded, whatever its id.
        if (conf == null) {
            errno = -5536;
            return errno;
        }

        switch (msginfo) {
            /**
             * 从服务器返回来的连接状态
             */
            case 45002: {
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                // Layout: int connection state, short error, short. The disconnect message needs
                // error 0 and a nonzero state; Unsigned.unsignedShort((short) 0) is just 0.
                // Example: state 3 with error 0 shows it.
                int errno_connect = reader.readInt();//链接状态
                short err = reader.readShort();
                reader.readShort();
                if (err == 0 && Unsigned.unsignedShort((short) 0) != errno_connect) {
                    showMessage(5, "与服务器断开，请检查网络");
                }
            }
            break;
            case 45200: {
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                reader.readShort();
                // Layout: short, then long member id; packets for other members are ignored.
                long timeId = reader.readLong();
                if (timeId == app.getConferenceClient().getSelfId()) {
                    if (videoController != null) {
                        videoController.postRefresh();
                    }
                    if (attendeeController != null) {
                        SessionInfo m = attendeeController.findAttendee(timeId);
                        if (m != null) {
                            // Voice state 201 or 202 clears bit 128, and any other value sets it.
                            // Voice state 202 or 204 removes this client's stream; any other value
                            // calls makeSpeaker with its own time as both ends. Voice state 202
                            // therefore both clears the bit and removes the stream.
                            if (m.voiceState != 202 && m.voiceState != 201) {
                                conf.setOwnFlag(128, 1);
                            } else {
                                conf.setOwnFlag(128, 0);
                            }

                            if (m.voiceState != 202 && m.voiceState != 204) {
                                conf.makeSpeaker(timeId, timeId);
                            } else {
                                conf.stopSpeaker(timeId);
                            }

                            // Only the first camera state is checked: 101 or 102 clears own flag
                            // 8388608, the same 0x800000 video bit updateVideoState tests, and any
                            // other value sets it. An empty list leaves the flag alone.
                            if (m.cameraStates.size() > 0) {
                                short mode = (Short) m.cameraStates.get(0);
                                if (mode != 101 && mode != 102) {
                                    conf.setOwnFlag(8388608, 1);
                                } else {
                                    conf.setOwnFlag(8388608, 0);
                                }
                            }
                            attendeeController.refreshAttendees();
                        }
                    }
                }
            }
            break;
            case 45201: {
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                // Layout: long member id, short. The formatted text is built but not shown.
                long id = reader.readLong();
                reader.readShort();
                String message = String.format("msgevent_LeaveConfroom %d:%d",
                        DeviceUtil.getHighInt(id),
                        DeviceUtil.getLowInt(id));

                // The browse is released with device -1 for other members only; the member is
                // removed from the attendee list in every case, this client included.
                if (id != selfId) {
                    if (videoController != null) {
                        videoController.releaseBrowse(id, (byte) -1, null);
                    }
                }
                if (attendeeController != null) {
                    attendeeController.removeAttendee(id);
                }
            }
            break;
            case 45202: {
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                // Layout is whatever ConferenceInfo reads through readMessage; the decoded member
                // is added after a video refresh is posted. 45205 below is handled the same way.
                ConferenceInfo info = new ConferenceInfo();
                reader.readMessage(info);
                if (videoController != null) {
                    videoController.postRefresh();
                }
                if (attendeeController != null) {
                    attendeeController.addAttendee(info);
                }
            }
            break;
            case 45203: {
                // No body is read; this id only triggers a video refresh and an attendee list
                // refresh.
                if (videoController != null) {
                    videoController.postRefresh();
                }
                if (attendeeController != null) {
                    attendeeController.refreshAttendees();
                }
            }
            break;
            case 45204: {
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                // Reads a long and a short and changes nothing.
                reader.readLong();
                reader.readShort();
            }
            break;
            case 45205: {
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);

                ConferenceInfo info = new ConferenceInfo();
                reader.readMessage(info);
                if (videoController != null) {
                    videoController.postRefresh();
                }
                if (attendeeController != null) {
                    attendeeController.addAttendee(info);
                }
            }
            break;
            case 45207: // 忽略这个消息
            {
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                long timestamp = reader.readLong();
                long id = reader.readLong();
            }
            break;
            case 45217: { // 上麦结果
                // Layout: short error, skipped long, raw member id. The raw id is logged in two
                // parts, and the reencoded id is used for lookups.
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                short err = reader.readShort();
                reader.readLong();
                long rawId = reader.readLong();
                long id = DeviceUtil.reencode(rawId);
                if (err == 0) {
                    LogFacade.log(4, 103, "makespeakererror", "mVideoBrowse.IAllocateUserBrowse");
                    if (videoController != null) {
                        videoController.postRefresh();
                    }
                    LogFacade.log(4, 103, "makespeakererror", "mAttendeeInfo.userMakeSpeaker");
                    if (attendeeController != null) {
                        attendeeController.updateAttendeeState(id);
                    }
                    LogFacade.log(4, 103, "makespeakererror",
                            "MsgWhatTryMakeSpeaker:id=" + DeviceUtil.extractHigh(rawId) + ":" + DeviceUtil.extractMiddle(rawId));
                    // Success for this client's own id posts message 2; this test uses
                    // conf.getSelfId(), while the failure path below uses the selfId field.
                    if (id == conf.getSelfId()) {
                        Message msg = new Message();
                        msg.what = 2;
                        uiHandler.sendMessage(msg);
                    }
                    // Leaves the switch, so a successful result never reaches the failure checks.
                    break;
                }
                // Failure -5473 marks the request as waiting only when the stream for id has flag 4.
                if (-5473 == err && conf.getMemberInfo(id) != null && conf.getMemberInfo(id).hasFlag(4)) {
                    // On this failure the member's entry is closed in the attendee list, and
                    // message 37 follows only for this client.
                    if (attendeeController != null) {
                        attendeeController.closeAttendee(id);
                    }
                    if (selfId == id) {
                        Message msg = new Message();
                        // The cast keeps only the low 32 bits of the 64-bit id.
                        msg.arg1 = (int) id;
                        msg.what = 37;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
            break;
            case 45218: {
                // Layout: short error, long, member id passed through reencode. Only error 0
                // refreshes that member, and only this client's own id posts message 10.
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                short err = reader.readShort();
                long timestamp = reader.readLong();
                long surfaceid = DeviceUtil.reencode(reader.readLong());
                if (err == 0) {
                    if (attendeeController != null) {
                        attendeeController.refreshAttendeeState(surfaceid);
                    }
                    if (selfId == surfaceid) //是自己的时候
                    {
                        Message m = new Message();
                        m.what = 10;
                        uiHandler.sendMessage(m);
                    }
                }
            }
            break;
            case 45240: {
                handleShareStartPacket(msginfo, data, datasize);
            }
            break;
            case 45241: {
                handleSpeakStatusPacket(msginfo, data, datasize);
            }
            break;
            case 45261: {
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                // Layout: short error, long member id, int device, int user value. Both managers
                // get the user value before the device, the reverse of read order.
                short err = reader.readShort();
                long timestamp = reader.readLong();
                int deviceid = reader.readInt();
                int userid = reader.readInt();

                if (err == 0) {
                    if (videoController != null) {
                        videoController.postBrowseEvent(timestamp, userid, deviceid);
                    }

                    if (attendeeController != null) {
                        attendeeController.updateAttendeeStream(timestamp,
                                userid, deviceid);
                    }

                    // For this client's own id the whole raw packet is copied to message 13 so the
                    // handler can decode it again on its thread.
                    if (conf.getSelfId() == timestamp) {
                        sendRawPacket(data, datasize);
                    }
                }
            }
            break;
            case 45280: {
                handleAttendeeState(msginfo, data, datasize);
            }
            break;
            case 45281: {
                handleNameChanged(msginfo, data, datasize);
            }
            break;
            case 45282: {
                handleAckReply(msginfo, data, datasize);
            }
            break;
            case 45502: {
            	handleVideoQuery(msginfo, data, datasize);
            	// After the query is handled, an attendee screen registered in slot 3 is asked to
            	// rebuild its list.
            	AttendeeActivity attendeeActivity = (AttendeeActivity) app.getActivity(3);
            	if(null != attendeeActivity) {
            		attendeeActivity.resetAttendeeList();
            	}
            }
            break;
            case 45503: {
            	handleMicRequestReply(msginfo, data, datasize);
            }
            break;
            case 45504: {
                handleVideoEvent(msginfo, data, datasize);
            }
            break;
            case 45507: {
                handleMuteQuery(msginfo, data, datasize);
            }
            break;
            case 45508: {
                handleCameraQuery(msginfo, data, datasize);
            }
            break;
            case 45512: {
                handleMicQuery(msginfo, data, datasize);
            }
            break;
            case 65000: { // 服务器通知，取出正文后分发
                // Header: long sender value, short notice code. The rest is copied out as the body
                // before dispatch.
                ProtoBuffer reader = new ProtoBuffer(data, datasize, true);
                long param = reader.readLong();
                short type = reader.readShort();
                int bodySize = datasize - reader.getPosition();
                // The array has 32 spare bytes, but bodySize is passed on, so handlers read only
                // the real body. Example: datasize 30 with a 10-byte header gives bodySize 20 in a
                // 52-byte array.
                byte[] body = new byte[bodySize + 32];
                System.arraycopy(data, reader.getPosition(), body, 0, bodySize);
                dispatchServerEvent(type, param, body, bodySize);
            }
            break;
            default:
                break;
        }
        // Every packet handled after the client check reports 0, whatever its inner handlers
        // returned.
        errno = 0;
        return errno;
    }

    /**
     * 请求浏览
     * @param timeid 用户id
     * @param deviceid 设备id
     * @param controller 浏览回调
     */
    public int requestMicOn(long timeid, int deviceid, VideoCallback controller) {
        // The device id is cast to byte, so values above 127 wrap; for example 300 becomes 44.
        // Returns -5536 when there is no video manager.
        return videoController != null ? videoController.requestBrowseWithQuery(timeid, (byte) deviceid, controller) : -5536;
    }

    /**
     * 轮询控制
     * @param request 为2时只允许隐藏
     */
    public void queueWheelAnimation(int request) {
        requestLock.lock();
        int error = 0;
        try {
            // With no wheel animation queued the request runs now. While one is queued, only hide
            // requests (2) are appended and show requests are dropped.
            if (pendingRequests.size() == 0) {
                error = animateWheel(request);
            } else {
                if (request != 2) {
                    return;
                }
            }
            // A request is recorded only when it animated; a hide on an already hidden wheel
            // returns -5536 and leaves the queue empty.
            if (error == 0) {
                pendingRequests.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            requestLock.unlock();
        }
    }

    public void showMessage(int type, String message) {
        // Goes through the attendee screen in slot 3 when one is registered; otherwise message 137
        // takes the text. The type argument is never read and 5 is used in both paths.
        AttendeeActivity attendeeActivity = (AttendeeActivity) app.getActivity(3);
        if (null != attendeeActivity) {
            attendeeActivity.postMessage(5, message);
        } else {
            Message msg = new Message();
            msg.arg1 = 5;
            msg.what = 137;
            msg.obj = message;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * 发言停止后移除浏览，并切回默认画面
     * @param timestamp
     */
    public void onSpeakerStopped(long timestamp) {
        if (videoController != null) {
            // The browse for the stopped member is removed before any page change.
            videoController.onBrowseRemoved(timestamp);
            if (videoPager != null) {
                // Example: currentPage 0 with defaultPage 2 disables paging and posts message 120
                // with arg1 2; already on the default page, nothing else happens.
                if (defaultPage != currentPage) {
                    videoPager.setPagingEnabled(false);
                    Message msg = new Message();
                    msg.arg1 = defaultPage;
                    msg.what = 120;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * 开始桌面共享，切换到共享画面
     */
    public void onShareStarted(long timestamp, String streamSrcUrl) {
        // Ignored while a share is already active, so repeated start packets do not reset the
        // view.
        if (videoController != null && !videoController.isSharing()) {
            notifyAttendeeActivity("开始桌面共享");
            videoController.setSharedName(timestamp, streamSrcUrl);
            if (videoPager != null) {
                // Paging is enabled and message 120 with arg1 0 moves the pager to the share page.
                videoPager.setPagingEnabled(true);
                Message message = new Message();
                message.arg1 = 0;
                message.what = 120;
                uiHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void onViewsCreated(Fragment page, ArrayList screenViews, ArrayList waveViews) {
        // Each page registers its views here. The registration that makes the count equal
        // pageList.size(), the fourth, also posts the page at currentPage.
        if (videoController != null) {
            videoController.registerFragment(page, screenViews, waveViews);
            if (videoController.getFragmentCount() == pageList.size()) {
                videoController.postFragment((Fragment) pageList.get(currentPage));
            }
        }
    }

    @Override
    public void attachActivity(AttendeeActivity attendeeActivity) {
        // Either missing side makes this a no-op.
        if (attendeeController == null || attendeeActivity == null) {
            return;
        }
        attendeeController.pushAttendees(attendeeActivity);
    }

    /**
     * 轮询图标的渐显动画
     * @param list 轮询列表
     */
    public void fadeInIcons(ArrayList list) {
        // Fades in only the icon at wheelIndex over 300 ms; fill-after keeps it fully visible once
        // the animation ends.
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        fadeIn.setFillAfter(true);
        ((ImageView) list.get(wheelIndex)).startAnimation(fadeIn);
        // The listener is set right after startAnimation; it is still in place before the first
        // frame runs the animation.
        fadeIn.setAnimationListener(new IconFadeInListener(this, list));
    }

    /**
     * 轮询的动画
     * @param request 为2时只允许隐藏
     * @return 0 表示执行了动画
     */
    public int animateWheel(int request) {
        // Starts as the failure code, so any path that animates nothing returns -5536.
        int error = -5536;
        ObjectAnimator animator = null;

        // Hiding slides the container to screen width minus the wheel layout's x. Example: width
        // 1080 and layout x 200 give a target x of 880. Idle polling stops because the wheel is
        // hidden.
        if (wheelVisible) {
            animator = ObjectAnimator.ofFloat(wheelContainer, "x",
                    new float[]{
                            wheelContainer.getX(),
                            getScreen().getWidth() - wheelLayout.getX()
                    });
            wheelVisible = false;
            uiHandler.removeMessages(128);
        } else {
            // A hide-only request on a hidden wheel returns here with no animation.
            if (request == 2) {
                return error;
            }
            if (wheelView != null) {
                // Showing stamps the touch time and restarts polling after 50 ms, so the wheel
                // stays for at least 3.5 s from now.
                wheelView.updateLastTouchTime();
            }
            animator = ObjectAnimator.ofFloat(wheelContainer, "x",
                    new float[]{
                            wheelContainer.getX(),
                            0
                    });
            wheelVisible = true;
            uiHandler.removeMessages(128);
            uiHandler.sendEmptyMessageDelayed(128, WHEEL_INTERVAL);
        }
        if (animator != null) {
            animator.setDuration(600);
            animator.start();
            animator.addListener(new MenuImageResetAnimationListener(this));
            error = 0;
        }
        return error;
    }

    public void showExitProgress(long serverStamp) {
        // The progress layer is shown and raised above the pages before the activity unregisters
        // from slot 2.
        exitProgressLayout.setVisibility(View.VISIBLE);
        exitProgressLayout.bringToFront();
        app.removeActivity(2, this);
        if(meetingIntent!=null){
        	app.removeIntent(2, meetingIntent);
        }
        
        // Stops onStop from starting the exit timer while this exit runs, and toasts are turned
        // off as well.
        setAppForeground(true);
        setToastEnabled(false);

        // The argument is used as a delay in ms before message 3.
        uiHandler.sendEmptyMessageDelayed(3, serverStamp);
    }

    public void fadeOutIcons(ArrayList list) {
        // Mirror of fadeInIcons: a 300 ms fade to invisible that holds its end state.
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(300);
        fadeOut.setFillAfter(true);
        ((ImageView) list.get(wheelIndex)).startAnimation(fadeOut);
        fadeOut.setAnimationListener(new IconFadeOutListener(this, list));
    }

    @Override
    public void onHeadsetStateChanged(boolean add) {
        // A plugged headset unchecks the speaker box and routes sound away from the speaker;
        // unplugging checks it and turns the speaker back on.
        if (add) {
            voiceOutBox.setChecked(false);
            disableSpeaker();
        } else {
            voiceOutBox.setChecked(true);
            // 恢复扬声器状态
            enableSpeaker();
        }
    }

    public void restoreSpeakerView() {
        // Runs on every onResume. If nothing is shared locally but the client reports a nonzero
        // sharer with known member info, the share view is opened again through onShareStarted.
        if (videoController != null && !videoController.isSharing()) {
            ConfSession controller = app.getConferenceClient();
            if (null != controller) {
                long timestamp = controller.getScreenSharerId();
                if (timestamp != 0) {
                    ConferenceInfo info = controller.getMemberInfo(timestamp);
                    if (null != info) {
                        onShareStarted(timestamp, info.getDisplayName());
                    }
                }
            }
        }
    }

    public void registerPhoneReceiver() {
        // Kept in a field so onDestroy can unregister the same instance.
        phoneStateReceiver = new CallStateReceiver();
        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneStateFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(phoneStateReceiver, phoneStateFilter);
    }

    public void registerHeadsetReceiver() {
        // Kept in a field for onDestroy, like the phone receiver.
        headsetReceiver = new HeadsetStateReceiver();
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
    }

    @Override
    public void onCallStarted() {
        // Turns off audio types 3 and 4 with their own flags 128 and 256, then takes sound off the
        // speaker.
        ConfSession controller = app.getConferenceClient();
        if (controller != null) {
            controller.setAudioState(3, 0);
            controller.setOwnFlag(128, 0);

            controller.setAudioState(4, 0);
            controller.setOwnFlag(256, 0);
            disableSpeaker();
            voiceOutBox.setChecked(false);
        }
    }

    @Override
    public void onCallEnded() {
        ConfSession controller = app.getConferenceClient();
        if (controller != null) {
            // Sets both audio types and flags to 1 and turns the speaker on, whatever they were
            // before the call.
            controller.setAudioState(3, 1);
            controller.setOwnFlag(128, 1);

            controller.setAudioState(4, 1);
            controller.setOwnFlag(256, 1);

            enableSpeaker();
            voiceOutBox.setChecked(true);
        }
    }

    public void showExitDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_editpassword, null);
        // The password dialog layout is reused as the exit confirmation, with its password row
        // hidden.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(layout);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);

        // Example: a 1080x1920 screen gives a 972x576 dialog.
        params.width = (int) (getScreen().getWidth() * 0.9);
        params.height = (int) (getScreen().getHeight() * 0.3);
        window.setAttributes(params);
        // Replaces the view set before show, so the title, message and buttons below are looked up
        // in this fresh content.
        window.setContentView(R.layout.dialog_editpassword);

        EditText editText = (EditText) alertDialog.findViewById(R.id.et_roompassword);
        TextView title = (TextView) window.findViewById(R.id.tv_edittitle);
        title.setText("退出");
        LinearLayout roompassword_ll = (LinearLayout) window.findViewById(R.id.ll_password);
        roompassword_ll.setVisibility(View.GONE);

        TextView message = (TextView) window.findViewById(R.id.tv_message);
        message.setText("您确定要退出会议室吗?");
        Button commitBtn = (Button) window.findViewById(R.id.btn_roomdialogcommit);
        Button cancleBtn = (Button) window.findViewById(R.id.btn_roomdialogcancle);
        commitBtn.setOnClickListener(new ExitConfirmClickListener(this, alertDialog));
        cancleBtn.setOnClickListener(new DialogCancelClickListener(this, alertDialog));
    }

    public void enableSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Switching to in-call mode first makes the volume read come from the voice-call
            // stream in that mode.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            // Saved on every call, even when the speaker is already on.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

            if (audioManager.isSpeakerphoneOn() == false) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Nothing changes when the speaker is already off, so calling this repeatedly is
            // harmless.
            if (audioManager != null && audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
                // Puts back the volume saved by enableSpeaker before returning to normal mode.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLeftBar() {
        // Leftover animations are cleared first so the delayed fade starts from a fresh state.
        leftBarLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < leftIcons.size(); i++) {
            if (((ImageView) leftIcons.get(i)).getAnimation() != null) {
                ((ImageView) leftIcons.get(i)).clearAnimation();
                ((ImageView) leftIcons.get(i)).invalidate();
            }
        }

        Message message = new Message();
        message.obj = leftIcons;
        message.what = 38;
        // Message 38 carries the icon list and runs after 300 ms.
        uiHandler.sendMessageDelayed(message, 300);
    }

    public void showRightBar() {
        // Same sequence as showLeftBar for the right-hand icons.
        rightBarLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < rightIcons.size(); i++) {
            if (((ImageView) rightIcons.get(i)).getAnimation() != null) {
                ((ImageView) rightIcons.get(i)).clearAnimation();
                ((ImageView) rightIcons.get(i)).invalidate();
            }
        }

        Message message = new Message();
        message.obj = rightIcons;
        message.what = 38;
        uiHandler.sendMessageDelayed(message, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MeetingRoomApplication) getApplication();
        // Registers in slot 2 first, so other screens can reach this one even if setup stops
        // below.
        app.putActivity(2, this);
        meetingIntent = app.getIntent(2);

        windowManager = (WindowManager) app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        ConfSession controller = app.getConferenceClient();
        // Without a conference client no view is bound and no content view is set, so view-based
        // methods must not run in that case.
        if (controller != null) {
            controller.addListener(this);
            selfId = controller.getSelfId();
            // Receivers are registered before the content view exists.
            registerHeadsetReceiver();
            registerPhoneReceiver();

            rootView = LayoutInflater.from(this).inflate(R.layout.activity_menu, null);
            setContentView(R.layout.activity_menu);
            StatusBarHelper.setStatusBarColor(this, R.color.title);
            activityMenuLayout = (FrameLayout) findViewById(R.id.fl_activitymenu);
            micLayout = (LinearLayout) findViewById(R.id.rl_micphone);
            cameraLayout = (LinearLayout) findViewById(R.id.rl_camera);
            requestSpeakLayout = (LinearLayout) findViewById(R.id.rl_shangmai);
            attendeeLayout = (LinearLayout) findViewById(R.id.rl_attendee);
            micStateText = (TextView) findViewById(R.id.tv_micstate);
            videoStateText = (TextView) findViewById(R.id.tv_videostate);

            menuBar = (LinearLayout) findViewById(R.id.rg_menu);
            micIcon = (ImageView) findViewById(R.id.rb_micphone);
            speakIcon = (ImageView) findViewById(R.id.rb_shangmai);
            videoIcon = (ImageView) findViewById(R.id.rb_video);

            menuTitleBar = (RelativeLayout) findViewById(R.id.rl_menu_title);
            moreLayout = (LinearLayout) findViewById(R.id.rl_more);
            exitButton = (Button) findViewById(R.id.btn_exit);
            voiceOutBox = (CheckBox) findViewById(R.id.cb_voiceout);
            switchCameraBox = (CheckBox) findViewById(R.id.cb_switchcarema);

            micApplyText = (TextView) findViewById(R.id.tv_micapply);
            exitProgressLayout = (RelativeLayout) findViewById(R.id.rl_exitprogress);
            titleText = (TextView) findViewById(R.id.tv_menutitle);

            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_sfv);
            cameraBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bg_camera);

            // Initial button states: video from getVideoSending(-1), microphone from
            // getVoiceStatus(3), and speaking shown as off. The masks 8388608 and 128 make both
            // bit tests pass.
            updateVideoState((byte) -1, controller.getVideoSending((byte) -1), 8388608);
            updateMicState(128, controller.getVoiceStatus(3));
            updateMicApplyState(2, 0);
            // Audio routing is synced to the checkbox's layout default before its listener is
            // attached below, so this step does not run the listener.
            if(voiceOutBox.isChecked()){
            	enableSpeaker();
            }else{
            	disableSpeaker();
            }
            switchCameraBox.setOnCheckedChangeListener(new CameraSwitchListener(this));
            voiceOutBox.setOnCheckedChangeListener(new SpeakerphoneCheckedListener(this));
            exitButton.setOnClickListener(new ExitClickListener(this));
            attendeeLayout.setOnClickListener(new OpenAttendeeClickListener(this));
            requestSpeakLayout.setOnClickListener(new SpeakerToggleClickListener(this));
            moreLayout.setOnClickListener(new MorePopupClickListener(this));
            cameraLayout.setOnClickListener(new VideoToggleClickListener(this));
            micLayout.setOnClickListener(new MicToggleClickListener(this));

            // Background and camera bitmaps are handed over with the screen size so surfaces can
            // draw them when no video is present.
            SurfaceDrawer.setScreenBitmaps(backgroundBitmap,
                    cameraBitmap,
                    getScreen().getWidth(),
                    getScreen().getHeight());
            updateTitle();
            // The preview overlay is created before the video manager starts browsing and sharing.
            setupPreview();
            if (videoController != null) {
                videoController.initBrowse();
                videoController.startDesktopShare();
            }
            if (attendeeController != null) {
                attendeeController.refreshAttendees();
            }
            // The pager is set up before the wheel, and initWheel reads currentPage to pick its
            // selection.
            setupVideoPager();
            initWheel();
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        // Each cleanup step sits inside one try, so an exception still reaches super.onDestroy;
        // steps after the failing one are skipped.
        try {
            if (videoController != null) {
                videoController.setAutoBrowse(false);
            }
            disableSpeaker();
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
            }
            if (phoneStateReceiver != null) {
                unregisterReceiver(phoneStateReceiver);
            }
            // Removed only when setupPreview ran, since previewContainer stays null without a
            // client.
            if (previewContainer != null) {
                windowManager.removeView(previewContainer);
            }
            ConfSession controller = app.getConferenceClient();
            if (controller != null) {
                controller.removeListener(this);
            }
            // Removes the same slot-2 entry that onCreate added; showExitProgress may already have
            // removed it.
            app.removeActivity(2, this);
            if(meetingIntent!=null){
            	app.removeIntent(2, meetingIntent);
            }
            
            LogFacade.log(2, 103, "menuactivity", "onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit confirmation, and the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (videoController != null) {
            // Mode 1 and browsing off while paused; onResume switches back in reverse order with
            // mode 2.
            videoController.postModeChange(1);
            videoController.setBrowsable(false);
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        if (videoController != null) {
            videoController.setBrowsable(true);
            videoController.postModeChange(2);
        }
        restoreSpeakerView();
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Coming to the front clears the exit flags and cancels a pending exit timer.
        setAppForeground(false);
        setToastEnabled(true);
        if (exitTimer != null) {
            exitTimer.stopExitTimer();
            exitTimer = null;
            LogFacade.log(2, 103, "menuactivity", "mTimerApplicationExit.cancleExitTimer");
        }

        // Screens in slots 1 and 4 are finished each time this screen starts.
        Activity activity = app.getActivity(1);
        Activity attendeeactivity = app.getActivity(4);
        if (null != activity) {
            activity.finish();
        }
        if (null != attendeeactivity) {
            attendeeactivity.finish();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The timer starts only while toasts are on and the flag is false, which is never the case
        // after showExitProgress; an already running timer is not replaced.
        if (isToastEnabled() && !isAppForeground()) {
            if (exitTimer == null) {
                exitTimer = new ExitTimer();
                exitTimer.startExitTimer(app, "menuactivity");
                LogFacade.log(2, 103, "menuactivity", "mTimerApplicationExit.runExitTimer");
            }

        }
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int pointerCount = event.getPointerCount(); // 点的数量
            int actionType = event.getActionMasked();
            switch (actionType) {
                // One finger down records its position and time and starts the tap timer; the
                // second finger's coordinates keep their previous values.
                case MotionEvent.ACTION_DOWN: {
                    // 第1个手指的坐标
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    touchState = 1;
                    touchDownTime = System.currentTimeMillis();
                    startTapThread();
                }
                break;
                case MotionEvent.ACTION_UP: {
                    // A release counts as a tap only when the gesture stayed in single-finger
                    // state.
                    if (touchState == 1 // down
                            ) {

                        float touchUpX = event.getX();
                        float touchUpY = event.getY();

                        float disX = Math.abs(touchUpX
                                - touchDownX);
                        float disY = Math.abs(touchUpY
                                - touchDownY);

                        double distance = Math.pow(
                                ((disX * disX) + (disY * disY)), 0.5);

                        DecimalFormat df = new DecimalFormat("#.00");

                        // Example: down at (100,100) and up at (106,108) is 10 px apart, so it
                        // counts as a tap; 11 px would not.
                        if (distance <= 10) {
                            tapCount++;
                            if (tapTask != null) {
                                tapTask.setState(tapCount);
                            }
                        }
                    }
                    // All coordinates are zeroed after each release so the next gesture starts
                    // clean.
                    touchState = 0;
                    touchDownX = 0;
                    touchDownY = 0;
                    secondTouchX = 0;
                    secondTouchY = 0;
                }
                break;
                case MotionEvent.ACTION_POINTER_DOWN: // pointer
                {
                    // 第2个手指的坐标
                    if (pointerCount == 2) {
                        // Both finger positions are stored only when exactly two fingers are down;
                        // a third finger only changes the state.
                        touchDownX = event.getX(0);
                        touchDownY = event.getY(0);
                        secondTouchX = event.getX(1);
                        secondTouchY = event.getY(1);
                    }

                    // A second finger always ends tap detection.
                    touchState = 2;
                    stopTapThread();
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    // A single finger that moves more than 10 px from its down point cancels the
                    // tap timer.
                    if (touchState == 1) // down
                    {
                        float touchMoveX = event.getX(0);
                        float touchMoveY = event.getY(0);

                        float disX = Math.abs(touchMoveX
                                - touchDownX);
                        float disY = Math.abs(touchMoveY
                                - touchDownY);

                        double distance = Math.pow(
                                ((disX * disX) + (disY * disY)), 0.5);
                        if (distance > 10) {
                            stopTapThread();
                        }
                    }

                    // Drags and pinches are forwarded only on the share page.
                    if (currentPage == 0) {
                        if (videoController != null) {
                            if (pointerCount == 1) {
                                // When the first finger was lifted, its coordinates were zeroed,
                                // so the remaining finger continues from the second finger's last
                                // point.
                                if ((touchDownX == 0) && (touchDownY == 0)) // alternative
                                // finger
                                {
                                    touchDownX = secondTouchX;
                                    touchDownY = secondTouchY;
                                }
                                float disX = Math.abs(event.getX(0)
                                        - touchDownX);
                                float disY = Math.abs(event.getY(0)
                                        - touchDownY);

                                double distance = Math.abs(Math.pow(
                                        ((disX * disX) + (disY * disY)), 0.5));
                                // Example: from (100,100) to (112,115) is about 19.2 px, which
                                // reaches 18 and posts a drag. The end point becomes the new
                                // start, so each post carries only the movement since the last
                                // one.
                                if (distance >= 18) {
                                    TouchState ts = new TouchState();
                                    ts.startX0 = touchDownX;
                                    ts.startY0 = touchDownY;
                                    ts.endX0 = event.getX(0);
                                    ts.endY0 = event.getY(0);
                                    ts.isPinch = false;

                                    videoController.postCallback(ts);
                                    touchDownX = ts.endX0;
                                    touchDownY = ts.endY0;
                                }
                            } else if (pointerCount == 2) {

                                // Pinch compares the old finger span with the current one.
                                // Example: a span of 200 growing to 220 differs by 20, at least
                                // 18, so a pinch is posted and both start points move to the
                                // current positions.
                                float disX1 = Math.abs(secondTouchX - touchDownX);
                                float disY1 = Math.abs(secondTouchY - touchDownY);
                                double distance1 = Math.pow(
                                        ((disX1 * disX1) + (disY1 * disY1)), 0.5);

                                float disX2 = Math.abs(event.getX(1) - event.getX(0));
                                float disY2 = Math.abs(event.getY(1) - event.getY(0));
                                double distance2 = Math.pow(
                                        ((disX2 * disX2) + (disY2 * disY2)), 0.5);

                                // 两指间距变化足够大时转发缩放
                                if ((Math.abs(distance2 - distance1)) >= 18) {
                                    TouchState ts = new TouchState();
                                    ts.startX0 = touchDownX;
                                    ts.startY0 = touchDownY;

                                    ts.startX1 = secondTouchX;
                                    ts.startY1 = secondTouchY;

                                    ts.endX0 = event.getX(0);
                                    ts.endY0 = event.getY(0);

                                    ts.endX1 = event.getX(1);
                                    ts.endY1 = event.getY(1);
                                    ts.isPinch = true;

                                    videoController.postCallback(ts);

                                    touchDownX = ts.endX0;
                                    touchDownY = ts.endY0;

                                    secondTouchX = ts.endX1;
                                    secondTouchY = ts.endY1;
                                }
                            }
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_POINTER_UP: // pointer
                {
                    // With two fingers down, the lifted finger's stored coordinates are zeroed by
                    // its index so ACTION_MOVE can detect the switch to one finger.
                    if (pointerCount == 2) {
                        int actionIndex = event.getActionIndex();
                        if (actionIndex == 0) // down
                        {
                            touchDownX = 0;
                            touchDownY = 0;
                        } else if (actionIndex == 1) {
                            secondTouchX = 0;
                            secondTouchY = 0;
                        }
                    }
                }
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onTouchEvent(event);
    }

    /**
     * 关于弹框
     */
    public void showAboutDialog() {
        // The More popup is closed first, since this is opened from an entry inside it.
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
        }
        // The dialog is built once; later calls toggle it.
        if (aboutDialog == null) {
            aboutDialog = new Dialog(this, R.style.popupDialog);
            LinearLayout pop_ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_concerndialog, null);
            Window window = aboutDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            // With bottom gravity, y -20 shifts the dialog 20 px from its default bottom position.
            lp.y = -20;
            window.setWindowAnimations(R.style.dialogstyle);
            TextView officialAppName = (TextView) pop_ll.findViewById(R.id.tv_appname);
            TextView sloganText = (TextView) pop_ll.findViewById(R.id.tv_description);
            String url1 = EnvironmentConfig.getServerUrl(0);
            // The visit button gets a listener only when a server URL is configured.
            if (url1 != null && !url1.isEmpty()) {
                Button officialvisit = (Button) pop_ll.findViewById(R.id.btn_officialaccess);
                officialvisit.setOnClickListener(new OpenUrlClickListener(this));
            }

            try {
                PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                TextView connectversion = (TextView) pop_ll.findViewById(R.id.tv_version);
                // Each label is filled only when its value is present and non-empty; otherwise the
                // layout's text stays.
                if (null != info && null != info.versionName && info.versionName.length() > 0) {
                    connectversion.setText(info.versionName);
                }
                String appname = EnvironmentConfig.getAppName(0);
                if (appname != null && !appname.isEmpty()) {
                    officialAppName.setText(appname);
                }
                String contentslogan = EnvironmentConfig.getSlogan(0);
                if (contentslogan != null && (contentslogan.length() > 0)) {
                    sloganText.setText(contentslogan);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Button dialogConfirm = (Button) pop_ll.findViewById(R.id.btn_dialogconfirm);
            dialogConfirm.setOnClickListener(new PopupDismissClickListener(this));
            // The adjusted attributes are applied once the content is ready, just before showing.
            window.setAttributes(lp);
            aboutDialog.setCanceledOnTouchOutside(false);
            aboutDialog.setContentView(pop_ll);
            aboutDialog.show();
        } else {
            if (aboutDialog.isShowing()) {
                aboutDialog.dismiss();
            } else {
                aboutDialog.show();
            }
        }
    }


}
