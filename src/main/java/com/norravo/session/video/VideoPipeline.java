/*
 * Runs local capture and encoding and remote decoding and rendering. Camera sizes arrive at
 * onSize, which opens the encoder once, and frames at onData, which encodes them, shows the raw
 * frame in the local VideoRender and passes the encoded bytes with a PacketHeader to the sink.
 * Incoming packets enter decodeData and go to the H264Decoder for their packed session key.
 * VideoDecodeTask workers decode them, and the decoder calls back onFrame to reach the matching
 * VideoRender. start needs a sink and launches the workers, and stop clears running so they exit.
 */
package com.norravo.session.video;

import android.app.Activity;
import android.view.SurfaceView;

import com.base.config.Packet;
import com.base.config.PacketHeader;
import com.base.config.Resolution;
import com.base.config.VideoResolutions;
import com.base.surface.DeviceUtil;
import com.norvira.CameraCapture;
import com.norvira.FrameCallback;
import com.norvira.H264Decoder;
import com.norvira.H264Encoder;
import com.norvira.RenderCallback;
import com.b.meeting.FrameDecoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class VideoPipeline implements FrameCallback, RenderCallback {
	private FrameDecoder sink = null;
	/**
	 * Read by the worker loops; stop sets it false and they leave at their next check.
	 */
	boolean running = true;
	/**
	 * onData reads and clears it in one step under stateLock, so each request applies to one
	 * encoded frame.
	 */
	private boolean forceKeyFrame = true;
	private boolean encoding = false;
	/**
	 * Packed key of the local session, or 0 when there is none; onData shows the preview in its
	 * render and tags sent video with it.
	 */
	private long activeKey = 0l;
	private CameraCapture capture = null;
	private ReentrantLock stateLock = null;
	/**
	 * Guards decoders.
	 */
	private ReentrantLock decoderLock = null;
	/**
	 * Guards sessions.
	 */
	private ReentrantLock sessionLock = null;
	/**
	 * Guards encoder, so encode, open and close never overlap.
	 */
	private ReentrantLock encodeLock = null;
	/**
	 * Packed session key to H264Decoder, filled by createDecoder and emptied by removeDecoder or
	 * stop.
	 */
	private HashMap decoders = null;
	/**
	 * Packed session key to VideoRender.
	 */
	private HashMap sessions = null;
	private ReentrantLock orderLock = null;
	/**
	 * Session keys in insertion order, each at most once; decode workers walk it by position.
	 */
	private LinkedList sessionOrder = null;
	private LinkedList workers = null;
	private Activity activity = null;
	private SurfaceView localSurface = null;
	private SurfaceView previewSurface = null;
	private short videoWidth = 0;
	private short videoHeight = 0;
	private int frameRate = 11;
	private boolean frontCamera = true;
	private int frameCounter = 0;
	/**
	 * Resolution id; capture starts replace it only when they succeed.
	 */
	private int resolution = 1;
	private H264Encoder encoder = null;

	/**
	 * Frame counter placed in header.frameNumber.
	 */
	short sequence = 0;
	/**
	 * Sum of wall-clock milliseconds between captured frames.
	 */
	int timestamp = 0;
	boolean firstFrame = true;
	long lastFrameTime = 0l;

	int renderThreadCount = 2;

	/**
	 * Also the stride of each decode worker's scan, so worker 1 of 2 reaches positions 1, 3, 5.
	 */
	int decodeThreadCount = 2;

	public VideoPipeline() {
		stateLock = new ReentrantLock();
		decoderLock = new ReentrantLock();
		sessionLock = new ReentrantLock();
		encodeLock = new ReentrantLock();
		decoders = new HashMap();
		sessions = new HashMap();
		orderLock = new ReentrantLock();
		sessionOrder = new LinkedList();
		workers = new LinkedList();
	}

	/**
	 * Sets only videoWidth and videoHeight; capture and encoder are untouched.
	 */
	private void applyResolution(int resolutionId) {
		Resolution res = VideoResolutions.getResolution(resolutionId);
		videoWidth = (short) res.width;
		videoHeight = (short) res.height;
	}

	/**
	 * Turning encoding on also requests a key frame for the next frame onData encodes.
	 */
	private void setEncodingEnabled(boolean enabled) {
		stateLock.lock();
		try {
			encoding = enabled;
			if (enabled)
				forceKeyFrame = true;
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * The key is id packed with 1 and index, so there is one session per id and index. An existing
	 * render keeps its local flag and render mode, and only its message and views change. The key
	 * joins sessionOrder once, after sessionLock is released.
	 */
	private void addSession(boolean local, String message, long id,
			byte index, int renderMode, Activity activity, SurfaceView videoView,
			SurfaceView levelView) {
		long key = DeviceUtil.pack(id, (byte) 1, index);

		this.sessionLock.lock();
		try {
			if (!this.sessions.containsKey(Long.valueOf(key))) {
				VideoRender render = new VideoRender(local);

				render.setView(message, activity, videoView,
						levelView);
				render.setRenderMode(renderMode);
				this.sessions.put(Long.valueOf(key), render);
			} else {
				VideoRender render = (VideoRender) this.sessions.get(Long.valueOf(key));

				render.setView(message, activity, videoView,
						levelView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.sessionLock.unlock();
		}

		this.orderLock.lock();
		try {
			if (!this.sessionOrder.contains(Long.valueOf(key)))
				this.sessionOrder.add(Long.valueOf(key));
		} finally {
			this.orderLock.unlock();
		}
	}

	/**
	 * Returns 0 when position is past the end. Decode workers treat 0 as the end of their scan.
	 */
	long getOrderedKey(int position) {
		long key = 0l;

		this.orderLock.lock();
		try {
			if (this.sessionOrder.size() > position)
				key = ((Long) this.sessionOrder.get(position)).longValue();
		} finally {
			this.orderLock.unlock();
		}

		return key;
	}

	/**
	 * caller is not read. Returns null for an unknown key, and the decoder is used by callers
	 * after the lock is released.
	 */
	final H264Decoder getDecoder(long key, String caller) {
		H264Decoder decoder = null;

		this.decoderLock.lock();
		try {
			if (!this.decoders.containsKey(Long.valueOf(key)))
				return null;

			decoder = (H264Decoder) this.decoders.get(Long.valueOf(key));
		} finally {
			this.decoderLock.unlock();
		}

		return decoder;
	}

	final VideoRender getSession(long key) {
		VideoRender render = null;

		this.sessionLock.lock();
		try {
			if (!this.sessions.containsKey(Long.valueOf(key)))
				return null;

			render = (VideoRender) this.sessions.get(Long.valueOf(key));
		} finally {
			this.sessionLock.unlock();
		}

		return render;
	}

	/**
	 * The key leaves sessionOrder first so decode workers stop reaching it; then the render is
	 * released and dropped. activity and the views are not read.
	 */
	private void removeSession(long id, byte index, Activity activity,
			SurfaceView videoView, SurfaceView levelView) {
		long key = DeviceUtil.pack(id, (byte) 1, index);

		this.orderLock.lock();
		try {
			if (this.sessionOrder.contains(Long.valueOf(key)))
				this.sessionOrder.remove(Long.valueOf(key));
		} finally {
			this.orderLock.unlock();
		}

		this.sessionLock.lock();
		try {
			if (this.sessions.containsKey(Long.valueOf(key))) {
				VideoRender render = (VideoRender) this.sessions.get(Long.valueOf(key));

				render.release();

				this.sessions.remove(Long.valueOf(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.sessionLock.unlock();
		}
	}

	/**
	 * Has no body; decodeData and VideoDecodeTask call it after each getDecoder.
	 */
	final void releaseDecoder(long key, String caller) {
	}

	/**
	 * Each render is reset and detached from its views before the map is cleared; sessionOrder
	 * keeps its keys.
	 */
	private void clearSessions() {
		this.sessionLock.lock();
		try {
			for (Iterator it = this.sessions.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();

				((VideoRender) entry.getValue()).reset();
				((VideoRender) entry.getValue()).setView("", null, null, null);
			}
			this.sessions.clear();
		} finally {
			this.sessionLock.unlock();
		}
	}

	/**
	 * Has no body; onFrame calls it after getSession.
	 */
	final void releaseSession(long key) {
	}

	/**
	 * Each decoder's callback is detached and the decoder closed before the map is dropped.
	 */
	private void clearDecoders() {
		this.decoderLock.lock();
		try {
			for (Iterator it = this.decoders.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();

				((H264Decoder) entry.getValue()).setCallback(null);
				((H264Decoder) entry.getValue()).close();
			}
			this.decoders.clear();
		} finally {
			this.decoderLock.unlock();
		}
	}

	private void requestKeyFrame() {
		this.stateLock.lock();
		try {
			this.forceKeyFrame = true;
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * 0 disables and 1 enables encoding, other values are ignored, and index is not read. Returns
	 * -4525 in every case.
	 */
	public int controlEncoding(byte index, int value) {
		if (value == 0)
			setEncodingEnabled(false);
		else if (value == 1) {
			setEncodingEnabled(true);
		}

		return -4525;
	}

	/**
	 * Acts only when startPreview has made a capture. The encoder is released first, so the next
	 * onSize opens one for the new size. A capture result of 1 maps to 0, and anything else,
	 * including no capture, maps to -5536. A key frame is requested either way.
	 */
	public int startCapture(byte index, int resolution, int fps, boolean frontCamera) {
		int i = 0;

		if (null != this.capture) {
			releaseEncoder();

			applyResolution(resolution);

			i = this.capture.startCapture(resolution, fps, this.activity, frontCamera,
					this.previewSurface);
			if (i == 1) {
				this.resolution = resolution;
				this.frameRate = fps;
				this.frontCamera = frontCamera;
			}
			requestKeyFrame();
		}

		i = i == 1 ? 0 : -5536;

		return i;
	}

	/**
	 * Decoder callback; a decoded packet for a key with no session is dropped.
	 */
	@Override
	public int onFrame(int index, long key, Packet packet) {
		VideoRender render = getSession(key);
		try {
			if (null != render) {
				render.addFrame(packet);
			}
		} finally {
			releaseSession(key);
		}

		return 0;
	}

	/**
	 * An existing decoder for the key is detached and closed before a new one is opened with this
	 * pipeline as its callback. Errors are printed and 0 is returned.
	 */
	public int createDecoder(long key) {
		this.decoderLock.lock();
		try {
			if (this.decoders.containsKey(Long.valueOf(key))) {
				H264Decoder decoder = (H264Decoder) this.decoders.get(Long.valueOf(key));

				if (null != decoder) {
					decoder.setCallback(null);
					decoder.close();
				}

				this.decoders.put(Long.valueOf(key), null);
				this.decoders.remove(Long.valueOf(key));
			}

			H264Decoder decoder = new H264Decoder();

			decoder.setCallback(this);
			decoder.open();

			this.decoders.put(Long.valueOf(key), decoder);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.decoderLock.unlock();
		}

		return 0;
	}

	/**
	 * Also clears activeKey and localSurface, whichever session is stopped.
	 */
	public int stopSession(long id, byte index, Activity activity,
			SurfaceView videoView, SurfaceView levelView) {
		removeSession(id, index, activity, videoView, levelView);
		this.activeKey = 0L;
		this.localSurface = null;

		return 0;
	}

	/**
	 * Returns the render's result, or -5536 when no session has that id and index.
	 */
	public int setSessionPlay(long id, byte index, boolean visible) {
		long key = DeviceUtil.pack(id, (byte) 1, index);
		VideoRender render = getSession(key);

		return null != render ? render.setVisible(visible) : -5536;
	}

	/**
	 * Only command 8388608 is handled. Every session whose key re-encodes to id, at any index, is
	 * reset and given the new mode.
	 */
	public int controlSession(long id, int command, int mode) {
		if (8388608 == command) {
			this.sessionLock.lock();
			try {
				for (Iterator it = this.sessions.entrySet().iterator(); it
						.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();

					// Session keys are packed, so they are re-encoded before comparing with
					// id.
					long entryId = DeviceUtil.reencode(((Long) entry.getKey()).longValue());

					if ((entryId != id) || (null == entry.getValue()))
						continue;
					((VideoRender) entry.getValue()).reset();
					((VideoRender) entry.getValue()).setRenderMode(mode);
				}
			} finally {
				this.sessionLock.unlock();
			}
		}

		return 0;
	}

	/**
	 * Only the first call with an activity and surface creates the capture; later calls return 0
	 * and do nothing. Width and height come from the stored resolution id, which this argument
	 * replaces only after a successful start. The capture's own result is returned, 1 on success.
	 */
	public int startPreview(Activity activity, SurfaceView surface, int resolution,
			int fps, boolean frontCamera) {
		int i = 0;

		if ((null == this.capture) && (null != activity) && (null != surface)) {
			this.capture = new CameraCapture();

			this.capture.setCallback(this);

			applyResolution(this.resolution);

			i = this.capture.startCapture(resolution, fps, activity, frontCamera,
					surface);

			this.activity = activity;

			this.previewSurface = surface;
			if (i == 1) {
				this.resolution = resolution;
				this.frameRate = fps;
				this.frontCamera = frontCamera;
			}
			requestKeyFrame();
		}

		return i;
	}

	/**
	 * A null sink returns -4524 and starts nothing. Workers get indexes 0 to n-1 for each kind, so
	 * the default counts start two decode and two render threads.
	 */
	public int start(FrameDecoder sink) {
		int i = 0;

		this.sink = sink;

		if (null == this.sink)
			return -4524;
		try {
			applyResolution(this.resolution);

			this.encoding = true;

			for (int j = 0; j < this.decodeThreadCount; ++j) {
				Thread thread = new Thread(new VideoDecodeTask(this, j));

				this.workers.add(thread);
				thread.start();
			}

			for (int j = 0; j < this.renderThreadCount; ++j) {
				Thread thread = new Thread(new RenderLoop(this, j));

				this.workers.add(thread);
				thread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			i = -5536;
		}

		return i;
	}

	/**
	 * Makes the session local and the activeKey target. Returns -5536 in every case.
	 */
	public int startSession(String message, long id, byte index, int renderMode,
			Activity activity, SurfaceView videoView, SurfaceView levelView) {
		this.activeKey = DeviceUtil.pack(id, (byte) 1, index);
		this.activity = activity;
		this.localSurface = videoView;
		addSession(true, message, id, index, renderMode, activity,
				videoView, levelView);

		return -5536;
	}

	/**
	 * When selfId equals id, this session becomes the local target. Returns -5536 in every case.
	 */
	public int updateSession(String message, long selfId, long id, byte index,
			Activity activity, SurfaceView videoView, SurfaceView levelView) {
		long key = DeviceUtil.pack(id, (byte) 1, index);

		if (selfId == id) {
			this.localSurface = videoView;
			this.activity = activity;
			this.activeKey = key;
		}

		H264Decoder decoder = getDecoder(key, null);

		if (null != decoder)
			decoder.setSurface(null, videoView);
		VideoRender render = getSession(key);

		if (null != render) {
			render.setView(message, activity, videoView, levelView);
		}

		return -5536;
	}

	/**
	 * Packets for a key without a decoder are dropped; errors are printed and 0 is returned.
	 */
	public int decodeData(byte[] data, int length, int index, long key,
			PacketHeader header) {
		try {
			H264Decoder decoder = getDecoder(key, "onrecvdata");

			try {
				if (null != decoder)
					decoder.putData(data, length, index, key,
							header);
			} finally {
				releaseDecoder(key, "onrecvdata");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Capture and encoder stop first, then running is cleared and the sink dropped, then decoders
	 * are closed and sessions cleared. Worker threads are forgotten, not joined.
	 */
	public void stop() {
		try {
			stopCapture();

			this.activeKey = 0l;
			this.running = false;

			this.stateLock.lock();
			try {
				this.sink = null;
			} finally {
				this.stateLock.unlock();
			}

			clearDecoders();
			clearSessions();

			this.workers.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSize(int width, int height, int fps) {
		// Holds encodeLock so opening cannot overlap an encode or releaseEncoder.
		this.encodeLock.lock();
		try {
			if (null == this.encoder) {
				this.encoder = new H264Encoder();
				// Opened once on the first size report. Later reports are ignored until
				// releaseEncoder clears it. The third argument is seven times fps, so 15
				// gives 105.
				this.encoder.open(width, height, fps * 7, 30, fps);
			}
		} finally {
			this.encodeLock.unlock();
		}
	}

	public void setSessionLevel(long key, int level) {
		VideoRender render = getSession(key);

		if (null != render)
			render.setLevel(level);
	}

	/**
	 * Renames every session whose key re-encodes to id, across all indexes.
	 */
	public void setSessionName(long id, String name) {
		this.sessionLock.lock();

		try {
			for (Iterator it = this.sessions.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();

				long entryId = DeviceUtil.reencode(((Long) entry.getKey()).longValue());

				if ((entryId != id) || (null == entry.getValue()))
					continue;
				((VideoRender) entry.getValue()).setMessage(name);
			}
		} finally {
			this.sessionLock.unlock();
		}
	}

	/**
	 * Camera frame callback. A key-frame request is consumed by the next frame even while encoding
	 * is off, so it is not kept for later.
	 */
	@Override
	public void onData(byte[] data, int length, int width, int height) {
		try {
			boolean keyFrame = false;

			this.stateLock.lock();
			boolean encoding = false;
			boolean forceKey = false;
			try {
				encoding = this.encoding;
				forceKey = this.forceKeyFrame;
				this.forceKeyFrame = false;
			} finally {
				this.stateLock.unlock();
			}

			long tn = System.currentTimeMillis();

			if (firstFrame) {
				firstFrame = false;
				lastFrameTime = tn;
			}
			// The first frame adds 0; frames at 1000, 1066 and 1133 carry 0, 66 and 133.
			timestamp += (int) (tn - lastFrameTime);

			lastFrameTime = tn;
			if (encoding) {
				// Output buffer of width * height bytes.
				byte[] encodedData = new byte[width * height];

				int encodedSize = 0;
				short encWidth = 0;
				short encHeight = 0;

				this.encodeLock.lock();
				try {
					if (null != this.encoder) {
						encodedSize = this.encoder.encode(data, encodedData, forceKey ? 1
								: 0);
						encWidth = (short) this.encoder.getWidth();
						encHeight = (short) this.encoder.getHeight();
					}
				} finally {
					this.encodeLock.unlock();
				}

				// the high byte flags a key frame, the low 24 bits hold the size
				keyFrame = (encodedSize & 0xFF000000) > 0;

				// For example, 0x01000400 marks a key frame of 1024 bytes.
				encodedSize &= 16777215;

				if (encoding && encodedSize > 0) {

					PacketHeader header = new PacketHeader();

					// Layout that MediaChannel.handleData reads: frameNumber holds the frame
					// counter, timestamp the media time, and width and height the frame width and
					// height.
					header.messageType = 3;

					header.frameNumber = this.sequence;

					header.timestamp = timestamp;

					header.keyFrame = keyFrame;
					header.width = encWidth;
					header.height = encHeight;

					// Without a local session only the sink gets the frame.
					VideoRender render = getSession(this.activeKey);

					if (null != render) {

						// The local preview gets a copy of the first length raw bytes, not the
						// encoded data.
						byte[] raw = new byte[length];

						System.arraycopy(data, 0, raw, 0, length);

						Packet pkt = new Packet();
						pkt.header = header;
						pkt.body = raw;
						render.addFrame(pkt);
					}

					if (null != this.sink) {
						this.sink.sendVideo(encodedData, encodedSize, header,
								this.activeKey);
					}
				}

				// Counts every frame while encoding, including ones the encoder returned no data
				// for. It wraps like the audio sequence, 0 to 30001.
				if (this.sequence++ > 30000)
					this.sequence = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears encoding so onData encodes nothing more, and stops and detaches the camera. The
	 * encoder is released even when no capture existed.
	 */
	public int stopCapture() {
		if (null != this.capture) {
			this.encoding = false;
			this.capture.stopCapture();
			this.capture.setCallback(null);
			this.capture = null;
			this.previewSurface = null;
		}

		releaseEncoder();

		return 0;
	}

	/**
	 * An unknown key is a no-op; returns 0.
	 */
	public int removeDecoder(long key) {
		this.decoderLock.lock();
		try {
			if (this.decoders.containsKey(Long.valueOf(key))) {
				H264Decoder decoder = (H264Decoder) this.decoders.get(Long.valueOf(key));

				decoder.setCallback(null);
				decoder.close();
				this.decoders.put(Long.valueOf(key), null);
				this.decoders.remove(Long.valueOf(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.decoderLock.unlock();
		}

		return 0;
	}

	/**
	 * Unlike stopSession, activeKey and localSurface are kept.
	 */
	public int closeSession(long id, byte index, Activity activity,
			SurfaceView videoView, SurfaceView levelView) {
		removeSession(id, index, activity, videoView, levelView);

		return 0;
	}

	/**
	 * Returns the render's result, or -5536 when the session is missing.
	 */
	public int setSessionWatched(long id, byte index, boolean watched) {
		long key = DeviceUtil.pack(id, (byte) 1, index);
		VideoRender render = getSession(key);

		return null != render ? render.setWatched(watched) : -5536;
	}

	/**
	 * Adds a remote session, marked not local.
	 */
	public int openSession(String message, long id, byte index, int renderMode,
			Activity activity, SurfaceView videoView, SurfaceView levelView) {
		addSession(false, message, id, index, renderMode, activity,
				videoView, levelView);

		return 0;
	}

	/**
	 * The next onSize opens a fresh encoder.
	 */
	public void releaseEncoder() {
		this.encodeLock.lock();
		try {
			if (null != this.encoder) {
				this.encoder.close();
				this.encoder = null;
			}
		} finally {
			this.encodeLock.unlock();
		}
	}
}
