/*
 * Wraps a native H.264 decoder, known only by the int handle that Open returns, and puts a frame
 * queue between the threads that feed it and the thread that decodes. putData stores each frame
 * with its index, key and header. decode takes the oldest frame, runs the native Decode on it, and
 * wraps any picture in a Packet for the callback. close empties the queue and putData refuses
 * frames while the handle is 0, so the queue only ever holds frames for the handle that is open
 * now.
 */
package com.norvira;

import android.view.Surface;
import android.view.SurfaceView;

import com.base.config.Packet;
import com.base.config.PacketHeader;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * handle 0 means closed. putData/putFrame queue one encoded frame each, decode() takes one from the
 * queue and hands the picture, I420 of width*height*3/2 bytes, to the callback on the calling
 * thread. Every wrapper takes lock, because frames are queued and decoded on different threads.
 */
public class H264Decoder {

	static {
		// Runs when the class is first used, so the native methods are bound before any of them is
		// called. A missing library fails class loading with UnsatisfiedLinkError.
		System.loadLibrary("ms2");
	}

	/**
	 * Reentrant, which open relies on: it holds the lock while calling close, and close takes it
	 * again.
	 */
	private ReentrantLock lock = new ReentrantLock();

	public native int Open();

	/**
	 * Returns the decoded I420 picture, or null when the frame gives none.
	 */
	public native byte[] Decode(int handle, byte[] in, int len);

	public native int Close(int handle);

	public native int GetWidth(int handle);

	public native int GetHeight(int handle);

	/**
	 * Read by every wrapper under lock. A value of 0 sends putData and decode straight back with
	 * 0.
	 */
	int handle = 0;

	private FrameCallback callback = null;

	SurfaceView surfaceView = null;

	/**
	 * Raw list of Unit in arrival order: putData adds at the back, decode removes from the front.
	 */
	private LinkedList queue = new LinkedList();

	/**
	 * One queued frame with what putData was given for it.
	 */
	private static class Unit {
		byte[] data;
		int len;
		int index;
		long key;
		PacketHeader header;
	}

	public H264Decoder()
	{
		super();
	}

	public void setCallback(FrameCallback cb) {
		lock.lock();
		try {
			callback = cb;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Closes any open decoder first, so queued frames are dropped.
	 */
	public int open()
	{
		lock.lock();
		try
		{
			if (handle != 0)
			{
				close();
			}

			// If Open itself returns 0, the decoder stays closed and putData keeps dropping
			// frames.
			handle = Open();
			return handle;
		}
		finally
		{
			lock.unlock();
		}
	}

	public int start() {
		return open();
	}

	public void close() {
		lock.lock();
		try {
			// Cleared even when already closed, so no frame from an earlier handle is decoded
			// after a reopen.
			queue.clear();
			if (handle == 0) {
				return;
			}
			Close(handle);
			handle = 0;
		} finally {
			lock.unlock();
		}
	}

	public void release() {
		close();
	}

	/**
	 * Pictures go to the callback, so the view is only kept.
	 */
	public void setSurface(Surface surface, SurfaceView view) {
		surfaceView = view;
	}

	/**
	 * Keeps data itself, so callers pass a copy. Frames given while closed are dropped.
	 */
	public int putData(byte[] data, int len, int index, long key, PacketHeader header) {
		lock.lock();
		try {
			if (handle == 0) {
				return 0;
			}
			Unit unit = new Unit();
			unit.data = data;
			unit.len = len;
			unit.index = index;
			unit.key = key;
			unit.header = header;
			queue.add(unit);
			// Returns len when the frame is queued and 0 when it is dropped. A len of 0 makes the
			// two cases look alike.
			return len;
		} finally {
			lock.unlock();
		}
	}

	public int putFrame(byte[] data, int len, int index, long key, PacketHeader header) {
		return putData(data, len, index, key, header);
	}

	/**
	 * Returns 0 when nothing was queued, 1 when a frame was taken. The picture goes out with the
	 * frame's own header, its width and height set to the decoded size.
	 */
	public int decode() {
		Unit unit = null;
		Packet packet = null;
		FrameCallback cb = null;

		lock.lock();
		try {
			if (handle == 0 || queue.isEmpty()) {
				return 0;
			}
			unit = (Unit) queue.removeFirst();

			// The native call runs with the lock held, so putData, setCallback and close wait
			// until it finishes.
			byte[] picture = Decode(handle, unit.data, unit.len);
			if (picture != null) {
				// Cast to short, so sizes up to 32767 are stored exactly. The header is the object
				// putData was given, and it is changed in place.
				unit.header.width = (short) GetWidth(handle);
				unit.header.height = (short) GetHeight(handle);

				packet = new Packet();
				packet.header = unit.header;
				packet.body = picture;
				packet.length = picture.length;
			}
			// The callback is read under the same lock, so a callback set by setCallback before
			// this decode is the one used.
			cb = callback;
		} finally {
			lock.unlock();
		}

		// The callback draws, so it runs outside the lock and putData is not held up.
		if (packet != null && cb != null) {
			cb.onFrame(unit.index, unit.key, packet);
		}
		// Also 1 when the frame gave no picture or no callback was set; either way the frame has
		// left the queue.
		return 1;
	}

}
