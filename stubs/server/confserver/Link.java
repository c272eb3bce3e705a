/* Stand-in conference server (stubs/server): one TCP link of a client, in the client's own framing
 * (com.net.nio.NioPoint / NetNioTcpManager): little-endian "u16 len, u16 cmd, body" with
 * len = 2 + body length, and cmd 254 fragments for bodies over 65531 bytes. A reader thread hands
 * whole packets to the server, a writer thread drains the send queue. */
package confserver;

import com.base.surface.ProtoBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

class Link {

	static final int MAX_BODY = 65531;
	static final int FRAGMENT = 65521;
	private static final byte[] CLOSE = new byte[0];
	private static int nextPacketId = 1;

	final ConferenceServer server;
	final Socket socket;
	final short handle;			// our handle, sent in 259 and quoted back in 266
	final long uin;				// login salt sent in 259 (NioPoint.uin)
	char type = (char) 0xFF;	// channel type from 258: 0 hall, 1 audio, 3 share, 5 video
	short index;
	ConferenceServer.Account account;	// set by a good 262/266
	int roomId = -1;			// set by 303 on a media link
	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private ByteArrayOutputStream partial = null;	// cmd 254 reassembly
	private int partialCmd, partialNext;
	private volatile boolean closed = false;

	Link(ConferenceServer server, Socket socket, short handle, long uin) {
		this.server = server;
		this.socket = socket;
		this.handle = handle;
		this.uin = uin;
	}

	void start() {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read();
			}
		}, "link-read-" + handle);
		Thread writer = new Thread(new Runnable() {
			public void run() {
				write();
			}
		}, "link-write-" + handle);
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
	}

	/** Queues one packet; bodies over 65531 bytes go out as cmd 254 fragments of 65521 bytes. */
	void send(int cmd, byte[] body, int len) {
		if (closed)
			return;
		if (len <= MAX_BODY) {
			queue.add(frame(cmd, body, 0, len, null));
			return;
		}
		int count = (len + FRAGMENT - 1) / FRAGMENT;
		int id;
		synchronized (Link.class) {
			id = nextPacketId++;
		}
		for (int i = 0; i < count; i++) {
			int n = Math.min(FRAGMENT, len - i * FRAGMENT);
			byte[] head = new byte[8];
			ProtoBuffer pb = new ProtoBuffer(head, head.length, false);
			pb.writeInt(id);
			pb.writeShort((short) cmd);
			pb.writeByte((byte) count);
			pb.writeByte((byte) i);
			queue.add(frame(254, body, i * FRAGMENT, n, head));
		}
	}

	void send(int cmd, ProtoBuffer pb) {
		send(cmd, pb.getBuffer(), pb.getPosition());
	}

	private static byte[] frame(int cmd, byte[] body, int off, int len, byte[] head) {
		int headLen = head == null ? 0 : head.length;
		byte[] f = new byte[4 + headLen + len];
		ProtoBuffer.putShort(f, 0, (short) (2 + headLen + len));
		ProtoBuffer.putShort(f, 2, (short) cmd);
		if (head != null)
			System.arraycopy(head, 0, f, 4, headLen);
		System.arraycopy(body, off, f, 4 + headLen, len);
		return f;
	}

	void close() {
		if (closed)
			return;
		closed = true;
		queue.add(CLOSE);
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	boolean isClosed() {
		return closed;
	}

	private void write() {
		try {
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] f = queue.take();
				if (f == CLOSE)
					break;
				out.write(f);
			}
		} catch (Exception e) {
		}
		close();
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int silent = 0;
			while (!closed) {
				int low;
				try {
					low = in.read();
				} catch (SocketTimeoutException e) {
					// a viewer that only receives sends nothing: ask it (it answers 260 with 261)
					if (++silent > 2)
						break;
					send(260, new byte[0], 0);
					continue;
				}
				if (low < 0)
					break;
				silent = 0;
				int len = low | in.readUnsignedByte() << 8;
				if (len < 2)
					break;
				byte[] data = new byte[len];
				in.readFully(data);
				int cmd = ProtoBuffer.peekShort(data, 0) & 0xFFFF;
				byte[] body = new byte[len - 2];
				System.arraycopy(data, 2, body, 0, body.length);
				if (cmd == 254)
					fragment(body);
				else
					server.onPacket(this, cmd, body, body.length);
			}
		} catch (Exception e) {
		}
		close();
		server.onClosed(this);
	}

	/** Fragments of one packet arrive in order (index 0..total-1); anything else drops it. */
	private void fragment(byte[] body) {
		ProtoBuffer pb = new ProtoBuffer(body, body.length, true);
		pb.readInt();
		int cmd = pb.readShort() & 0xFFFF;
		int total = pb.readByte() & 0xFF;
		int i = pb.readByte() & 0xFF;
		if (i == 0) {
			partial = new ByteArrayOutputStream();
			partialCmd = cmd;
			partialNext = 0;
		}
		if (partial == null || cmd != partialCmd || i != partialNext) {
			partial = null;
			return;
		}
		partial.write(body, pb.getPosition(), body.length - pb.getPosition());
		partialNext++;
		if (partialNext == total) {
			byte[] whole = partial.toByteArray();
			partial = null;
			server.onPacket(this, cmd, whole, whole.length);
		}
	}
}
