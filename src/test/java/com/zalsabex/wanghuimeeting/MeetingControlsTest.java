/*
 * Runs meeting-room controls end to end: before each test alice logs in, and each test enters a
 * room through Device and checks the screen, the Android audio state and the server's list output.
 * Where another member is needed, bobJoins adds a Peer, and the server's text commands (speak,
 * share, unshare, rename) push events that the app must show; the results are polled with
 * device.until. Two helpers fill gaps in Robolectric: ShareSurface gives the screen-share view a
 * real canvas and records the text drawn on it, and broadcast() delivers system intents with the
 * registering activity as context. Teardown stops the peers, then the app's own ConfSession, then
 * the server.
 */
package com.zalsabex.wanghuimeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;

import com.base.customview.WHScreenShareView;
import com.example.wanghuimeeting.R;
import com.ralsaren.callback.ConfSession;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;

import confserver.ConferenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In a meeting of the stand-in, as alice: speaking, speaker or earpiece, watching a
 * tile, following a shared desktop, renames and About. Bob, where a test needs another member, is
 * the app's own SessionClient driven by the test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = MeetingControlsTest.ShareSurface.class)
public class MeetingControlsTest {

    /**
     * Both fields are set in logIn, so every test starts with alice already on the room list.
     */
    private ConferenceServer server;
    private Device device;

    @Before
    public void logIn() {
        server = Device.server();
        device = new Device();
        device.setServer();
        device.login("alice", "123456");
    }

    @After
    public void stop() {
        // Peers go first and the server last, so the clients stop while the server is still up.
        Peer.stopAll();
        ConfSession own = ((MeetingRoomApplication) RuntimeEnvironment.getApplication()).getConferenceClient();
        // The application may have no session, for example when a login never completed, hence the
        // null check.
        if (own != null) {
            own.stop();
        }
        server.stop();
    }

    // ---------------------------------------------------------------- speaking

    @Test
    public void speakRequestIsGrantedAndCancelled() {
        // In Open Room the request is granted at once: the label flips, the icon changes and the
        // server lists alice as speaking; a second click cancels all three.
        device.enter("Open Room");
        assertEquals("我要发言", device.text("tv_micapply"));
        device.click("rl_shangmai");
        assertTrue(device.until(5000, () -> "取消发言".equals(device.text("tv_micapply"))));
        assertEquals(R.drawable.status_speaker, backgroundOf("rb_shangmai"));
        assertTrue(server.command("list").contains("member alice speaking"));
        device.click("rl_shangmai");
        assertTrue(device.until(5000, () -> "我要发言".equals(device.text("tv_micapply"))));
        assertEquals(R.drawable.status_notspeaker, backgroundOf("rb_shangmai"));
        // This check matches "alice speaking" in any form, so a stale speaking entry of any kind
        // fails it.
        assertFalse(server.command("list").contains("alice speaking"));
    }

    @Test
    public void speakRequestWaitsInAManagedRoomUntilGranted() {
        // In Password Room the request waits: the button shows the waiting drawable with a running
        // animation until the server grants it.
        device.enter("Password Room");
        device.click("rl_shangmai");
        assertTrue(device.until(5000, () -> backgroundOf("rb_shangmai") == R.drawable.waitingfordeal));
        assertNotNull("the waiting icon blinks", device.find("rb_shangmai").getAnimation());
        assertEquals("我要发言", device.text("tv_micapply"));
        assertTrue(server.command("list").contains("member alice asks to speak"));
        // The server grants the request through its speak command; 102 is the room id that
        // bobJoins also uses for Password Room.
        assertEquals("ok", server.command("speak 102 alice"));
        assertTrue(device.until(5000, () -> "取消发言".equals(device.text("tv_micapply"))));
        assertEquals(R.drawable.status_speaker, backgroundOf("rb_shangmai"));
    }

    // ---------------------------------------------------------------- speaker or earpiece

    @Test
    public void speakerCheckboxSwitchesSpeakerAndEarpiece() {
        device.enter("Open Room");
        // The checkbox drives both the speakerphone and the audio mode, so both are checked after
        // each toggle.
        AudioManager audio = audio();
        assertTrue(((CheckBox) device.find("cb_voiceout")).isChecked());
        assertTrue(audio.isSpeakerphoneOn());
        device.check("cb_voiceout");
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        device.check("cb_voiceout");
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    @Test
    public void headsetPlugSwitchesToTheEarpieceAndBack() {
        device.enter("Open Room");
        CheckBox speaker = (CheckBox) device.find("cb_voiceout");
        // The "state" extra of ACTION_HEADSET_PLUG is 1 for plugged and 0 for unplugged.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("耳机已连接", device.toast());
        assertFalse(speaker.isChecked());
        assertFalse(audio().isSpeakerphoneOn());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals("喇叭外放", device.toast());
        assertTrue(speaker.isChecked());
        assertTrue(audio().isSpeakerphoneOn());
    }

    @Test
    public void phoneCallsMuteAndTakeTheEarpiece() {
        MenuActivity menu = device.enter("Open Room");
        CheckBox speaker = (CheckBox) device.find("cb_voiceout");
        TelephonyManager phone = (TelephonyManager) menu.getSystemService(Context.TELEPHONY_SERVICE);
        // The test waits until the mic is open before the call, so the mute that follows is a real
        // change.
        assertTrue(device.until(5000, () -> "关闭音频".equals(device.text("tv_micstate"))));
        // The intent carries no state extra, so the call state is set on the TelephonyManager
        // shadow before each broadcast.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertFalse(speaker.isChecked());
        assertFalse(audio().isSpeakerphoneOn());
        assertTrue("mic muted", device.until(5000, () -> "打开音频".equals(device.text("tv_micstate"))));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(speaker.isChecked());
        assertTrue(audio().isSpeakerphoneOn());
        assertTrue("mic back", device.until(5000, () -> "关闭音频".equals(device.text("tv_micstate"))));
        // An outgoing call mutes the mic and takes the earpiece with no phone-state change.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        assertFalse("an outgoing call too", speaker.isChecked());
        assertTrue(device.until(5000, () -> "打开音频".equals(device.text("tv_micstate"))));
        // The call state is still IDLE from the earlier step, so this broadcast ends the outgoing
        // call and brings the speaker back.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(speaker.isChecked());
    }

    // ---------------------------------------------------------------- watching a tile

    @Test
    public void longPressOnATileTogglesWatching() {
        MenuActivity menu = device.enter("Open Room");
        long bobId = bobJoins(101);
        // The wait covers both the tile existing and its layout (width > 0); a long press on a
        // zero-size view would miss it.
        assertTrue("bob gets a tile", device.until(10000, () -> slot(menu, bobId) != null
                && slot(menu, bobId).videoView != null && slot(menu, bobId).videoView.getWidth() > 0));
        // A new tile starts unwatched.
        assertFalse(slot(menu, bobId).visible);
        longPress(slot(menu, bobId).videoView);
        assertTrue(device.until(5000, () -> slot(menu, bobId).visible));
        longPress(slot(menu, bobId).videoView);
        assertTrue(device.until(5000, () -> !slot(menu, bobId).visible));
    }

    @Test
    public void longPressOnTheOwnTileIsRefused() {
        MenuActivity menu = device.enter("Open Room");
        assertTrue(device.until(10000, () -> slot(menu, menu.selfId) != null
                && slot(menu, menu.selfId).videoView != null));
        longPress(slot(menu, menu.selfId).videoView);
        assertTrue(device.until(5000, () -> "您不能对自己视频进行操作".equals(device.toast())));
    }

    @Test
    public void longPressWithoutTheRightIsRefused() {
        MenuActivity menu = device.enter("Password Room");
        // Room 102 is Password Room, where alice has no right to watch, so the long press is
        // refused and visible stays false.
        long bobId = bobJoins(102);
        assertTrue(device.until(10000, () -> slot(menu, bobId) != null && slot(menu, bobId).videoView != null
                && slot(menu, bobId).videoView.getWidth() > 0));
        longPress(slot(menu, bobId).videoView);
        assertTrue(device.until(5000, () -> "您没有权限观看该视频".equals(device.toast())));
        assertFalse(slot(menu, bobId).visible);
    }

    // ---------------------------------------------------------------- shared desktop

    @Test
    public void sharedDesktopShowsOnPageZeroAndFollowsGestures() throws Exception {
        MenuActivity menu = device.enter("Open Room");
        // Writes a 640x480 frame to a file for the server's share command to read.
        File frame = i420(640, 480);
        // Clears the log so that only this share's MSDrawScale and gesture lines are searched.
        ShadowLog.clear();
        assertEquals("ok", server.command("share 101 " + frame.getPath() + " 640 480"));
        // Page 0 holds the share view; after unshare the room goes back to page 2.
        assertTrue("page 0 after the share starts", device.until(10000, () -> menu.currentPage == 0));
        assertTrue("a share frame is drawn", device.until(10000, () -> !logs("MSDrawScale").isEmpty()));

        View view = device.find("sfv_sharedocuments");
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        device.doubleTap(x, y);
        // lastScale is 0 until a gesture line is logged, so any value above 0 means a zoom was
        // applied.
        assertTrue("double tap zooms", device.until(5000, () -> lastScale() > 0));
        int zoomed = lastScale();
        String before = lastGesture();
        device.drag(x, y, x + 60, y + 60);
        // A pan changes the logged offsets but must leave the scale as it was.
        assertTrue("drag pans", device.until(5000, () -> !lastGesture().equals(before)));
        assertEquals(zoomed, lastScale());
        device.pinch(x, y, 40, 120);
        assertTrue("pinch zooms", device.until(5000, () -> lastScale() > zoomed));
        device.doubleTap(x, y);
        // The final scale times 1.8 must come within 2 of the first zoom: a first double tap to
        // 180 means about 100 now, even though the pinch went past 180.
        assertTrue("double tap zooms back", device.until(5000, () -> Math.abs(lastScale() * 1.8f - zoomed) < 2));

        // Cleared so that the idle text must be drawn after the unshare, not found from earlier.
        ShareSurface.written.clear();
        assertEquals("ok", server.command("unshare 101"));
        assertTrue("the previous layout returns", device.until(10000, () -> menu.currentPage == 2));
        assertTrue(device.until(5000, () -> ShareSurface.written.contains("当前无桌面共享")));
    }

    // ---------------------------------------------------------------- renames

    @Test
    public void renamesReachTilesListAndTitle() {
        MenuActivity menu = device.enter("Open Room");
        long bobId = bobJoins(101);
        assertTrue(device.until(10000, () -> slot(menu, bobId) != null));
        assertEquals("ok", server.command("rename bob Robert"));
        // The first rename must reach bob's tile; the attendee list is opened afterwards, and the
        // second rename happens while it is open, so the list must update live.
        assertTrue("bob's tile", device.until(5000, () -> "Robert".equals(slot(menu, bobId).name)));
        device.click("rl_attendee");
        assertTrue("the list", device.until(5000, () -> device.texts().contains("Robert")));
        assertEquals("ok", server.command("rename alice Alicia"));
        assertTrue("the open list", device.until(5000, () -> device.texts().contains("Alicia")));
        device.back();
        assertTrue(device.until(5000, () -> device.top() == menu));
        // After Back the menu title shows alice's new name.
        assertEquals("own title", "Alicia", device.text("tv_menutitle"));
    }

    // ---------------------------------------------------------------- about

    @Test
    public void aboutShowsTheAppAndOpensTheSite() {
        device.enter("Open Room");
        device.click("rl_more");
        // rl_more opens the popup, and its first item leads to the About dialog checked below.
        device.click("rl_popitem1");
        assertEquals("示例视频会议", device.text("tv_appname"));
        assertEquals("[ 高效.快捷.省时 ]", device.text("tv_description"));
        assertEquals("1.0", device.text("tv_version"));
        device.find("btn_officialaccess").performClick();
        // The link opens as an ACTION_VIEW intent recorded by the shadow application, not as a
        // real browser.
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.conf-main.example", site.getDataString());
        device.click("btn_dialogconfirm");
        // Confirming dismisses the dialog that MenuActivity holds in aboutDialog.
        assertFalse(((MenuActivity) device.top()).aboutDialog.isShowing());
    }

    // ---------------------------------------------------------------- steps

    /** Bob logs in with his own SessionClient and enters the room; returns his id. */
    private long bobJoins(int roomId) {
        // Peer logs in as bob and enters roomId; the id is read from its client, and the server's
        // list is then polled until bob shows as a member.
        long id = new Peer(device, "bob", "654321", roomId).client.getSelfId();
        assertTrue("bob entered", device.until(10000, () -> server.command("list").contains("member bob")));
        return id;
    }

    private static VideoSlot slot(MenuActivity menu, long id) {
        // Looks up the tile by member id with (byte) 0 as the second key; it returns null until
        // the tile exists, and the callers' polls rely on that.
        return menu.videoController.getBrowseInfo(id, (byte) 0);
    }

    private int backgroundOf(String id) {
        // Returns the resource id that the background drawable was created from, so it can be
        // compared with R.drawable values.
        return shadowOf(device.find(id).getBackground()).getCreatedFromResId();
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Delivers a system broadcast as a phone does: each receiver registered for it gets the context that
     * registered it, here the activity, where Robolectric hands on the sender's.
     */
    private void broadcast(Intent intent) {
        Activity top = device.top();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.matchAction(intent.getAction())) {
                // A receiver registered by the top activity, found by comparing with its base
                // context, gets the activity itself, and others get their own context; only the
                // action is matched, not data or categories.
                w.broadcastReceiver.onReceive(w.context == top.getBaseContext() ? top : w.context, intent);
            }
        }
        // settle lets the receivers' reactions run before the test checks them.
        device.settle();
    }

    /** A long press at the middle of a view. */
    private void longPress(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle point is in window coordinates, which is what device.longPress takes.
        device.longPress(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A raw I420 frame of a gradient, as the stand-in's share command reads it, under target/. */
    private static File i420(int w, int h) throws Exception {
        // An I420 frame is w*h luma bytes plus two quarter-size chroma planes, w*h*3/2 in all;
        // 640x480 gives 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            // Luma rises from left to right by column: with w=640, column 320 gives 320*255/640 =
            // 127.
            frame[i] = (byte) ((i % w) * 255 / w);
        }
        // Every chroma byte is set to 128, the neutral value, so the frame is a grey gradient.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        // The path depends only on the size, so each run overwrites the same file.
        File file = new File("target/share-" + w + "x" + h + ".i420");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(frame);
        }
        return file;
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** The share view's last applied gesture, as ShareDisplay logs it: "miScaledx=..,miScaledy=..,scale=..". */
    private static String lastGesture() {
        String last = "";
        // The tag is used as spelled; only lines that start with miScaledx= count, and the last
        // one wins.
        for (String line : logs("SreenShareDisplay")) {
            if (line.startsWith("miScaledx=")) {
                last = line;
            }
        }
        return last;
    }

    private static int lastScale() {
        String g = lastGesture();
        // Parses the text after "scale=" as a float and returns it in hundredths, so scale=1.8
        // gives 180; it returns 0 when no gesture was logged.
        return g.isEmpty() ? 0 : Math.round(100 * Float.parseFloat(g.substring(g.indexOf("scale=") + 6)));
    }

    /**
     * The share view's surface as a phone's: lockCanvas gives a canvas of the view's size (Robolectric's gives
     * none), and the texts written on it are kept. Other surfaces stay as Robolectric has them.
     */
    @Implements(SurfaceView.class)
    public static class ShareSurface extends ShadowSurfaceView {
        /**
         * Static, so the test reaches it without the shadow instance; copy-on-write, so the test
         * can read it during polls while texts are being added.
         */
        static final List<String> written = new CopyOnWriteArrayList<>();

        private final FakeSurfaceHolder canvasHolder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Each lock makes a new bitmap of the view's current size, at least 1x1, since
                // createBitmap rejects a zero size before layout.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()),
                        Bitmap.Config.ARGB_8888);
                return new Canvas(bitmap) {
                    @Override
                    public void drawText(String text, float x, float y, Paint paint) {
                        // The text is recorded first and then drawn as usual.
                        written.add(text);
                        super.drawText(text, x, y, paint);
                    }
                };
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // getHolder and getFakeSurfaceHolder both return the same canvas holder for the share
            // view, so both paths lead to the recording canvas.
            return realView instanceof WHScreenShareView ? canvasHolder : super.getHolder();
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return realView instanceof WHScreenShareView ? canvasHolder : super.getFakeSurfaceHolder();
        }
    }
}
