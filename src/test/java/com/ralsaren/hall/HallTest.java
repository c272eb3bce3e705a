/*
 * Checks two hall paths: MessageEventLoop draining a SessionClient's pendingQueue into its
 * listeners, and ConfroomHandler wrapping a body for several members in sendToMembers and
 * unwrapping it in onMessage. The loop runs on its own thread and ends when the test clears
 * active. The room test captures what the handler sends through an overridden sendByHandle and
 * feeds the same bytes back as a 328 message.
 */
package com.ralsaren.hall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.base.config.message.RoomAttr;
import com.base.surface.ProtoBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The hall's message loop and a room's messages to chosen members. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HallTest {

    private static SendItem item(SessionClient client, int cmd, byte[] data) {
        // length is taken from the whole array.
        SendItem it = new SendItem(client);
        it.cmd = cmd;
        it.data = data;
        it.length = data.length;
        return it;
    }

    /** A message whose handler fails is dropped; the others of its batch are each handled once. */
    @Test
    public void eachQueuedMessageIsHandledOnceWhenOneHandlerFails() throws Exception {
        SessionClient client = new SessionClient();
        final List<Integer> got = new ArrayList<Integer>();
        // The listener appends under a lock because it runs on the loop thread while the test
        // reads the list afterwards.
        client.addListener((cmd, len, data) -> {
            synchronized (got) {
                got.add(cmd);
            }
            return 0;
        });
        client.pendingQueue.add(item(client, 65000, new byte[] {1, 2}));
        client.pendingQueue.add(item(client, 47002, new byte[] {0, 0, 0, 0}));	// a short ack fails to read
        client.pendingQueue.add(item(client, 45000, new byte[] {3}));
        Thread loop = new Thread(new MessageEventLoop(client));
        loop.start();
        // 500 ms lets the loop drain the three items; clearing active then ends it, and join waits
        // at most 2 s.
        Thread.sleep(500);
        client.active = false;
        loop.join(2000);
        synchronized (got) {
            // 47002 is missing, while 65000 and 45000 each appear once and in queue order.
            assertEquals(Arrays.asList(65000, 45000), got);
        }
    }

    /** A message to six members with a 200-byte body goes out whole and comes back whole. */
    @Test
    public void aLongMessageToSixMembersGoesOutAndArrivesWhole() {
        final byte[][] sent = new byte[1][];
        ClientNetMgr registry = new ClientNetMgr() {
            @Override
            public int sendByHandle(char type, short index, short cmd, byte[] data, int len, boolean force) {
                // The assertion sits inside the send, so any cmd other than 327 fails the test.
                assertEquals(327, cmd);
                sent[0] = Arrays.copyOf(data, len);
                return 0;
            }
        };
        final List<byte[]> got = new ArrayList<byte[]>();
        RoomAttr attr = new RoomAttr();
        attr.setRoomId(101);
        ConfroomHandler room = new ConfroomHandler(attr, registry, (cmd, len, data) -> {
            if (cmd == 65000)
                got.add(Arrays.copyOf(data, len));
            return 0;
        });
        byte[] body = new byte[200];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        ArrayList<Long> to = new ArrayList<Long>(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L));
        // Type (short) -514 to six recipients with the body 0..199; 0 means the send succeeded.
        assertEquals(0, room.sendToMembers((short) -514, body, body.length, to, true));

        // the server hands the same bytes on to each member as 328
        room.onMessage((short) 0, (short) 328, sent[0], sent[0].length);
        assertEquals(1, got.size());
        // What reaches the listener is a long, then the short type, then the body as the rest; the
        // long is skipped.
        ProtoBuffer in = new ProtoBuffer(got.get(0), got.get(0).length, true);
        in.readLong();
        assertEquals(-514, in.readShort());
        byte[] back = new byte[in.remaining()];
        in.readBytes(back, back.length);
        assertArrayEquals(body, back);
    }
}
