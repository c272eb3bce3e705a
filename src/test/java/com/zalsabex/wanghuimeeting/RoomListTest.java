/*
 * Drives the room list screen as alice against a per-test server whose rooms include Open Room,
 * Password Room (102, password 8888), Locked Room (103) and Expired Room. logIn() waits for the
 * list to fill; each test then checks rows, search, or what happens when a room is tapped, and
 * cross-checks the server's own view through its list command. Rows are found by scrolling the
 * ListView to the adapter position and reading the laid-out child, because only visible rows exist
 * as views.
 */
package com.zalsabex.wanghuimeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.base.config.ErrorMessages;
import com.base.config.message.RoomAttr;

import confserver.ConferenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browse, search and enter the rooms of the stand-in, as alice. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RoomListTest {

    private ConferenceServer server;
    private Device device;

    @Before
    public void logIn() {
        server = Device.server();
        device = new Device();
        device.setServer();
        device.login("alice", "123456");
        assertTrue("no rooms listed", device.until(10000, () -> names().size() > 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listShowsTheServersRooms() throws Exception {
        // Expected end time: 2100-01-01 parsed as a date and formatted with a time, giving
        // 2100-01-01 00:00:00; the expired row expects the same string with 2020-01-02 as its
        // date.
        String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new SimpleDateFormat("yyyy-MM-dd").parse("2100-01-01"));
        View open = row("Open Room");
        assertEquals("0/10", text(open, "tv_peoplenumber"));
        assertEquals("会议模式：自由讨论", text(open, "tv_meetingmode"));
        assertEquals("锁定状态：未锁定", text(open, "lockstate"));
        assertEquals("到期时间 ：" + end, text(open, "tv_meetingendtime"));
        assertEquals(View.INVISIBLE, open.findViewById(Device.idOf("im_roomlock")).getVisibility());
        View password = row("Password Room");
        assertEquals("会议模式：集中管理", text(password, "tv_meetingmode"));
        assertEquals(View.VISIBLE, password.findViewById(Device.idOf("im_roomlock")).getVisibility());
        assertEquals("锁定状态：已锁定", text(row("Locked Room"), "lockstate"));
        View expired = row("Expired Room");
        assertEquals("到期时间 ：" + end.replace("2100-01-01", "2020-01-02"), text(expired, "tv_meetingendtime"));
        // An expired room shows its end time in red and its name struck through.
        assertEquals(Color.RED, ((TextView) expired.findViewById(Device.idOf("tv_meetingendtime"))).getCurrentTextColor());
        assertTrue((((TextView) expired.findViewById(Device.idOf("tv_roomnumber"))).getPaintFlags()
                & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // the list follows the server: a deleted room leaves it at the next refresh
        server.command("delroom 102");
        // Scrolls back to the top, so that names(), which reads only laid-out rows, can show Open
        // Room there and the absence of Password Room.
        listView().setSelection(0);
        assertTrue(device.until(8000, () -> !names().contains("Password Room") && names().contains("Open Room")));
    }

    @Test
    public void searchFiltersByName() {
        device.type("et_searchroom", "Pass");
        // Pass leaves exactly one row, Password Room; clearing the field brings back more than
        // one.
        assertTrue(device.until(2000, () -> names().equals(Arrays.asList("Password Room"))));
        device.type("et_searchroom", "");
        assertTrue(device.until(2000, () -> names().size() > 1));
    }

    @Test
    public void openRoomEntersTheMeeting() {
        clickRoom("Open Room");
        assertTrue(device.until(10000, () -> device.top() instanceof MenuActivity));
        // Once alice is in, the server's list shows her as a member.
        assertTrue(server.command("list").contains("member alice"));
    }

    @Test
    public void passwordRoomChecksThePassword() {
        clickRoom("Password Room");
        assertEquals("密码框", device.text("tv_edittitle"));
        device.click("btn_roomdialogcommit");
        assertEquals("密码不能为空", device.toast());
        device.type("et_roompassword", "1234");
        device.click("btn_roomdialogcommit");
        // -5488 is the status the server returns when the password hash does not match; the app
        // must show its message for it, and the server must not list alice.
        String wrong = ErrorMessages.getErrorMessage(-5488);
        assertTrue(device.until(5000, () -> wrong.equals(device.toast())));
        assertFalse(server.command("list").contains("member alice"));
        // Tapping the row again reopens the dialog before the right password is typed.
        clickRoom("Password Room");
        device.type("et_roompassword", "8888");
        device.click("btn_roomdialogcommit");
        assertTrue(device.until(10000, () -> device.top() instanceof MenuActivity));
    }

    @Test
    public void expiredRoomIsRefusedWithoutAsking() {
        // The server's state before the tap must be unchanged after it and a 500 ms idle, so the
        // expired room was refused without any entry reaching the server.
        String before = server.command("list");
        clickRoom("Expired Room");
        assertEquals("对不起，会议室尚未开始或已经过期", device.toast());
        device.idle(500);
        assertEquals(before, server.command("list"));
        assertEquals(View.INVISIBLE, device.find("rl_inroomprogress").getVisibility());
    }

    @Test
    public void lockedRoomWaitsAndCancelWithdraws() {
        waitForLockedRoom();
        // Cancel must withdraw alice's waiting entry on the server, return to MainActivity and
        // remove both the waiting text and the progress view.
        device.click("btn_roomdialogcancle");
        assertTrue(device.until(5000, () -> !server.command("list").contains("waiting alice")));
        assertEquals(MainActivity.class, device.top().getClass());
        assertFalse(device.texts().contains("等待管理员授权"));
        assertEquals(View.INVISIBLE, device.find("rl_inroomprogress").getVisibility());
    }

    @Test
    public void lockedRoomApprovedEnters() {
        waitForLockedRoom();
        // approve answers ok only while alice is waiting; the app then opens the meeting.
        assertEquals("ok", server.command("approve 103 alice"));
        assertTrue(device.until(10000, () -> device.top() instanceof MenuActivity));
    }

    @Test
    public void lockedRoomRefusedShowsWhy() {
        waitForLockedRoom();
        assertEquals("ok", server.command("refuse 103 alice"));
        // -5470 is the status the server sends to a refused member; the app must toast its message
        // and stay on the room list.
        String refused = ErrorMessages.getErrorMessage(-5470);
        assertTrue(device.until(5000, () -> refused.equals(device.toast())));
        assertEquals(MainActivity.class, device.top().getClass());
    }

    private void waitForLockedRoom() {
        clickRoom("Locked Room");
        // Both sides must agree: the server lists alice as waiting, and the app shows its waiting
        // text.
        assertTrue(device.until(5000, () -> server.command("list").contains("waiting alice")));
        assertTrue(device.until(5000, () -> device.texts().contains("等待管理员授权")));
    }

    private ListView listView() {
        return (ListView) device.find("assembledroom_item");
    }

    /**
     * Reads only the rows currently laid out as child views, not the whole adapter, so a room
     * scrolled off screen is absent here.
     */
    private List<String> names() {
        ArrayList<String> out = new ArrayList<>();
        ListView list = listView();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), "tv_roomnumber"));
        }
        return out;
    }

    /** Scrolls the list to the room's row, as the user does, and taps it. */
    private void clickRoom(String name) {
        // row() is called only for its scrolling, so that the room's name is on screen for
        // clickText.
        row(name);
        device.clickText(name);
    }

    /**
     * Finds the room in the adapter, scrolls to it and waits up to 2 s for its row to be laid out;
     * the wait's result is not checked, because the child search below fails with the visible
     * names instead.
     */
    private View row(String name) {
        ListView list = listView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((RoomAttr) list.getAdapter().getItem(i)).getRoomName())) {
                list.setSelection(i);
                device.until(2000, () -> names().contains(name));
            }
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), "tv_roomnumber"))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names());
    }

    private static String text(View row, String id) {
        return ((TextView) row.findViewById(Device.idOf(id))).getText().toString();
    }
}
