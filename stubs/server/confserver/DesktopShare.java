/* Stand-in conference server (stubs/server): a desktop share started by the admin. It reads raw
 * I420 frames (width x height, looping at the end of the file), encodes them with the project's
 * own com.norvira.H264Encoder (native library ms2, the stubs/ms2 stand-in) and sends them to the
 * viewers' share links as 5002, framed as com.renvanix.StreamChannel reads them:
 * i32 room, i64 share key, u8 type 3, bool key frame, i16 seq, i32 ms, [i16 width, i16 height]
 * on key frames, then the encoded frame. */
package confserver;

import com.base.surface.DeviceUtil;
import com.base.surface.ProtoBuffer;
import com.norvira.H264Encoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;

class DesktopShare implements Runnable {

	final ConferenceServer server;
	final int roomId;
	final long id;		// the share's member id in the room
	final long key;		// pack(id, 3, 0): the share channel's key (ShareSession.encodedId)
	final String file;
	final int width, height, fps;
	volatile boolean running = true;
	volatile boolean keyWanted = true;	// next frame is a key frame (a new viewer is waiting)

	DesktopShare(ConferenceServer server, int roomId, long id, String file, int width, int height, int fps) {
		this.server = server;
		this.roomId = roomId;
		this.id = id;
		this.key = DeviceUtil.pack(id, (byte) 3, (byte) 0);
		this.file = file;
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

	void start() {
		Thread t = new Thread(this, "desktop-share-" + roomId);
		t.setDaemon(true);
		t.start();
	}

	/** 337 (start) / 340 (stop) body: i32 room, i64 time, i64 share key, i16 0. */
	ProtoBuffer notice() {
		ProtoBuffer out = ConferenceServer.out(32);
		out.writeInt(roomId);
		out.writeLong(id);
		out.writeLong(key);
		out.writeShort((short) 0);
		return out;
	}

	/** A share link has joined the room: 5001 names the share, and a key frame follows. */
	void addViewer(Link link) {
		ProtoBuffer out = ConferenceServer.out(16);
		out.writeInt(roomId);
		out.writeLong(key);
		link.send(5001, out);
		keyWanted = true;
	}

	public void run() {
		H264Encoder encoder = null;
		DataInputStream in = null;
		try {
			encoder = new H264Encoder();
			encoder.open(width, height, width * height * fps / 1000, fps, fps * 10);
			byte[] picture = new byte[width * height * 3 / 2];
			byte[] coded = new byte[width * height];
			long start = System.currentTimeMillis();
			short seq = 0;
			while (running) {
				try {
					if (in == null)
						in = new DataInputStream(new FileInputStream(file));
					in.readFully(picture);
				} catch (EOFException e) {
					in.close();
					in = null;
					continue;
				}
				boolean force = keyWanted;
				keyWanted = false;
				int result = encoder.encode(picture, coded, force ? 1 : 0);
				int size = result & 0xFFFFFF;
				boolean keyFrame = (result & 0xFF000000) != 0;
				if (size > 0) {
					ProtoBuffer out = ConferenceServer.out(32 + size);
					out.writeInt(roomId);
					out.writeLong(key);
					out.writeByte((byte) 3);
					out.writeBoolean(keyFrame);
					out.writeShort(seq++);
					out.writeInt((int) (System.currentTimeMillis() - start));
					if (keyFrame) {
						out.writeShort((short) width);
						out.writeShort((short) height);
					}
					out.writeBytes(coded, size);
					server.shareFrame(this, out.getBuffer(), out.getPosition());
				}
				Thread.sleep(1000 / fps);
			}
		} catch (Throwable e) {
			server.log("share in room " + roomId + " failed: " + e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			if (encoder != null)
				encoder.close();
		}
	}
}
