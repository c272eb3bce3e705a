/*
 * Checks that ScreenShareManager runs exactly one FrameDispatchTask per active share: 5001
 * messages carrying a session key start or replace a share, and key 0 ends it. Workers are counted
 * from the stacks of live threads, compared with the count taken before the test, since other
 * threads may already be running. Connection answers every call with 0 and reports id 2 and room
 * 101, so nothing is sent anywhere.
 */
package com.renvanix;

import static org.junit.Assert.assertEquals;

import com.base.config.PacketHeader;
import com.base.surface.DeviceUtil;
import com.base.surface.ProtoBuffer;
import com.ralsaren.callback.ConfMediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The share manager's sessions and its worker, over a connection stand-in (own id 2). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreenShareManagerTest {

    private static class Connection implements ConfMediaCodec {
        public long getSelfId() {
            return 2;
        }

        public int getRoomId() {
            return 101;
        }

        public int sendVideoOnChannel(char link, short index, short cmd, byte[] data, int len, boolean marker,
                PacketHeader header) {
            return 0;
        }

        public int sendOnChannel(char link, short index, short cmd, byte[] data, int len, boolean marker) {
            return 0;
        }

        public int postEvent(int cmd, byte[] data, int len) {
            return 0;
        }

        public int startWatching(long id, byte type) {
            return 0;
        }
    }

    @Test
    public void aNewShareReplacesTheOldOneWithOneWorker() throws Exception {
        int before = workers();
        ScreenShareManager share = new ScreenShareManager();
        share.setConnection(new Connection());
        try {
            // The 12-byte message carries the key packed from member 1; getShareId then reports
            // that 1.
            share.dispatchMessage(5001, shareStart(DeviceUtil.pack(1, (byte) 3, (byte) 0)), 12);
            assertEquals(1L, share.getShareId());
            assertEquals(before + 1, workers());
            // Another member starts sharing: the first share stops and the new one opens at once.
            share.dispatchMessage(5001, shareStart(DeviceUtil.pack(3, (byte) 3, (byte) 0)), 12);
            assertEquals(3L, share.getShareId());
            // Still before + 1: the old worker must be gone by the time workers() counts after its
            // pause.
            assertEquals("one worker for the new share", before + 1, workers());
        } finally {
            // Key 0 ends the share in finally so its worker does not outlive the test, which the
            // final count checks.
            share.dispatchMessage(5001, shareStart(0), 12);
        }
        assertEquals(before, workers());
    }

    @Test
    public void aShareStartAfterResetStartsNothing() throws Exception {
        int before = workers();
        ScreenShareManager share = new ScreenShareManager();
        share.setConnection(new Connection());
        // After reset a 5001 start is ignored: the share id stays 0 and no worker starts.
        share.reset();
        share.dispatchMessage(5001, shareStart(DeviceUtil.pack(1, (byte) 3, (byte) 0)), 12);
        assertEquals(0L, share.getShareId());
        assertEquals(before, workers());
    }

    /** The server's share message (5001): a skipped int, then the sharing session's key (0: no share). */
    private static byte[] shareStart(long key) {
        byte[] b = new byte[12];
        ProtoBuffer out = new ProtoBuffer(b, b.length, false);
        out.writeInt(0);
        out.writeLong(key);
        return b;
    }

    /** The share workers running, counted once the ones just started or stopped have settled. */
    private static int workers() throws InterruptedException {
        // The pause gives just-started or just-stopped workers time to settle; a thread counts
        // once if any frame of its stack belongs to FrameDispatchTask.
        Thread.sleep(200);
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(FrameDispatchTask.class.getName())) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
