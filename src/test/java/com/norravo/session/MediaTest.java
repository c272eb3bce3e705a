package com.norravo.session;

import static org.junit.Assert.assertEquals;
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

/** Issue 4: the media classes over the ms2 stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MediaTest {

    /** A room of two: what one side's media sends (3001) reaches the other as the server relays it. */
    private static class Link implements ConfMediaCodec {
        final long self;
        MediaManager other;

        Link(long self) {
            this.self = self;
        }

        public long getTimestamp() {
            return self;
        }

        public int getWidth() {
            return 101;
        }

        public int encodeFrameWithCallback(char link, short index, short cmd, byte[] data, int len, boolean marker,
                PacketHeader header) {
            return other.sendData(cmd, java.util.Arrays.copyOf(data, len), len);
        }

        public int encodeFrame(char link, short index, short cmd, byte[] data, int len, boolean marker) {
            return 0;
        }

        public int decodeFrame(int cmd, byte[] data, int len) {
            return 0;
        }

        public int setParam(long id, byte type) {
            return 0;
        }
    }

    @Test
    public void aFrameEncodedOnOneSideIsDecodedAtItsSizeOnTheOther() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout box = new LinearLayout(screen);
        SurfaceView tile = new SurfaceView(screen);
        box.addView(tile, 160, 120);
        screen.setContentView(box);
        shadowOf(Looper.getMainLooper()).idle();
        Link toB = new Link(1), toA = new Link(2);
        MediaManager a = new MediaManager(), b = new MediaManager();
        toB.other = b;
        toA.other = a;
        a.setListener(toB);
        b.setListener(toA);
        try {
            long key = DeviceUtil.pack(1, (byte) 1, (byte) 0);
            a.login("A", (byte) 0, 1, screen, null, null);
            byte[] open = new byte[16];
            ProtoBuffer out = new ProtoBuffer(open, open.length, false);
            out.writeLong(2);
            out.writeLong(key);
            b.sendData(45204, open, out.getPosition());
            b.joinMeeting(key);
            b.loginWithRoom("A", 1, (byte) 0, 1, screen, tile, null);
            b.setLock(1, (byte) 0, true);
            b.setPermission(1, (byte) 0, true);

            VideoPipeline camera = a.getAudioEngine();
            camera.onSize(176, 144, 11);
            byte[] i420 = new byte[176 * 144 * 3 / 2];
            for (int i = 0; i < i420.length; i++) {
                i420[i] = (byte) i;
            }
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
        File playback = new File("target/ms2/playback.raw");
        playback.getParentFile().mkdirs();
        playback.delete();
        Map<Long, Integer> levels = new ConcurrentHashMap<>();
        AudioPipeline audio = new AudioPipeline();
        audio.start(new FrameReader() {
            public int readChunk(byte[] data, int len, AudioPacketInfo info, long key) {
                return 0;
            }

            public int computeOffset(long key, int level) {
                levels.put(key, level);
                return 0;
            }
        });
        try {
            int one = audio.addNode(false, DeviceUtil.pack(5, (byte) 0, (byte) 0));
            int two = audio.addNode(false, DeviceUtil.pack(6, (byte) 0, (byte) 0));
            audio.writeNodeData(pcm(10000), 16000, one, 0);
            audio.writeNodeData(pcm(30000), 16000, two, 0);
            long end = System.currentTimeMillis() + 3000;
            while (levels.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(Integer.valueOf(10000), levels.get(DeviceUtil.pack(5, (byte) 1, (byte) 0)));
            assertEquals(Integer.valueOf(30000), levels.get(DeviceUtil.pack(6, (byte) 1, (byte) 0)));
            end = System.currentTimeMillis() + 3000;
            while (peak(playback) < 32767 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("the two nodes summed, saturated", 32767, peak(playback));
        } finally {
            audio.release();
        }
    }

    /** The video size last drawn on the tile of a key, as "WxH". */
    private static String drawn(MediaManager media, long key) throws ReflectiveOperationException {
        Object render = ((Map) field(media.getAudioEngine(), "sessions")).get(key);
        return field(render, "lastVideoWidth") + "x" + field(render, "lastVideoHeight");
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The peak of the speaker's output (16-bit samples). */
    private static int peak(File file) throws java.io.IOException {
        byte[] out = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        int peak = 0;
        for (int i = 0; i + 1 < out.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((out[i] & 0xff) | out[i + 1] << 8)));
        }
        return peak;
    }

    /** Half a second of 16 kHz mono 16-bit PCM at a constant value. */
    private static byte[] pcm(int value) {
        byte[] b = new byte[16000];
        for (int i = 0; i < b.length; i += 2) {
            b[i] = (byte) value;
            b[i + 1] = (byte) (value >> 8);
        }
        return b;
    }
}
