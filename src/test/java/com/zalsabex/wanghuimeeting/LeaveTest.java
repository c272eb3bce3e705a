/*
 * Tests how the meeting screen ends: the exit dialog, the forced ends the server sends, a lost
 * link, recreation, and the exit after a long time in the background. Each test starts its own
 * server, logs in and enters room 101 through a fresh Device, then drives the server with text
 * commands. It watches the shown texts, the looper clock, and the server's member list and log.
 * The app's System.exit calls are caught by ExitGuard, installed in setUp and removed in tearDown,
 * which counts them so a test can assert that the app ended while the JVM keeps running.
 */
package com.zalsabex.wanghuimeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.zalsabex.wanghuimeeting.application.ExitTimer;

import confserver.ConferenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/** Leaving the meeting, the forced end with its countdown, the exit after 30 minutes in the background. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LeaveTest {

    /** The app ends with System.exit: refused and counted, so the test keeps its JVM. */
    static class ExitGuard extends SecurityManager {
        /**
         * Volatile because exits may come from the app's own threads while the test thread polls
         * the count in until().
         */
        volatile int exits;

        /**
         * Every other permission check passes, so installing the guard affects nothing but exits.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * Throwing makes System.exit return to its caller as an exception instead of ending the
         * JVM.
         */
        @Override
        public void checkExit(int status) {
            exits++;
            throw new SecurityException("exit " + status);
        }
    }

    private final ExitGuard guard = new ExitGuard();
    /**
     * Collects the server's log lines; the exit test searches it for the leave entry.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private ConferenceServer server;
    private Device device;
    private MenuActivity menu;

    /**
     * The guard goes in before the server starts; tearDown stops the server and removes the guard
     * even when a test fails.
     */
    @Before
    public void setUp() {
        System.setSecurityManager(guard);
        server = Device.server();
        server.setLog(new PrintStream(serverLog, true));
    }

    @After
    public void tearDown() {
        server.stop();
        System.setSecurityManager(null);
    }

    /**
     * After confirming, the exit progress must show at once; the app must then call System.exit
     * within 5 s, and the server must drop the member within another 5 s.
     */
    @Test
    public void exitButtonAndConfirmLeavesTheRoomAndEndsTheApp() {
        enter();
        device.click("btn_exit");
        assertTrue(device.texts().contains("您确定要退出会议室吗?"));
        device.click("btn_roomdialogcommit");
        assertEquals(View.VISIBLE, menu.findViewById(Device.idOf("rl_exitprogress")).getVisibility());
        assertTrue("the app did not end", device.until(5000, () -> guard.exits > 0));
        assertTrue(device.until(5000, () -> !server.command("list").contains("member alice")));
        // The app closes its link right after queueing the leave, so the server may see either first.
        assertTrue(serverLog.toString(), serverLog.toString().matches("(?s).*left room 101: alice \\((-5478|-5498)\\).*"));
    }

    /**
     * Cancel must close the dialog and change nothing: a second passes with no exit, no finishing,
     * and the member still in the room.
     */
    @Test
    public void backShowsTheDialogAndCancelStays() {
        enter();
        device.back();
        assertFalse(menu.isFinishing());
        assertTrue(device.texts().contains("您确定要退出会议室吗?"));
        device.click("btn_roomdialogcancle");
        assertFalse(device.texts().contains("您确定要退出会议室吗?"));
        device.idle(1000);
        assertEquals(0, guard.exits);
        assertFalse(menu.isFinishing());
        assertTrue(server.command("list").contains("member alice"));
    }

    @Test
    public void kickedCountsDownAndEndsTheApp() {
        forcedEnd("kick 101 alice", "您已被管理请出会议室");
    }

    @Test
    public void meetingEnded() {
        forcedEnd("end 101", "管理员结束了本次会议室");
    }

    @Test
    public void roomDeleted() {
        forcedEnd("delroom 101", "当前会议室已经被删除");
    }

    @Test
    public void accountDeleted() {
        forcedEnd("delaccount alice", "您使用的账号已经被删除");
    }

    /**
     * Unlike the other forced ends, OK is pressed during the countdown: the countdown text must
     * vanish at once, and the exit must come within 3 s of looper time, before the 5 s countdown
     * would have run out.
     */
    @Test
    public void accountDisabledAndOkEndsTheApp() {
        enter();
        assertEquals("ok", server.command("disable alice"));
        String shown = "您使用的账号已经被禁用,5秒后退出";
        assertTrue(device.texts().toString(), device.until(10000, () -> device.texts().contains(shown)));
        device.click("btn_roomdialogcommit");
        assertFalse(device.texts().toString().contains("秒后退出"));
        tick(3000);
        assertTrue("OK did not end the app before the countdown", guard.exits > 0);
    }

    @Test
    public void passwordChanged() {
        forcedEnd("passwd alice x", "您的登录密码已经被修改，请重新登录");
    }

    @Test
    public void linkLost() {
        // Passing null makes forcedEnd stop the server, which the app sees as a lost link.
        forcedEnd(null, "与服务器断开，请检查网络");
    }

    /**
     * A forced end that arrives while AttendeeActivity is on top must still show the countdown and
     * finish both screens; as in forcedEnd, the exit comes 500 ms after the last second, not
     * before.
     */
    @Test
    public void meetingEndedWhileTheAttendeeListIsOpen() {
        enter();
        device.click("rl_attendee");
        Activity list = device.top();
        assertTrue(list instanceof AttendeeActivity);
        assertEquals("ok", server.command("end 101"));
        String shown = "管理员结束了本次会议室,5秒后退出";
        assertTrue(device.texts().toString(), device.until(10000, () -> device.texts().contains(shown)));
        tick(5000);
        assertTrue(device.texts().toString(), device.texts().contains("正在退出"));
        assertEquals(0, guard.exits);
        tick(500);
        assertTrue("the app did not end", guard.exits > 0);
        assertTrue(list.isFinishing());
        assertTrue(menu.isFinishing());
    }

    /**
     * First half: stopping the meeting screen must create an exit timer, and resuming must drop it
     * and clear its Timer. Second half: after a second stop, the new timer's lastActiveTime is
     * moved back and its exit task is run at once, so the app must end and leave the room.
     */
    @Test
    public void thirtyMinutesInTheBackgroundEndTheAppUnlessBroughtBack() throws Exception {
        enter();
        ActivityController<?> screen = controllerOf(menu);
        screen.pause().stop();
        ExitTimer first = exitTimer();
        assertNotNull("no exit timer in the background", first);
        screen.restart().resume();
        assertNull(exitTimer());
        assertNull("the timer runs on after coming back", field(ExitTimer.class, "timer").get(first));

        screen.pause().stop();
        ExitTimer second = exitTimer();
        try {
            Field since = field(ExitTimer.class, "lastActiveTime");
            // Subtracts 1,801,000 ms, that is 30 minutes plus one second, so the stop counts as
            // past the limit.
            since.setLong(second, since.getLong(second) - 30 * 60 * 1000L - 1000L);
            // the timer's own task, on its own thread, now rather than at its next minute
            Constructor<?> task = Class.forName("com.zalsabex.wanghuimeeting.application.ExitTask")
                    .getDeclaredConstructor(ExitTimer.class);
            task.setAccessible(true);
            ((Timer) field(ExitTimer.class, "timer").get(second)).schedule((TimerTask) task.newInstance(second), 0);
            assertTrue("the app did not end", device.until(5000, () -> guard.exits > 0));
            assertTrue(menu.isFinishing());
            assertTrue(device.until(5000, () -> !server.command("list").contains("member alice")));
        } finally {
            // Stops the timer even when an assertion fails, so its thread does not outlive the
            // test.
            second.stopExitTimer();
        }
    }

    /** Logs alice in and enters the open room 101 from the room list. */
    private void enter() {
        // A fresh Device per test restarts from the launcher; the final wait gives the server up
        // to 5 s to list the member.
        device = new Device();
        device.setServer();
        device.login("alice", "123456");
        menu = device.enter("Open Room");
        assertTrue(device.until(5000, () -> server.command("list").contains("member alice")));
    }

    /** The server side of a forced end (null: the link is lost), then the countdown 5..1 and the end. */
    private void forcedEnd(String command, String reason) {
        enter();
        if (command == null) {
            server.stop();
        } else {
            assertEquals("ok", server.command(command));
        }
        assertTrue(device.texts().toString(), device.until(20000, () -> device.texts().contains(reason + ",5秒后退出")));
        for (int n = 4; n >= 1; n--) {
            tick(1000);
            List<String> texts = device.texts();
            assertTrue(texts.toString(), texts.contains(reason + "," + n + "秒后退出"));
        }
        assertEquals(0, guard.exits);
        tick(1000);
        assertFalse(device.texts().toString().contains("秒后退出"));
        assertEquals(View.VISIBLE, menu.findViewById(Device.idOf("rl_exitprogress")).getVisibility());
        tick(500);
        assertTrue("the app did not end", guard.exits > 0);
    }

    /** Lets the main looper's clock run ms without waiting, in steps, as the countdown's delayed messages chain. */
    private void tick(long ms) {
        // ms is rounded up to whole 20 ms steps: tick(500) runs 25 steps and tick(1000) runs 50.
        // No real time passes, and settle runs only once at the end.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        device.settle();
    }

    /**
     * Reads the meeting screen's private exitTimer field; the background test expects null while
     * the screen is in the foreground.
     */
    private ExitTimer exitTimer() throws ReflectiveOperationException {
        return (ExitTimer) field(MenuActivity.class, "exitTimer").get(menu);
    }

    private static Field field(Class<?> cls, String name) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<?> controllerOf(Activity activity) throws ReflectiveOperationException {
        for (ActivityController<?> c : (List<ActivityController<?>>) field(Device.class, "stack").get(device)) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new AssertionError("no controller for " + activity);
    }

    /** The meeting screen's own preview window goes with the screen when Android destroys and recreates it. */
    @Test
    public void aRecreatedMeetingScreenKeepsOnePreviewWindow() throws Exception {
        enter();
        assertEquals(1, previewWindows());
        controllerOf(menu).recreate();
        device.settle();
        assertTrue(menu.isDestroyed());
        assertEquals(1, previewWindows());
    }

    /**
     * Counts attached window roots that contain a view with the sfv_preview id.
     */
    private static int previewWindows() {
        int n = 0;
        for (View root : Device.roots()) {
            if (root.isAttachedToWindow() && root.findViewById(Device.idOf("sfv_preview")) != null) {
                n++;
            }
        }
        return n;
    }
}
