/*
 * Drives the session media classes end to end without a network: two MediaManager instances are
 * wired back to back through Link, so video one side sends goes straight into the other's
 * dispatchMessage, and a lone AudioPipeline writes its mix to a file that the test reads back.
 * Each test starts its managers, feeds messages built with ProtoBuffer in the layouts the helpers
 * below write, and polls against a deadline, because results arrive later than the call that
 * causes them. Every test releases its managers or pipeline in finally, so their work stops even
 * when an assertion fails. Decoder and render state are read by reflection from the private fields
 * decoders, sessions, lastVideoWidth and lastVideoHeight.
 */
package com.norravo.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.b.meeting.FrameReader;
import com.base.config.PacketHeader;
import com.base.surface.DeviceUtil;
import com.base.surface.ProtoBuffer;
import com.norravo.session.audio.AudioPacketInfo;
import com.norravo.session.audio.AudioPipeline;
import com.norravo.session.video.VideoPipeline;
import com.ralsaren.callback.ConfMediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The media classes over the ms2 stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MediaTest {

    /** A room of two: what one side's media sends (3001) reaches the other as the server relays it. */
    private static class Link implements ConfMediaCodec {
        /**
         * The id getSelfId reports; the two-sided test uses 1 and 2, so each side sees the other
         * as a different member.
         */
        final long self;
        /**
         * Set after construction because the two links point at each other's manager; it must be
         * set before the first video send, or sendVideoOnChannel throws NullPointerException.
         */
        MediaManager other;
        /** The own-video states (47001) the media reported, in order. */
        final java.util.List<Integer> ownVideo = new java.util.ArrayList<>();

        Link(long self) {
            this.self = self;
        }

        public long getSelfId() {
            return self;
        }

        public int getRoomId() {
            return 101;
        }

        public int sendVideoOnChannel(char link, short index, short cmd, byte[] data, int len, boolean marker,
                PacketHeader header) {
            // Only the first len bytes are copied, so the receiver never sees the unused tail of
            // the sender's buffer; the peer's dispatchMessage then runs on the sender's thread
            // under the same cmd, and its result becomes the send's result.
            return other.dispatchMessage(cmd, java.util.Arrays.copyOf(data, len), len);
        }

        public int sendOnChannel(char link, short index, short cmd, byte[] data, int len, boolean marker) {
            // Non-video sends are accepted and dropped; none of these tests needs them delivered.
            return 0;
        }

        public int postEvent(int cmd, byte[] data, int len) {
            // Only 47001 is read: two leading bytes are skipped and the int after them is recorded
            // in ownVideo, so the list holds every own-video report in arrival order.
            if (cmd == 47001) {
                ProtoBuffer in = new ProtoBuffer(data, len, true);
                in.readByte();
                in.readByte();
                ownVideo.add(in.readInt());
            }
            return 0;
        }

        public int startWatching(long id, byte type) {
            // Watching requests succeed without effect.
            return 0;
        }
    }

    @Test
    public void aFrameEncodedOnOneSideIsDecodedAtItsSizeOnTheOther() throws Exception {
        // A real activity with a laid-out SurfaceView is needed because b draws a's video on tile;
        // idling the main looper lets the 160x120 layout run before any session opens.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout box = new LinearLayout(screen);
        SurfaceView tile = new SurfaceView(screen);
        box.addView(tile, 160, 120);
        screen.setContentView(box);
        shadowOf(Looper.getMainLooper()).idle();
        // toB carries a's sends into b and reports id 1; toA carries b's sends into a and reports
        // id 2.
        Link toB = new Link(1), toA = new Link(2);
        MediaManager a = new MediaManager(), b = new MediaManager();
        toB.other = b;
        toA.other = a;
        a.start(toB);
        b.start(toA);
        try {
            // The key under which b will know a's video, built from member 1 in the same pack form
            // the other tests use for video.
            long key = DeviceUtil.pack(1, (byte) 1, (byte) 0);
            a.startVideoSession("A", (byte) 0, 1, screen, null, null);
            // A 45204 message written by hand in the ids() layout (member 2, then key), passed
            // with its written length of 16, so b registers the session before a decoder is
            // created for it.
            byte[] open = new byte[16];
            ProtoBuffer out = new ProtoBuffer(open, open.length, false);
            out.writeLong(2);
            out.writeLong(key);
            b.dispatchMessage(45204, open, out.getPosition());
            b.createDecoder(key);
            // b opens a's session on tile and marks it both visible and watched before any frame
            // is fed.
            b.openVideoSession("A", 1, (byte) 0, 1, screen, tile, null);
            b.setVideoVisible(1, (byte) 0, true);
            b.setVideoWatched(1, (byte) 0, true);

            VideoPipeline camera = a.getVideoPipeline();
            // The size is announced before any data, so the pipeline is set up for the 176x144
            // frames the loop then feeds.
            camera.onSize(176, 144, 11);
            // A full I420 frame: 176 * 144 = 25344 luma bytes plus two chroma planes of 6336 each,
            // 38016 bytes; the ramp of i mod 256 gives varied content.
            byte[] i420 = new byte[176 * 144 * 3 / 2];
            for (int i = 0; i < i420.length; i++) {
                i420[i] = (byte) i;
            }
            // Encoding, relaying and decoding finish later than onData returns, so a frame is fed
            // every 50 ms and b's drawn size reread until it reads 176x144 or 5 s pass.
            long end = System.currentTimeMillis() + 5000;
            String size = null;
            while (!"176x144".equals(size) && System.currentTimeMillis() < end) {
                camera.onData(i420, i420.length, 176, 144);
                Thread.sleep(50);
                size = drawn(b, key);
            }
            assertEquals("176x144", size);
        } finally {
            a.release();
            b.release();
        }
    }

    @Test
    public void pcmOfTwoNodesIsMixedAndTheirLevelsReported() throws Exception {
        // The speaker output is read from this file; deleting it first keeps a peak from an
        // earlier run from passing the check.
        File playback = new File("target/ms2/playback.raw");
        playback.getParentFile().mkdirs();
        playback.delete();
        // A concurrent map because setLevel may be called off the test thread while the test polls
        // its size.
        Map<Long, Integer> levels = new ConcurrentHashMap<>();
        AudioPipeline audio = new AudioPipeline();
        audio.start(new FrameReader() {
            // Encoded audio is dropped; only levels and playback matter here.
            public int sendAudio(byte[] data, int len, AudioPacketInfo info, long key) {
                return 0;
            }

            public int setLevel(long key, int level) {
                levels.put(key, level);
                return 0;
            }
        });
        try {
            // Two nodes for members 5 and 6, added with pack(member, 0, 0).
            int one = audio.addNode(false, DeviceUtil.pack(5, (byte) 0, (byte) 0));
            int two = audio.addNode(false, DeviceUtil.pack(6, (byte) 0, (byte) 0));
            // 16000 bytes at 16000 Hz are 8000 samples, half a second, at the constants 10000 and
            // 30000.
            audio.writeNodeData(pcm(10000), 16000, one, 0);
            audio.writeNodeData(pcm(30000), 16000, two, 0);
            long end = System.currentTimeMillis() + 3000;
            while (levels.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The levels come back under pack(member, 1, 0), not the key the node was added with,
            // and equal each node's constant sample value.
            assertEquals(Integer.valueOf(10000), levels.get(DeviceUtil.pack(5, (byte) 1, (byte) 0)));
            assertEquals(Integer.valueOf(30000), levels.get(DeviceUtil.pack(6, (byte) 1, (byte) 0)));
            end = System.currentTimeMillis() + 3000;
            // 10000 + 30000 = 40000 exceeds the 16-bit maximum, so only a sum clamped at 32767
            // gives that peak; the loop waits up to 3 s for it to reach the file.
            while (peak(playback) < 32767 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("the two nodes summed, saturated", 32767, peak(playback));
        } finally {
            audio.release();
        }
    }

    /** A session sync keeps the video sessions it lists: the own one stays on, a member's frames stay in order. */
    @Test
    public void aSessionSyncKeepsTheVideoSessionsItLists() throws Exception {
        // One manager whose link reports id 2: own (member 2) is this side's video, bob (member 1)
        // another member's.
        Link link = new Link(2);
        MediaManager media = new MediaManager();
        media.start(link);
        try {
            long own = DeviceUtil.pack(2, (byte) 1, (byte) 0);
            long bob = DeviceUtil.pack(1, (byte) 1, (byte) 0);
            // Both sessions are registered with 16-byte 45204 messages (member 2, then the key);
            // only bob's gets a decoder.
            media.dispatchMessage(45204, ids(2, own), 16);
            media.dispatchMessage(45204, ids(2, bob), 16);
            media.createDecoder(bob);
            // Kept to check by identity after the sync that the own session object was kept rather
            // than rebuilt.
            Object ownChannel = media.sessions.get(own);
            // Key frame 5 is queued before the sync; frame() is called twice, for the data and for
            // its length, and builds the same bytes both times.
            MediaManager.dispatch(media, frame(bob, true, 5), frame(bob, true, 5).length);

            // A 3004 sync: an int 0, three varints 0, then the count 2 and the two keys it lists;
            // its length is wherever the writer stopped.
            byte[] sync = new byte[64];
            ProtoBuffer out = new ProtoBuffer(sync, sync.length, false);
            out.writeInt(0);
            out.writeVarint(0);
            out.writeVarint(0);
            out.writeVarint(0);
            out.writeVarint(2);
            out.writeLong(own);
            out.writeLong(bob);
            media.dispatchMessage(3004, sync, out.getPosition());

            // A non-key frame with counter 6 after the sync must still be taken as following key
            // frame 5.
            MediaManager.dispatch(media, frame(bob, false, 6), frame(bob, false, 6).length);
            // Exactly one 47001 report, of state 1, over the whole test: the sync must not report
            // the own video again.
            assertEquals("own video stays on", java.util.Arrays.asList(1), link.ownVideo);
            assertSame(ownChannel, media.sessions.get(own));
            assertEquals("both of bob's frames reach the decoder", 2, decoded(media, bob));
        } finally {
            media.release();
        }
    }

    /** The 16-bit frame counter wraps from 65535 to 0 without losing the frames after it. */
    @Test
    public void framesFollowTheFrameCounterAcrossItsWrap() throws Exception {
        // The counter goes 65535, 0, 1; all three must reach the decoder, so 0 must be taken as
        // following 65535.
        MediaManager media = new MediaManager();
        media.start(new Link(2));
        try {
            long bob = DeviceUtil.pack(1, (byte) 1, (byte) 0);
            media.dispatchMessage(45204, ids(2, bob), 16);
            media.createDecoder(bob);
            for (byte[] f : new byte[][] {frame(bob, true, 65535), frame(bob, false, 0), frame(bob, false, 1)}) {
                MediaManager.dispatch(media, f, f.length);
            }
            assertEquals(3, decoded(media, bob));
        } finally {
            media.release();
        }
    }

    /** Stopping the video pipeline closes its decoders, which then take no more frames. */
    @Test
    public void stoppingTheVideoPipelineClosesItsDecoders() throws Exception {
        VideoPipeline video = new VideoPipeline();
        long bob = DeviceUtil.pack(1, (byte) 1, (byte) 0);
        // The decoder is taken from the private decoders map and fed directly: before stop it
        // takes all 4 bytes and returns 4, after stop the same call returns 0.
        video.createDecoder(bob);
        com.norvira.H264Decoder decoder = (com.norvira.H264Decoder) ((Map) field(video, "decoders")).get(bob);
        assertEquals(4, decoder.putData(new byte[4], 4, 0, bob, new PacketHeader()));
        video.stop();
        assertEquals(0, decoder.putData(new byte[4], 4, 0, bob, new PacketHeader()));
    }

    /** A 45204-style message: the member's id, then the session's key. */
    private static byte[] ids(long member, long key) {
        // Two longs fill exactly the 16 bytes.
        byte[] b = new byte[16];
        ProtoBuffer out = new ProtoBuffer(b, b.length, false);
        out.writeLong(member);
        out.writeLong(key);
        return b;
    }

    /** A video packet as the server relays it: key frames carry the size (176x144), all carry 16 payload bytes. */
    private static byte[] frame(long key, boolean keyFrame, int counter) {
        // In order: int 101 (the room getRoomId reports), the key, a byte 3, the key-frame flag,
        // the counter's low 16 bits (65535 is written as the short -1), an int 0, width and height
        // for key frames only, then 16 zero bytes; the array is cut to the written length.
        byte[] b = new byte[64];
        ProtoBuffer out = new ProtoBuffer(b, b.length, false);
        out.writeInt(101);
        out.writeLong(key);
        out.writeByte((byte) 3);
        out.writeBoolean(keyFrame);
        out.writeShort((short) counter);
        out.writeInt(0);
        if (keyFrame) {
            out.writeShort((short) 176);
            out.writeShort((short) 144);
        }
        out.writeBytes(new byte[16], 16);
        return java.util.Arrays.copyOf(b, out.getPosition());
    }

    /** How many frames the decoder of a key had queued. */
    private static int decoded(MediaManager media, long key) throws ReflectiveOperationException {
        // Each decode() that returns 1 counts one queued frame; the loop drains the queue, so a
        // second count for the same key reads 0.
        com.norvira.H264Decoder decoder = (com.norvira.H264Decoder) ((Map) field(media.getVideoPipeline(), "decoders")).get(key);
        int n = 0;
        while (decoder.decode() == 1) {
            n++;
        }
        return n;
    }

    /** The video size last drawn on the tile of a key, as "WxH". */
    private static String drawn(MediaManager media, long key) throws ReflectiveOperationException {
        // The render is looked up in the pipeline's private sessions map; if none exists for key,
        // field() throws NullPointerException.
        Object render = ((Map) field(media.getVideoPipeline(), "sessions")).get(key);
        return field(render, "lastVideoWidth") + "x" + field(render, "lastVideoHeight");
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own class, not its superclasses, so each
        // field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The peak of the speaker's output (16-bit samples). */
    private static int peak(File file) throws java.io.IOException {
        // A missing file reads as empty and gives peak 0, so the polling loop keeps waiting rather
        // than failing.
        byte[] out = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        int peak = 0;
        for (int i = 0; i + 1 < out.length; i += 2) {
            // Samples are little-endian: the low byte is masked to 0..255 and the high byte
            // shifted by 8; bytes FF 7F give 0x7FFF = 32767, and the short cast makes values with
            // the top bit set negative before abs.
            peak = Math.max(peak, Math.abs((short) ((out[i] & 0xff) | out[i + 1] << 8)));
        }
        return peak;
    }

    /** Half a second of 16 kHz mono 16-bit PCM at a constant value. */
    private static byte[] pcm(int value) {
        // 16000 bytes are 8000 two-byte samples; each is stored low byte first, so 10000 = 0x2710
        // becomes 0x10, 0x27.
        byte[] b = new byte[16000];
        for (int i = 0; i < b.length; i += 2) {
            b[i] = (byte) value;
            b[i + 1] = (byte) (value >> 8);
        }
        return b;
    }
}
