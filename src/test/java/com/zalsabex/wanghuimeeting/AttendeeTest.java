/*
 * Exercises the attendee list against a ConferenceServer started for each test, with alice using
 * the app on a Device and bob, and in one test carol, joined as Peer clients. openList starts the
 * server, joins bob and walks alice to the list; each test then acts through row icons or server
 * commands and waits with device.until for the rows to follow. Row state is read as the status int
 * in each icon's AttendeeTag. stop tears down all peers and the server after each test, so every
 * test must call openList first or server is still null there.
 */
package com.zalsabex.wanghuimeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.wanghuimeeting.adapter.AttendeeTag;

import confserver.ConferenceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The attendee list of a meeting, as alice; bob and carol are other members, each the app's
 * own SessionClient driven from here.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AttendeeTest {

    private ConferenceServer server;
    private Device device;

    @After
    public void stop() {
        Peer.stopAll();
        server.stop();
    }

    @Test
    public void listShowsTheMembersWithTheirIcons() {
        openList(101, "Open Room");
        // The room name is cut to "Open R..." and followed by the member count and the capacity,
        // here 2 of 10.
        assertEquals("Open R... (2/10)", title());
        assertEquals(Arrays.asList("Alice", "Bob"), names());
        for (String name : names()) {
            // role 4 (no rights), mic 204 (open, not speaking), first camera 101 shown (own) or 102 not watched
            assertEquals(4, status(name, "im_portrait"));
            assertEquals(204, status(name, "im_voice"));
            assertEquals(name.equals("Alice") ? 101 : 102, status(name, "im_camera"));
        }
    }

    @Test
    public void listFollowsJoinsLeavesAndStates() {
        openList(101, "Open Room");
        Peer carol = new Peer(device, "carol", "carol8", 101);
        // Carol's join must add a third row and raise the count to 3/10 with no action on alice's
        // side.
        assertTrue(device.until(5000, () -> names().equals(Arrays.asList("Alice", "Bob", "Carol"))));
        assertTrue(device.until(2000, () -> title().equals("Open R... (3/10)")));
        // bob is made speaker: his mic icon follows, his role icon stays
        assertEquals("ok", server.command("speak 101 bob"));
        assertTrue(device.until(5000, () -> status("Bob", "im_voice") == 203));
        assertEquals(4, status("Bob", "im_portrait"));
        assertEquals("ok", server.command("rename bob Robert"));
        assertTrue(device.until(5000, () -> names().equals(Arrays.asList("Alice", "Robert", "Carol"))));
        // Stopping carol's client removes her row and drops the count back to 2/10.
        carol.client.stop();
        assertTrue(device.until(5000, () -> names().equals(Arrays.asList("Alice", "Robert"))));
        assertTrue(device.until(2000, () -> title().equals("Open R... (2/10)")));
    }

    @Test
    public void searchFiltersTheList() {
        openList(101, "Open Room");
        // Typing "Bo" leaves only Bob's row; clearing the field brings both rows back.
        device.type("et_searchpeople", "Bo");
        assertTrue(device.until(2000, () -> names().equals(Arrays.asList("Bob"))));
        device.type("et_searchpeople", "");
        assertTrue(device.until(2000, () -> names().equals(Arrays.asList("Alice", "Bob"))));
    }

    @Test
    public void cameraIconWatchesTheMemberAndStops() {
        openList(101, "Open Room");
        // Tapping bob's camera icon turns watching on (101) and a second tap turns it off (102);
        // tapping her own shows a toast instead.
        icon("Bob", "im_camera").performClick();
        assertTrue(device.until(5000, () -> status("Bob", "im_camera") == 101));
        icon("Bob", "im_camera").performClick();
        assertTrue(device.until(5000, () -> status("Bob", "im_camera") == 102));
        icon("Alice", "im_camera").performClick();
        assertEquals("您无法对自己视频进行操作", device.toast());
    }

    @Test
    public void cameraIconNeedsTheRightInAManagedRoom() {
        openList(102, "Password Room");
        // In room 102 alice has no rights, so the tap only shows a toast; after 500 ms the icon
        // must still read 102.
        icon("Bob", "im_camera").performClick();
        assertEquals("您没有权限观看该视频", device.toast());
        device.idle(500);
        assertEquals(102, status("Bob", "im_camera"));
    }

    @Test
    public void micIconRequestsAndStopsOwnSpeakingNotOthers() {
        openList(101, "Open Room");
        // In the open room, tapping her own mic makes alice a speaker on the server (203), a
        // second tap stops it (204), and tapping bob's only shows a toast.
        icon("Alice", "im_voice").performClick();
        assertTrue(device.until(5000, () -> server.command("list").contains("member alice speaking")));
        assertTrue(device.until(5000, () -> status("Alice", "im_voice") == 203));
        icon("Alice", "im_voice").performClick();
        assertTrue(device.until(5000, () -> status("Alice", "im_voice") == 204));
        assertFalse(server.command("list").contains("member alice speaking"));
        icon("Bob", "im_voice").performClick();
        assertEquals("您没有权限操作", device.toast());
    }

    @Test
    public void micIconPutsOwnHandDownInAManagedRoom() {
        openList(102, "Password Room");
        // In managed room 102 the same tap raises alice's hand (205) instead of letting her speak;
        // a second tap lowers it again.
        icon("Alice", "im_voice").performClick();
        assertTrue(device.until(5000, () -> status("Alice", "im_voice") == 205));
        assertTrue(server.command("list").contains("member alice asks to speak"));
        icon("Alice", "im_voice").performClick();
        assertTrue(device.until(5000, () -> status("Alice", "im_voice") == 204));
        assertFalse(server.command("list").contains("member alice asks to speak"));
    }

    @Test
    public void rightsShowInTheRoleIconsAndLetAMemberManageOthersSpeaking() {
        Peer bob = openList(102, "Password Room");
        // role icons: 2 (admin) with rights, 4 (usercommon) without
        assertEquals("ok", server.command("rights 102 alice 1"));
        assertTrue(device.until(5000, () -> status("Alice", "im_portrait") == 2));
        assertEquals("ok", server.command("rights 102 bob 1"));
        assertTrue(device.until(5000, () -> status("Bob", "im_portrait") == 2));
        assertEquals("ok", server.command("rights 102 bob 0"));
        assertTrue(device.until(5000, () -> status("Bob", "im_portrait") == 4));
        // bob, without rights, raises his hand; alice taps it and he speaks, taps again and he stops
        bob.client.makeSpeaker(bob.client.getSelfId(), bob.client.getSelfId());
        assertTrue(device.until(5000, () -> status("Bob", "im_voice") == 205));
        // Alice, now with rights, taps bob's raised hand to let him speak (203), then taps again
        // to stop him (204).
        icon("Bob", "im_voice").performClick();
        assertTrue(device.until(5000, () -> status("Bob", "im_voice") == 203));
        assertTrue(server.command("list").contains("member bob speaking"));
        icon("Bob", "im_voice").performClick();
        assertTrue(device.until(5000, () -> status("Bob", "im_voice") == 204));
        assertFalse(server.command("list").contains("member bob speaking"));
        // with rights she may watch him in the managed room
        icon("Bob", "im_camera").performClick();
        assertTrue(device.until(5000, () -> status("Bob", "im_camera") == 101));
    }

    @Test
    public void backReturnsToTheMeeting() {
        openList(101, "Open Room");
        // The overlay text is checked right after the click, before the menu screen shows.
        TextView overlay = (TextView) device.find("tv_shareorback");
        device.click("btn_chatback");
        assertEquals("正在返回", overlay.getText().toString());
        assertTrue(device.until(2000, () -> device.top() instanceof MenuActivity));
        device.click("rl_attendee");
        assertTrue(device.until(5000, () -> device.top() instanceof AttendeeActivity && names().size() == 2));
        device.back();
        assertTrue(device.until(2000, () -> device.top() instanceof MenuActivity));
    }

    /** Bob enters the room, alice logs in, enters it as the user does and opens the list. */
    private Peer openList(int room, String name) {
        // Server and device are kept in fields for stop(); bob joins before alice logs in, so the
        // list opens with two rows.
        server = Device.server();
        device = new Device();
        Peer bob = new Peer(device, "bob", "654321", room);
        device.setServer();
        device.login("alice", "123456");
        device.enter(name);
        device.click("rl_attendee");
        assertTrue(device.until(5000, () -> device.top() instanceof AttendeeActivity && names().size() == 2));
        return bob;
    }

    private String title() {
        return device.text("tv_chatmenu");
    }

    private List<String> names() {
        ArrayList<String> out = new ArrayList<>();
        ListView list = (ListView) device.find("attendee_list");
        // Names come from the row views the ListView holds as children at the moment of the call.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(Device.idOf("tv_attendeename"))).getText().toString());
        }
        return out;
    }

    private ImageView icon(String name, String id) {
        ListView list = (ListView) device.find("attendee_list");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(Device.idOf("tv_attendeename"))).getText().toString())) {
                return (ImageView) row.findViewById(Device.idOf(id));
            }
        }
        // A missing row fails with the current names for context.
        throw new AssertionError("no row " + name + " in " + names());
    }

    private int status(String name, String id) {
        return ((AttendeeTag) icon(name, id).getTag()).status;
    }
}
