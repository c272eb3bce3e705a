/*
 * Drives the meeting screen under Robolectric against a server obtained per test, with Bob as a
 * second participant built from the app's own SessionClient on a bare Activity of his own. Each
 * test creates the Device and calls bob() before enter(), so Bob is already in room 101 and
 * speaking when Alice arrives. It then acts on Alice's views and polls with device.until. The
 * helpers read private state by reflection: the video controller's browseInfos for which tile
 * shows whom, and each client's media sessions for the last drawn frame size and the last received
 * frame counter. stop() tears down Bob's clients, the server and the capture file after every
 * test.
 */
package com.zalsabex.wanghuimeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.base.surface.DeviceUtil;
import com.norravo.session.MediaManager;
import com.ralsaren.hall.SessionClient;

import confserver.ConferenceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** The meeting screen's video, layouts, bars, microphone, own video and camera, with Bob as a second client. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MeetingTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own server, and
     * stop() ends it.
     */
    private final ConferenceServer server = Device.server();
    /**
     * Raw 16-bit samples, written by the joining test before Bob starts and deleted before Alice
     * enters; playback is what peak() reads back.
     */
    private final File capture = new File("target/ms2/capture.raw");
    private final File playback = new File("target/ms2/playback.raw");
    private Device device;
    private MenuActivity menu;
    /**
     * Bob's own Activity and its row of tiles; watch() adds a tile to this row, so bob() must run
     * before it.
     */
    private Activity bobScreen;
    private LinearLayout bobTiles;

    @After
    public void stop() {
        // Runs after each test whether it passed or not: Bob's clients, then the server, then the
        // capture file, so a failed joining test leaves no tone file for the next test.
        Peer.stopAll();
        server.stop();
        capture.delete();
    }

    @Test
    public void joiningShowsOwnVideoAndBobsTileAndPlaysBobsVoice() throws Exception {
        capture.getParentFile().mkdirs();
        // One second of mono 16-bit audio at 16000 samples per second: 16000 samples of 2 bytes
        // each.
        byte[] tone = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            // At 440 Hz the phase is 2π·11i/400; since 11 and 400 share no factor, some i lands
            // exactly on a quarter turn, so the loudest sample is exactly 8000, the value the
            // playback check waits for.
            short v = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            // Little-endian: 8000 = 0x1F40 is stored as 0x40 then 0x1F, the order peak() reads
            // back.
            tone[2 * i] = (byte) v;
            tone[2 * i + 1] = (byte) (v >> 8);
        }
        Files.write(capture.toPath(), tone);
        // Cleared so peak() sees only this run's output; until something writes it, a missing file
        // reads as peak 0.
        playback.delete();
        device = new Device();
        SessionClient bob = bob();
        // Removed after bob() has started Bob's capture and before Alice enters, so the tone file
        // exists only while Bob's client starts.
        capture.delete();
        enter();

        // Alice lands on pager page 2; the wheel test expects page 3 for the nine-split layout.
        assertEquals(2, menu.videoPager.getCurrentItem());
        VideoSlot own = slot(0);
        assertEquals(menu.selfId, own.id);
        assertEquals(Device.idOf("sfv_one"), own.videoView.getId());
        // drawn() gives null until a render session exists, and "240x320".equals(null) is false,
        // so until keeps polling rather than failing at once.
        assertTrue("own camera on own tile", device.until(5000, () -> "240x320".equals(drawn(menu.app.getConferenceClient(), menu.selfId))));
        assertEquals(bob.getSelfId(), slot(1).id);
        assertEquals(Device.idOf("sfv_two"), slot(1).videoView.getId());

        // The tone's own peak, 8000, must come back unchanged in playback within 5 s.
        assertTrue("Bob's voice in the mix", device.until(5000, () -> peak(playback) == 8000));

        // bob() had Bob watch only his own stream, so Alice's camera is checked on his side only
        // after watch() subscribes him to it.
        watch(bob, menu.selfId);
        assertTrue("own camera at Bob's", device.until(5000, () -> "240x320".equals(drawn(bob, menu.selfId))));
    }

    @Test
    public void theWheelChangesTheLayout() throws Exception {
        device = new Device();
        SessionClient bob = bob();
        enter();
        View wheel = device.find("wheelview");
        int[] at = new int[2];
        wheel.getLocationInWindow(at);
        float x = at[0] + wheel.getWidth() / 2f, y = at[1] + wheel.getHeight() / 2f;
        // Drags from the wheel's centre to the left by a third of its width plus 10 px: for a 300
        // px wide wheel, from x to x - 110, in window coordinates.
        device.drag(x, y, x - wheel.getWidth() / 3f - 10, y);

        // After the page turns, both videos must be rebound to the nine-split views, with Bob's
        // still in the second slot.
        assertTrue("nine-split page", device.until(3000, () -> menu.videoPager.getCurrentItem() == 3));
        assertTrue("videos rebound", device.until(3000,
                () -> slot(0).videoView.getId() == Device.idOf("sfv_ninescreenview01")
                        && slot(1).id == bob.getSelfId() && slot(1).videoView.getId() == Device.idOf("sfv_ninescreenview02")));
    }

    @Test
    public void theHandleShowsAndHidesTheWheelWhichAlsoHidesWhenIdle() throws Exception {
        device = new Device();
        bob();
        enter();
        // The wheel's container sits at x 0 while shown; a positive x means it has slid out.
        View wheel = device.find("rl_containhwv");
        assertEquals(0f, wheel.getX(), 0);
        device.click("fl_showWheel");
        assertTrue("hidden", device.until(3000, () -> wheel.getX() > 0 && device.find("rl_left").isShown()));
        // Taken before the second click, so the final check proves the idle hide came more than
        // 3.5 s after the wheel came back, not at once.
        long shown = System.currentTimeMillis();
        device.click("fl_showWheel");
        assertTrue("shown", device.until(3000, () -> wheel.getX() == 0 && device.find("rl_right").isShown()));
        assertTrue("hidden when idle", device.until(8000, () -> wheel.getX() > 0));
        assertTrue(System.currentTimeMillis() - shown > 3500);
    }

    @Test
    public void aTapTogglesTheTitleAndMenuBars() throws Exception {
        device = new Device();
        bob();
        enter();
        View title = device.find("rl_menu_title"), bar = device.find("rg_menu");
        // Baselines before any tap: hidden, the title sits one title height higher and the menu
        // bar one bar height lower.
        float titleY = title.getY(), barY = bar.getY();
        View pager = device.find("videoviewpager");
        // The same point is used for every gesture, so only the kind of gesture differs between
        // the checks.
        float x = pager.getWidth() / 3f, y = pager.getHeight() / 2f;
        device.tap(x, y);
        assertTrue("bars hidden", device.until(3000,
                () -> title.getY() == titleY - title.getHeight() && bar.getY() == barY + bar.getHeight()));
        device.tap(x, y);
        assertTrue("bars back", device.until(3000, () -> title.getY() == titleY && bar.getY() == barY));

        // The bars are back at the baselines here, so any response to the double tap or the drag
        // would show as a changed title Y after the 800 ms idle.
        device.doubleTap(x, y);
        device.idle(800);
        assertEquals("a double tap is no tap", titleY, title.getY(), 0);
        device.drag(x, y, x + 40, y);
        device.idle(800);
        assertEquals("a drag is no tap", titleY, title.getY(), 0);
    }

    @Test
    public void theMicButtonMutesAndUnmutesWhenTheServerEchoes() throws Exception {
        device = new Device();
        SessionClient bob = bob();
        enter();
        // The label starts as 关闭音频 and flips to 打开音频 only once the server has answered, while
        // getVoiceStatus(3) must change at once on the click.
        assertEquals("关闭音频", device.text("tv_micstate"));
        device.click("rl_micphone");
        assertEquals(0, menu.app.getConferenceClient().getVoiceStatus(3));
        assertTrue(device.until(3000, () -> "打开音频".equals(device.text("tv_micstate"))));
        // Bob's copy of Alice's member record must lose flag 128 and later regain it, so the
        // change reached the other client through the server.
        assertTrue("Bob sees it", device.until(3000, () -> !bob.getMemberInfo(menu.selfId).hasFlag(128)));
        device.click("rl_micphone");
        assertEquals(1, menu.app.getConferenceClient().getVoiceStatus(3));
        assertTrue(device.until(3000, () -> "关闭音频".equals(device.text("tv_micstate"))));
        assertTrue("Bob sees it", device.until(3000, () -> bob.getMemberInfo(menu.selfId).hasFlag(128)));
    }

    @Test
    public void theVideoButtonStopsAndRestartsOwnVideo() throws Exception {
        device = new Device();
        SessionClient bob = bob();
        enter();
        watch(bob, menu.selfId);
        assertTrue(device.until(5000, () -> "240x320".equals(drawn(bob, menu.selfId))));
        // Bob must be drawing Alice's video before it is turned off, so a frozen counter below
        // means her video stopped, not that it never started.
        assertEquals("关闭视频", device.text("tv_videostate"));

        device.click("rl_camera");
        assertTrue(device.until(3000, () -> "打开视频".equals(device.text("tv_videostate"))));
        assertTrue("Bob sees it", device.until(3000, () -> !bob.getMemberInfo(menu.selfId).hasFlag(0x800000)));
        // received() reads the counter of the last frame Bob got from Alice; it must hold still
        // for a second while her video is off and move again once it is back on.
        Object stopped = received(bob, menu.selfId);
        device.idle(1000);
        assertEquals("no frames while off", stopped, received(bob, menu.selfId));

        device.click("rl_camera");
        assertTrue(device.until(3000, () -> "关闭视频".equals(device.text("tv_videostate"))));
        assertTrue("frames again", device.until(3000, () -> !stopped.equals(received(bob, menu.selfId))));
    }

    @Test
    public void theSwitchTurnsToTheOtherCamera() throws Exception {
        device = new Device();
        SessionClient bob = bob();
        enter();
        watch(bob, menu.selfId);
        assertTrue(device.until(5000, () -> "240x320".equals(drawn(bob, menu.selfId))));
        // ShadowCamera records the id of the camera opened last: 1 after joining, 0 after the
        // first switch and 1 again after the second.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        device.click("cb_switchcarema");
        assertTrue("back camera", device.until(3000, () -> ShadowCamera.getLastOpenedCameraId() == 0));
        // Frames must keep reaching Bob after the switch, shown by the counter moving away from
        // its value here.
        Object before = received(bob, menu.selfId);
        assertTrue("frames go on", device.until(3000, () -> !before.equals(received(bob, menu.selfId))));

        device.click("cb_switchcarema");
        assertTrue("front camera", device.until(3000, () -> ShadowCamera.getLastOpenedCameraId() == 1));
    }

    /** Sets the server, logs in, then the room: Alice in room 101. */
    private void enter() {
        device.setServer();
        device.login("alice", "123456");
        menu = device.enter("Open Room");
        // The tests index slot(0) and slot(1) straight after entering, so this waits until
        // browseInfos holds both Alice's and Bob's slots.
        assertTrue("tiles bound", device.until(10000, () -> slot(0) != null && slot(1) != null));
    }

    private VideoSlot slot(int i) {
        try {
            // browseInfos is a private field of the video controller; reflective failures are
            // rethrown unchecked, so slot() can be called from the polling lambdas.
            return (VideoSlot) ((List) field(menu.videoController, "browseInfos")).get(i);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bob in room 101, speaking, his camera on a preview surface of a screen of his own: the app's own
     * SessionClient driven as the meeting screen drives it.
     */
    private SessionClient bob() {
        // Peer's constructor blocks until Bob is logged in and in room 101, and registers him for
        // Peer.stopAll().
        SessionClient client = new Peer(device, "bob", "654321", 101).client;
        bobScreen = Robolectric.buildActivity(Activity.class).setup().get();
        bobTiles = new LinearLayout(bobScreen);
        SurfaceView own = new SurfaceView(bobScreen), preview = new SurfaceView(bobScreen);
        // Bob's own tile at 160x120 and a 1x1 preview surface, both laid out in his Activity
        // before the client is given them.
        bobTiles.addView(own, 160, 120);
        bobTiles.addView(preview, 1, 1);
        bobScreen.setContentView(bobTiles);
        client.addOwnVideo("Bob", (byte) 0, bobScreen, own, null);
        // Bob watches his own stream, captures onto the preview and makes himself speaker on his
        // own request; settle() lets these requests complete before Bob is returned.
        client.setVideoWatched(client.getSelfId(), (byte) 0, true);
        client.startCapture(bobScreen, preview, 1, 11, true);
        client.makeSpeaker(client.getSelfId(), client.getSelfId());
        device.settle();
        return client;
    }

    /** Bob watches a member as BrowseVideoManager.toggleBrowse does, on a tile of his screen. */
    private void watch(SessionClient bob, long id) {
        // Every call adds a fresh 160x120 tile to Bob's row, so Bob can watch several members.
        SurfaceView tile = new SurfaceView(bobScreen);
        bobTiles.addView(tile, 160, 120);
        bob.addRemoteVideo("Alice", id, (byte) 0, bobScreen, tile, null);
        bob.setVideoShown(id, (byte) 0, true);
        bob.setVideoWatched(id, (byte) 0, true);
        bob.watchVideo(id, (byte) 0);
        device.settle();
    }

    private static MediaManager media(Object client) throws ReflectiveOperationException {
        // Walks the client's connector, then its room, then mediaControl.
        return (MediaManager) field(field(field(client, "connector"), "room"), "mediaControl");
    }

    /** The video size last drawn on the client's tile of a member, as "WxH" (0x0: none yet). */
    private static String drawn(Object client, long id) {
        try {
            Map sessions = (Map) field(media(client).getVideoPipeline(), "sessions");
            // Keyed by DeviceUtil.pack(member, 1, 0), the same key received() uses for the
            // member's video session.
            Object render = sessions.get(DeviceUtil.pack(id, (byte) 1, (byte) 0));
            return render == null ? null : field(render, "lastVideoWidth") + "x" + field(render, "lastVideoHeight");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The frame counter of the last video frame the client received from a member. */
    private static Object received(Object client, long id) {
        try {
            Object channel = ((Map) field(media(client), "sessions")).get(DeviceUtil.pack(id, (byte) 1, (byte) 0));
            return channel == null ? null : field(channel, "rseq");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The peak of the speaker's output (16-bit samples). */
    private static int peak(File file) {
        try {
            byte[] out = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            int peak = 0;
            // Reads little-endian 16-bit pairs and skips an odd trailing byte; the bytes 0xC0,
            // 0xE0 give -8000, whose absolute value counts the same as +8000.
            for (int i = 0; i + 1 < out.length; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((out[i] & 0xff) | out[i + 1] << 8)));
            }
            return peak;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Searches the runtime class and then each superclass, so a private field declared in a
        // parent is found; NoSuchFieldException comes only when no class in the chain declares the
        // name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
