/*
 * Drives the app under Robolectric the way a phone and its user would, for the tests. The
 * constructor sets up the environment: real view animations, a status bar, mounted storage and two
 * cameras. It then opens the launcher activity and keeps its own stack of activity controllers,
 * which settle() grows from started intents and shrinks as activities finish. Input helpers find
 * views by resource id name or by shown text across all window roots, newest first, act on them
 * and then settle so the result is visible. idle() and until() let real time pass while the main
 * looper's clock keeps pace, and they report surfaces and feed camera preview frames along the
 * way. A static reference to the latest Device lets the SurfaceView shadow report surfaces at
 * once, and a static port carries the server's port from server() to setServer().
 */
package com.zalsabex.wanghuimeeting;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.wanghuimeeting.R;

import confserver.ConferenceServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The device's part under Robolectric: launches the launcher activity as the manifest declares, starts the
 * activities the app asks for, finishes those it ends, and delivers text, clicks, keys, touches and time.
 */
public class Device {

    /**
     * Controllers of the open activities, oldest first; the last entry is the top activity that
     * top() returns and that touches go to. Only open() adds to it and only settle() removes from
     * it; LeaveTest reads it by its field name through reflection, so renaming it breaks that
     * test.
     */
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Test classes carry @LazyApplication(ON), so the storage is mounted before the application starts. */
    private static Device current;

    /**
     * Set-up order matters: shadows, system properties, storage state and camera infos are all in
     * place before the launcher activity is built, so its first lifecycle calls already see them;
     * the final settle runs whatever the launcher queued and opens any activity it starts at once.
     */
    public Device() {
        // PhoneSurfaceView reaches the device only through this static field, so surface reports
        // go to the most recently built Device.
        current = this;
        // View animations run as a phone runs them, while the view is drawn. Robolectric's stand-in runs each one
        // to its end at once, so an animation chain that never ends (the wheel's blinking chevrons) would never
        // give the main thread back.
        ShadowView.setUseRealViewAnimations(true);
        // A phone's status bar (24dp): windows that it overlaps get its height as their top inset, so
        // fitsSystemWindows roots are padded below it. Robolectric's system UI has none unless asked, through a class
        // it keeps to its package, and puts every window at the top left unless it is to size and place them as asked.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        Class<?> ui = ReflectionHelpers.loadClass(Device.class.getClassLoader(), "org.robolectric.shadows.SystemUi");
        // Calls systemUiForDefaultDisplay().setStatusBarBehavior(STANDARD_STATUS_BAR) by
        // reflection; the nested StatusBarBehavior class is loaded through SystemUi's own class
        // loader so that the parameter type matches the method's.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(ui, "systemUiForDefaultDisplay"),
                "setStatusBarBehavior", ClassParameter.from(ReflectionHelpers.loadClass(ui.getClassLoader(),
                        ui.getName() + "$StatusBarBehavior"), ReflectionHelpers.getStaticField(ui, "STANDARD_STATUS_BAR")));
        // External storage reads as mounted before any activity starts, so the app's checks on
        // Environment see storage present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers camera ids 0 and 1: id 0 gets facing 0 (CAMERA_FACING_BACK) and orientation
        // 90, id 1 gets facing 1 (CAMERA_FACING_FRONT) and orientation 270.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry; open() needs its
        // component set to load the activity class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        settle();
    }

    /**
     * Brings a new activity to the top in the order a phone uses: the current top is paused, then
     * setup() creates, starts and resumes the new one, and only then is the old top stopped. The
     * intent must name a component; its class is loaded by name, and a missing class turns into an
     * IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).stop();
            }
            stack.add(c);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper, then opens started activities and closes finished ones. */
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Each round does at most one thing and then starts over, since every step can queue more
        // work: surfaces first, then one started activity, then a finishing top. A round in which
        // nothing changes returns; after 20 busy rounds it stops quietly, so an endless chain of
        // starts or finishes cannot hang a test.
        for (int round = 0; round < 20; round++) {
            // Runs every message already due on the main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (reportSurfaces()) {
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                continue;
            }
            // A finishing top is taken through pause, stop and destroy, and the activity beneath
            // is restarted and resumed, as going back on a phone would do.
            if (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
                c.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                continue;
            }
            return;
        }
    }

    /** Starts the conference-server stand-in on a free loopback port with the sample accounts and rooms. */
    public static ConferenceServer server() {
        try {
            ConferenceServer server = new ConferenceServer("stubs/server/sample.txt");
            // The log stream is null here; LeaveTest sets its own stream after this returns.
            server.setLog(null);
            port = server.start(0);
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Zero until server() has run; setServer() enters it as both the UDP and the TCP port.
     */
    static int port;

    /** Sets the server: the server screen, 127.0.0.1 and the stand-in's port, commit. */
    public void setServer() {
        click("btn_changeserverip");
        type("et_changeip", "127.0.0.1");
        type("et_changeudpport", String.valueOf(port));
        type("et_changetcpport", String.valueOf(port));
        click("btn_ipcommit");
        settle();
    }

    /** Logs in; returns once the room list is shown. */
    public void login(String account, String password) {
        type("et_account", account);
        type("et_password", password);
        click("btn_login");
        if (!until(15000, () -> top() instanceof MainActivity)) {
            throw new AssertionError("no room list after login, toast " + toast());
        }
    }

    /** Enters a room from the list: taps it (the password room with its password 8888); returns the meeting screen. */
    public MenuActivity enter(String room) {
        if (!until(10000, () -> texts().contains(room))) {
            throw new AssertionError("no room " + room + " listed");
        }
        clickText(room);
        if (room.equals("Password Room")) {
            type("et_roompassword", "8888");
            click("btn_roomdialogcommit");
        }
        if (!until(10000, () -> top() instanceof MenuActivity)) {
            throw new AssertionError("no meeting screen, toast " + toast());
        }
        return (MenuActivity) top();
    }

    /**
     * Null when no activity is open; texts(), focused(), touch() and shot() use the result
     * directly, so they need an open activity.
     */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets ms pass: the app's own threads run in real time, the main looper's clock follows. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            settle();
            previewFrames();
        }
    }

    /**
     * SurfaceViews whose surface has been reported created and not yet destroyed; weak keys let
     * views of discarded activities be collected. Only the keys matter, and the value is always
     * true.
     */
    private final WeakHashMap<SurfaceView, Boolean> surfaces = new WeakHashMap<>();

    /**
     * Surfaces as a phone reports them: created, then changed to the view's size, once a SurfaceView is shown;
     * destroyed once it is hidden or gone. Returns whether anything was reported.
     */
    private boolean reportSurfaces() {
        ArrayList<SurfaceView> shown = new ArrayList<>();
        for (View root : roots()) {
            collectSurfaces(root, shown);
        }
        boolean reported = false;
        for (SurfaceView v : new ArrayList<>(surfaces.keySet())) {
            if (!shown.contains(v)) {
                surfaces.remove(v);
                for (SurfaceHolder.Callback c : new ArrayList<>(holder(v).getCallbacks())) {
                    c.surfaceDestroyed(holder(v));
                }
                reported = true;
            }
        }
        for (SurfaceView v : shown) {
            if (!surfaces.containsKey(v)) {
                surfaces.put(v, true);
                for (SurfaceHolder.Callback c : new ArrayList<>(holder(v).getCallbacks())) {
                    c.surfaceCreated(holder(v));
                }
                holder(v).emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
                reported = true;
            }
        }
        return reported;
    }

    /**
     * A phone's SurfaceView: hiding or showing it destroys or creates its surface at once, even when it is shown again
     * in the same pass. Every test class has it, from robolectric.properties (a class's own SurfaceView shadow replaces it).
     */
    @Implements(SurfaceView.class)
    public static class PhoneSurfaceView extends ShadowSurfaceView {
        /**
         * The SurfaceView this shadow belongs to, injected by Robolectric.
         */
        @RealObject
        private SurfaceView real;

        /**
         * Runs SurfaceView's own setVisibility first, so isShown() already reflects the change,
         * then has the current Device report surfaces right away rather than at its next settle;
         * before any Device exists only the visibility changes.
         */
        @Implementation
        protected void setVisibility(int visibility) {
            reflector(Direct.class, real).setVisibility(visibility);
            if (current != null) {
                current.reportSurfaces();
            }
        }

        @ForType(SurfaceView.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setVisibility(int visibility);
        }
    }

    /**
     * Robolectric's fake holder keeps the callbacks the app registered; every created, changed and
     * destroyed report goes through it.
     */
    private static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView v) {
        return shadowOf(v).getFakeSurfaceHolder();
    }

    /**
     * Depth-first walk; a SurfaceView counts only when isShown() is true, which means it and all
     * its ancestors are visible and it is attached.
     */
    private static void collectSurfaces(View v, List<SurfaceView> out) {
        if (v instanceof SurfaceView && v.isShown()) {
            out.add((SurfaceView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectSurfaces(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The camera's part: a preview frame (NV21, the preview size, a grey ramp) to each camera previewing on a shown surface. */
    private void previewFrames() {
        for (SurfaceView v : new ArrayList<>(surfaces.keySet())) {
            for (SurfaceHolder.Callback c : new ArrayList<>(holder(v).getCallbacks())) {
                for (Field f : c.getClass().getFields()) {
                    try {
                        Camera camera = f.getType() == Camera.class ? (Camera) f.get(c) : null;
                        if (camera != null && shadowOf(camera).isPreviewing()) {
                            Camera.Size size = camera.getParameters().getPreviewSize();
                            // NV21 holds width*height luma bytes plus half as many chroma bytes: a
                            // 640 x 480 preview gives 307200 + 153600 = 460800 bytes.
                            byte[] frame = new byte[size.width * size.height * 3 / 2];
                            for (int i = 0; i < frame.length; i++) {
                                // Luma byte i is i % width, a ramp that repeats on each row; every
                                // chroma byte is 128, which carries no colour.
                                frame[i] = (byte) (i < size.width * size.height ? i % size.width : 128);
                            }
                            // Delivers the frame to whatever preview callback the app has set on
                            // that camera.
                            shadowOf(camera).invokePreviewCallback(frame);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Waits up to ms until the condition holds. */
    public boolean until(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }

    /** The window roots, the newest first (dialogs, popups and overlays above the activity). */
    @SuppressWarnings("unchecked")
    public static List<View> roots() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            ArrayList<View> views = new ArrayList<>((List<View>) f.get(global));
            java.util.Collections.reverse(views);
            return views;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Searches window roots newest first and returns the first match, so a view in a dialog wins
     * over a view with the same id in the activity below. Roots that are neither shown nor VISIBLE
     * are skipped, and when no root has the id the test fails with an AssertionError.
     */
    public View find(String idName) {
        int id = idOf(idName);
        for (View root : roots()) {
            if (root.isShown() || root.getVisibility() == View.VISIBLE) {
                View v = root.findViewById(id);
                if (v != null) {
                    return v;
                }
            }
        }
        throw new AssertionError("no view " + idName);
    }

    /**
     * Reads the constant from the app's R.id by field name; an unknown name fails the test instead
     * of yielding 0.
     */
    static int idOf(String idName) {
        try {
            return R.id.class.getField(idName).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no id " + idName);
        }
    }

    /**
     * Sets the whole text at once rather than key by key; the view must be a TextView (an EditText
     * is one), or the cast throws ClassCastException.
     */
    public void type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        settle();
    }

    /** A view a finger can touch: shown, with some area inside its window. */
    private View tappable(String idName) {
        View v = find(idName);
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            throw new AssertionError(idName + " has no visible area to tap");
        }
        return v;
    }

    /**
     * performClick returns false when no click listener ran; a Checkable such as a CheckBox is let
     * through anyway, since its click toggles it without a listener.
     */
    public void click(String idName) {
        View v = tappable(idName);
        if (!v.performClick() && !(v instanceof android.widget.Checkable)) {
            throw new AssertionError(idName + " has no click handler");
        }
        settle();
    }

    /** Clicks the row or view that shows text: an item of a list, else its clickable ancestor. */
    public void clickText(String text) {
        for (View root : roots()) {
            View v = findText(root, text);
            for (View c = v; c != null && c.getParent() instanceof View; c = (View) c.getParent()) {
                if (c.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                    int position = list.getPositionForView(c);
                    list.performItemClick(c, position, list.getItemIdAtPosition(position));
                    settle();
                    return;
                }
                if (c.isClickable()) {
                    c.performClick();
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /**
     * Depth-first; a view that is not VISIBLE hides its whole subtree, and only a TextView whose
     * whole text equals the given string matches.
     */
    private static View findText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap on a check box: it toggles, with no click listener of its own to report. */
    public void check(String idName) {
        tappable(idName).performClick();
        settle();
    }

    public String text(String idName) {
        return ((TextView) find(idName)).getText().toString();
    }

    /**
     * The result of performLongClick is ignored, and the tap area is checked as for click().
     */
    public void longClick(String idName) {
        tappable(idName).performLongClick();
        settle();
    }

    /** As on a phone, each key event goes to the window that has the focus then (a dialog shown on the press gets the release). */
    public void back() {
        focused().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        focused().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /**
     * Picks the newest attached window that can take focus and is not a system overlay, and falls
     * back to the top activity's decor view when none qualifies. The cast assumes each root
     * carries WindowManager.LayoutParams, as windows added through the window manager do.
     */
    private View focused() {
        for (View root : roots()) {
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) root.getLayoutParams();
            if (root.isAttachedToWindow() && (lp.flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                    && lp.type != android.view.WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                return root;
            }
        }
        return top().getWindow().getDecorView();
    }

    /**
     * Set on every ACTION_DOWN and reused by each later event of the same gesture, so all events
     * of one gesture share one down time.
     */
    private long downTime;

    /**
     * A touch at points of the top activity's window, x and y of each finger: action is MotionEvent.ACTION_DOWN,
     * _MOVE, _UP, or _POINTER_DOWN / _POINTER_UP with the finger's index shifted in.
     */
    public void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The values after the coordinates are metaState 0, buttonState 0, x and y precision 1,
        // deviceId 0, edgeFlags 0, then the touchscreen source and flags 0.
        MotionEvent e = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        top().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * No time passes between down and up, so the gesture is as short as a tap can be.
     */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /**
     * Each tap settles on its own, and no time is added between the two taps.
     */
    public void doubleTap(float x, float y) {
        tap(x, y);
        tap(x, y);
    }

    /**
     * Holding for 1000 ms through idle() also moves the main looper's clock, so long-press
     * timeouts posted on the down fire before the up arrives.
     */
    public void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(1000);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** One finger from (x0, y0) to (x1, y1) in ten moves. */
    public void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    /** Two fingers on a level line through (x, y), their gap going from gap0 to gap1 in ten moves. */
    public void pinch(float x, float y, float gap0, float gap1) {
        touch(MotionEvent.ACTION_DOWN, x - gap0 / 2, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                x - gap0 / 2, y, x + gap0 / 2, y);
        float gap = gap0;
        for (int i = 1; i <= 10; i++) {
            gap = gap0 + (gap1 - gap0) * i / 10;
            touch(MotionEvent.ACTION_MOVE, x - gap / 2, y, x + gap / 2, y);
        }
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - gap / 2, y, x + gap / 2, y);
        touch(MotionEvent.ACTION_UP, x - gap / 2, y);
        settle();
    }

    /** The texts shown: every visible text view of the top activity's window and those above it, then the latest toast. */
    public List<String> texts() {
        ArrayList<String> out = new ArrayList<>();
        View screen = top().getWindow().getDecorView();
        for (View root : roots()) {
            collect(root, out);
            if (root == screen) {
                break;
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.add("toast: " + toast);
        }
        return out;
    }

    /**
     * A view that is not VISIBLE hides its subtree; non-empty TextViews are added in tree order,
     * parents before children.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /**
     * Null when no toast has been shown.
     */
    public String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    /** Saves a PNG of the top window (needs GraphicsMode NATIVE). */
    public void shot(String file) throws java.io.IOException {
        View root = focused();
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
