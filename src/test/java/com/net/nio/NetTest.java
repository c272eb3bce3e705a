/*
 * Exercises NetNioTcpManager and NioPoint over loopback sockets against a server written into the
 * class. Callbacks are recorded as strings in blocking queues and polled with timeouts, so a
 * missing event fails after the wait instead of hanging. packet and read build and parse the wire
 * frame: a u16 length counting cmd and body, a u16 cmd, then the body. accept plays the server
 * side of the 258/259 exchange, so the client side sees a completed connect.
 */
package com.net.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.base.surface.ProtoBuffer;
import com.net.api.ClientCallback;
import com.net.api.NetConnection;
import com.net.api.Transport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The client's TCP layer (com.net.nio) against a plain local socket. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetTest {

    /** Records what the manager hands up, as ClientNetMgr does. */
    static class Calls implements ClientCallback {
        /**
         * Callbacks arrive on network threads, so a thread-safe queue lets the test thread wait
         * for them with poll.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final LinkedBlockingQueue<byte[]> pdus = new LinkedBlockingQueue<byte[]>();

        public int onConnect(short handle, InetSocketAddress addr) {
            events.add("connect " + handle);
            return 0;
        }

        public int onPdu(short handle, short opcode, byte[] data, int size) {
            // Keeps only the first size bytes, as a copy, so the assertion sees the body as it was
            // when delivered.
            pdus.add(java.util.Arrays.copyOf(data, size));
            events.add("pdu " + handle + " " + opcode + " " + size);
            return 0;
        }

        public int onDisconnect(short handle, int msg) {
            events.add("disconnect " + handle);
            return 0;
        }

        public int onResult(short handle, int msg) {
            events.add("result " + handle + " " + msg);
            return 0;
        }
    }

    private final NetNioTcpManager manager = new NetNioTcpManager();
    private final Calls calls = new Calls();
    private final List<Socket> sockets = new ArrayList<Socket>();
    private ServerSocket server;

    @After
    public void close() throws Exception {
        manager.close();
        for (Socket s : sockets)
            s.close();
        if (server != null)
            server.close();
    }

    private static byte[] packet(int cmd, byte[] body) {
        byte[] p = new byte[4 + body.length];
        // The length counts cmd and body but not itself: a 3-byte body gives a 7-byte packet whose
        // length field is 5.
        ProtoBuffer.putShort(p, 0, (short) (2 + body.length));
        ProtoBuffer.putShort(p, 2, (short) cmd);
        System.arraycopy(body, 0, p, 4, body.length);
        return p;
    }

    /** Reads one "u16 len, u16 cmd, body" packet and returns cmd and body. */
    private static byte[] read(DataInputStream in) throws Exception {
        // Low byte first. The two length bytes are consumed here, so the returned array starts at
        // the cmd.
        int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    /** Accepts the point's link, reads its 258 and answers 259 as the server does. */
    private Socket accept() throws Exception {
        Socket s = server.accept();
        sockets.add(s);
        // A read that waits more than 5 s throws SocketTimeoutException instead of blocking the
        // test forever.
        s.setSoTimeout(5000);
        byte[] hello = read(new DataInputStream(s.getInputStream()));
        assertEquals(258, ProtoBuffer.peekShort(hello, 0));
        byte[] body = new byte[10];
        ProtoBuffer pb = new ProtoBuffer(body, body.length, false);
        // A 2-byte short plus an 8-byte long exactly fill the 10-byte body.
        pb.writeShort((short) 7);
        pb.writeLong(1234L);
        s.getOutputStream().write(packet(259, body));
        return s;
    }

    @Test
    public void handlesStayUniqueAndAFailedConnectIsReported() throws Exception {
        manager.init((short) 6501, 1, 4096, 4096, calls);
        // a live session keeps its handle however many links come and go after it
        short live = manager.createConnection().getHandle();
        // 65540 is more than the 65536 values a short can hold, so handing out handles in turn
        // must come back round to the live one at least once.
        for (int i = 0; i < 65540; i++) {
            NetConnection c = manager.createConnection();
            assertNotNull("connection " + i, c);
            assertNotEquals("connection " + i, live, c.getHandle());
            // Each link is closed at once, so at most two are open at any time.
            manager.closeConnection(c.getHandle());
        }
        assertNotNull(manager.getConnection(live));
        manager.closeConnection(live);

        // a failed connect of a link no longer registered still reaches the callback
        assertEquals(0, manager.onConnect(61014, new InetSocketAddress("127.0.0.1", 1), (short) 4321));
        assertEquals("result 4321 61014", calls.events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void largePacketsGoOutWholeInFragmentsOfTheirOwnId() throws Exception {
        // Port 0 picks a free port, and only loopback clients can reach it.
        server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        manager.init((short) 6501, 1, 4096, 4096, calls);
        NetConnection c = manager.createConnection();
        assertEquals(0, c.connect("127.0.0.1", server.getLocalPort(), (char) 1, (short) 0));
        Socket s = accept();
        assertEquals("connect " + c.getHandle(), calls.events.poll(5, TimeUnit.SECONDS));

        // two payloads over the single-packet limit, sent while the server is not yet reading
        byte[][] sent = new byte[2][150000];
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < sent[k].length; i++)
                sent[k][i] = (byte) (i * 7 + k);
            manager.sendOnHandle(c.getHandle(), (short) 300, sent[k], sent[k].length, false);
        }
        // The pause gives the manager time to write both payloads, so the reads below find them
        // already buffered.
        Thread.sleep(500);

        DataInputStream in = new DataInputStream(s.getInputStream());
        int[] ids = new int[2];
        for (int k = 0; k < 2; k++) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            // Three fragments per payload. With a u16 length, a fragment carries at most 65535 −
            // 10 = 65525 data bytes after its 10-byte header (cmd, id, cmd, count, index), and 2 ×
            // 65525 = 131050 is less than 150000.
            for (int i = 0; i < 3; i++) {
                byte[] f = read(in);
                ProtoBuffer pb = new ProtoBuffer(f, f.length, true);
                assertEquals(254, pb.readShort());
                int id = pb.readInt();
                // The first fragment's id becomes the payload's id, and every later fragment of
                // that payload must repeat it.
                if (i == 0)
                    ids[k] = id;
                assertEquals(ids[k], id);
                assertEquals(300, pb.readShort());
                assertEquals(3, pb.readByte());
                assertEquals(i, pb.readByte());
                // The position is now past the 10-byte fragment header, so the rest of f is
                // payload data.
                whole.write(f, pb.getPosition(), f.length - pb.getPosition());
            }
            // Payload 0 is read in full before payload 1, so this also checks that the two
            // payloads' fragments were not interleaved.
            assertArrayEquals(sent[k], whole.toByteArray());
        }
        assertNotEquals(ids[0], ids[1]);
        // No disconnect or result may have been reported while the payloads were sent.
        assertNull(calls.events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSingleFragmentPacketReachesTheListener() throws Exception {
        // a cmd 254 packet whose fragment count is one is the whole packet
        manager.init((short) 6501, 1, 4096, 4096, calls);
        // 8 header bytes (int id, short cmd, byte count, byte index) plus 5 data bytes.
        byte[] body = new byte[8 + 5];
        ProtoBuffer pb = new ProtoBuffer(body, body.length, false);
        pb.writeInt(99);
        pb.writeShort((short) 300);
        pb.writeByte((byte) 1);
        pb.writeByte((byte) 0);
        pb.writeBytes(new byte[] { 1, 2, 3, 4, 5 }, 5);
        byte[] p = packet(254, body);
        // Fed straight into onPacket with no socket. Handle 3 was never created, and len is the
        // packet's length field, 2 + 13 = 15.
        manager.onPacket(0, p, p.length, (short) 3, (short) 254, 2 + body.length);
        // The callback gets the inner cmd 300 and only the 5 data bytes; the 254 wrapper and its 8
        // header bytes are stripped.
        assertEquals("pdu 3 300 5", calls.events.poll(2, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, calls.pdus.poll());
    }

    @Test
    public void aPointClosedAndConnectedAgainReadsItsPackets() throws Exception {
        // after closeConnection the point connects again and keeps reading
        server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        Transport listener = new Transport() {
            public int onConnect(int error, InetSocketAddress addr, short h) {
                events.add("connect " + error);
                return 0;
            }

            public int onPacket(int dataType, byte[] data, int size, short h, short cmd, int len) {
                events.add("packet " + cmd + " " + size);
                return 0;
            }

            public int onNodeConnect(short h, InetSocketAddress addr) {
                return 0;
            }

            public int onFrame(short h, short cmd, byte[] data, int size) {
                return 0;
            }

            public int onSendQueueEmpty(int error, short h) {
                return 0;
            }

            public int onClose(int error, short h) {
                return 0;
            }
        };
        // NioPoint is driven directly, without the manager, with the anonymous Transport as its
        // listener.
        NioPoint point = new NioPoint(listener);
        point.setHandle((short) 1);
        point.connect("127.0.0.1", server.getLocalPort(), (char) 0, (short) 0);
        accept();
        // Error 0 reports a successful connect.
        assertEquals("connect 0", events.poll(5, TimeUnit.SECONDS));
        point.closeConnection();
        // The pause lets the close finish before the same point connects again.
        Thread.sleep(300);

        point.connect("127.0.0.1", server.getLocalPort(), (char) 0, (short) 0);
        Socket s = accept();
        assertEquals("connect 0", events.poll(5, TimeUnit.SECONDS));
        OutputStream out = s.getOutputStream();
        out.write(packet(300, new byte[] { 9, 8, 7 }));
        // size is the whole 7-byte packet, length field included (2 + 2 + 3), not just the 3-byte
        // body.
        assertEquals("packet 300 7", events.poll(5, TimeUnit.SECONDS));
        point.release();
    }
}
