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

/**
 * Camera capture feeds the encoder and then the sink. Decoders and render sessions are keyed by
 * DeviceUtil.pack keys, each map with its own lock. Worker threads decode and render.
 */
public class VideoPipeline implements FrameCallback, RenderCallback {
	private FrameDecoder sink = null;
	boolean running = true;
	private boolean forceKeyFrame = true;
	private boolean encoding = false;
	private long activeKey = 0l;
	private CameraCapture capture = null;
	private ReentrantLock stateLock = null;
	private ReentrantLock decoderLock = null;
	private ReentrantLock sessionLock = null;
	private ReentrantLock encodeLock = null;
	private HashMap decoders = null;
	private HashMap sessions = null;
	private ReentrantLock orderLock = null;
	private LinkedList sessionOrder = null;
	private LinkedList workers = null;
	private Activity activity = null;
	private SurfaceView localSurface = null;
	private SurfaceView remoteSurface = null;
	private short videoWidth = 0;
	private short videoHeight = 0;
	private int bitrate = 11;
	private boolean mirrored = true;
	private int frameCounter = 0;
	/**
	 * Used as the resolution id for applyResolution.
	 */
	private int profile = 1;
	private H264Encoder encoder = null;

	short sequence = 0;
	int timestamp = 0;
	boolean firstFrame = true;
	long lastFrameTime = 0l;

	/**
	 * Number of RenderLoop threads started by start().
	 */
	int encodeThreadCount = 2;

	/**
	 * Also the stride each VideoDecodeTask uses through sessionOrder.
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

	private void applyResolution(int resolutionId) {
		Resolution res = VideoResolutions.getResolution(resolutionId);
		videoWidth = (short) res.width;
		videoHeight = (short) res.height;
	}

	/**
	 * Turning encoding on also forces the next encoded frame to be a key frame.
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
	 * An existing session only gets its view updated and keeps its render mode. A key is appended
	 * to sessionOrder once, and its position there picks the decode worker.
	 */
	private void addSession(boolean paramBoolean, String paramString1, long paramLong1,
			byte paramByte1, int paramInt, Activity paramActivity, SurfaceView paramSurfaceView1,
			SurfaceView paramSurfaceView2) {
		long l = DeviceUtil.pack(paramLong1, (byte) 1, paramByte1);

		this.sessionLock.lock();
		try {
			if (!this.sessions.containsKey(Long.valueOf(l))) {
				VideoRender localVideoRender = new VideoRender(paramBoolean);

				localVideoRender.setView(paramString1, paramActivity, paramSurfaceView1,
						paramSurfaceView2);
				localVideoRender.setRenderMode(paramInt);
				this.sessions.put(Long.valueOf(l), localVideoRender);
			} else {
				VideoRender localVideoRender = (VideoRender) this.sessions.get(Long.valueOf(l));

				localVideoRender.setView(paramString1, paramActivity, paramSurfaceView1,
						paramSurfaceView2);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			this.sessionLock.unlock();
		}

		this.orderLock.lock();
		try {
			if (!this.sessionOrder.contains(Long.valueOf(l)))
				this.sessionOrder.add(Long.valueOf(l));
		} finally {
			this.orderLock.unlock();
		}
	}

	/**
	 * Returns 0 when paramInt is past the end. Decode workers treat 0 as the end of their scan.
	 */
	long getOrderedKey(int paramInt) {
		long l = 0l;

		this.orderLock.lock();
		try {
			if (this.sessionOrder.size() > paramInt)
				l = ((Long) this.sessionOrder.get(paramInt)).longValue();
		} finally {
			this.orderLock.unlock();
		}

		return l;
	}

	final H264Decoder getDecoder(long paramLong, String paramString) {
		H264Decoder localH264Decoder = null;

		this.decoderLock.lock();
		try {
			if (!this.decoders.containsKey(Long.valueOf(paramLong)))
				return null;

			localH264Decoder = (H264Decoder) this.decoders.get(Long.valueOf(paramLong));
		} finally {
			this.decoderLock.unlock();
		}

		return localH264Decoder;
	}

	final VideoRender getSession(long paramLong) {
		VideoRender localVideoRender = null;

		this.sessionLock.lock();
		try {
			if (!this.sessions.containsKey(Long.valueOf(paramLong)))
				return null;

			localVideoRender = (VideoRender) this.sessions.get(Long.valueOf(paramLong));
		} finally {
			this.sessionLock.unlock();
		}

		return localVideoRender;
	}

	/**
	 * The key leaves sessionOrder first, so decode workers stop visiting it before the render is
	 * released.
	 */
	private void removeSession(long paramLong1, byte paramByte1, Activity paramActivity,
			SurfaceView paramSurfaceView1, SurfaceView paramSurfaceView2) {
		long l = DeviceUtil.pack(paramLong1, (byte) 1, paramByte1);

		this.orderLock.lock();
		try {
			if (this.sessionOrder.contains(Long.valueOf(l)))
				this.sessionOrder.remove(Long.valueOf(l));
		} finally {
			this.orderLock.unlock();
		}

		this.sessionLock.lock();
		try {
			if (this.sessions.containsKey(Long.valueOf(l))) {
				VideoRender localVideoRender = (VideoRender) this.sessions.get(Long.valueOf(l));

				localVideoRender.release();

				this.sessions.remove(Long.valueOf(l));
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			this.sessionLock.unlock();
		}
	}

	final void releaseDecoder(long paramLong, String paramString) {
	}

	/**
	 * Each view is reset to empty before the map is dropped.
	 */
	private void clearSessions() {
		this.sessionLock.lock();
		try {
			for (Iterator localIterator = this.sessions.entrySet().iterator(); localIterator
					.hasNext();) {
				Map.Entry localEntry = (Map.Entry) localIterator.next();

				((VideoRender) localEntry.getValue()).reset();
				((VideoRender) localEntry.getValue()).setView("", null, null, null);
			}
			this.sessions.clear();
		} finally {
			this.sessionLock.unlock();
		}
	}

	final void releaseSession(long paramLong) {
	}

	/**
	 * Each decoder's callback is detached and the decoder closed before the map is dropped.
	 */
	private void clearDecoders() {
		this.decoderLock.lock();
		try {
			for (Iterator localIterator = this.decoders.entrySet().iterator(); localIterator
					.hasNext();) {
				Map.Entry localEntry = (Map.Entry) localIterator.next();

				((H264Decoder) localEntry.getValue()).setCallback(null);
				((H264Decoder) localEntry.getValue()).close();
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
	 * 0 disables and 1 enables encoding; other values are ignored. Always returns -4525.
	 */
	public int controlEncoding(byte paramByte, int paramInt) {
		if (paramInt == 0)
			setEncodingEnabled(false);
		else if (paramInt == 1) {
			setEncodingEnabled(true);
		}

		return -4525;
	}

	/**
	 * The encoder is released first so the next onSize opens one at the new size. Settings are
	 * stored only when capture returns 1. Returns 0 then, and -5536 otherwise, including when
	 * there is no capture.
	 */
	public int startCapture(byte paramByte, int paramInt1, int paramInt2, boolean paramBoolean) {
		int i = 0;

		if (null != this.capture) {
			releaseEncoder();

			applyResolution(paramInt1);

			i = this.capture.startCapture(paramInt1, paramInt2, this.activity, paramBoolean,
					this.remoteSurface);
			if (i == 1) {
				this.profile = paramInt1;
				this.bitrate = paramInt2;
				this.mirrored = paramBoolean;
			}
			requestKeyFrame();
		}

		i = i == 1 ? 0 : -5536;

		return i;
	}

	@Override
	public int onFrame(int paramInt, long roomId, Packet paramFrame) {
		VideoRender localVideoRender = getSession(roomId);
		try {
			if (null != localVideoRender) {
				localVideoRender.addFrame(paramFrame);
			}
		} finally {
			releaseSession(roomId);
		}

		return 0;
	}

	/**
	 * An existing decoder for the key is detached and closed before a new one replaces it. Always
	 * returns 0.
	 */
	public int createDecoder(long paramLong) {
		this.decoderLock.lock();
		try {
			if (this.decoders.containsKey(Long.valueOf(paramLong))) {
				H264Decoder localH264Decoder = (H264Decoder) this.decoders.get(Long.valueOf(paramLong));

				if (null != localH264Decoder) {
					localH264Decoder.setCallback(null);
					localH264Decoder.close();
				}

				this.decoders.put(Long.valueOf(paramLong), null);
				this.decoders.remove(Long.valueOf(paramLong));
			}

			H264Decoder localH264Decoder = new H264Decoder();

			localH264Decoder.setCallback(this);
			localH264Decoder.open();

			this.decoders.put(Long.valueOf(paramLong), localH264Decoder);
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			this.decoderLock.unlock();
		}

		return 0;
	}

	/**
	 * Unlike closeSession, this also clears the active key and local surface.
	 */
	public int stopSession(long paramLong, byte paramByte, Activity paramActivity,
			SurfaceView paramSurfaceView1, SurfaceView paramSurfaceView2) {
		removeSession(paramLong, paramByte, paramActivity, paramSurfaceView1, paramSurfaceView2);
		this.activeKey = 0L;
		this.localSurface = null;

		return 0;
	}

	public int setSessionPlay(long paramLong, byte paramByte, boolean paramBoolean) {
		long l = DeviceUtil.pack(paramLong, (byte) 1, paramByte);
		VideoRender localVideoRender = getSession(l);

		return null != localVideoRender ? localVideoRender.setVisible(paramBoolean) : -5536;
	}

	public int controlSession(long paramLong, int paramInt1, int paramInt2) {
		// Only command 8388608 is handled. Other commands return 0 with no effect.
		if (8388608 == paramInt1) {
			this.sessionLock.lock();
			try {
				for (Iterator localIterator = this.sessions.entrySet().iterator(); localIterator
						.hasNext();) {
					Map.Entry localEntry = (Map.Entry) localIterator.next();

					// Session keys are packed, so they are re-encoded before comparing with
					// paramLong.
					long l = DeviceUtil.reencode(((Long) localEntry.getKey()).longValue());

					if ((l != paramLong) || (null == localEntry.getValue()))
						continue;
					((VideoRender) localEntry.getValue()).reset();
					((VideoRender) localEntry.getValue()).setRenderMode(paramInt2);
				}
			} finally {
				this.sessionLock.unlock();
			}
		}

		return 0;
	}

	/**
	 * Only the first call with a non-null activity and surface creates the capture. Later calls
	 * return 0 and change nothing.
	 */
	public int startPreview(Activity paramActivity, SurfaceView paramSurfaceView, int paramInt1,
			int paramInt2, boolean paramBoolean) {
		int i = 0;

		if ((null == this.capture) && (null != paramActivity) && (null != paramSurfaceView)) {
			this.capture = new CameraCapture();

			this.capture.setCallback(this);

			applyResolution(this.profile);

			i = this.capture.startCapture(paramInt1, paramInt2, paramActivity, paramBoolean,
					paramSurfaceView);

			this.activity = paramActivity;

			this.remoteSurface = paramSurfaceView;
			if (i == 1) {
				this.profile = paramInt1;
				this.bitrate = paramInt2;
				this.mirrored = paramBoolean;
			}
			requestKeyFrame();
		}

		return i;
	}

	/**
	 * A null sink returns -4524. Decode workers get indexes 0 to decodeThreadCount - 1, then the
	 * render loops start.
	 */
	public int start(FrameDecoder paramFrameDecoder) {
		int i = 0;

		this.sink = paramFrameDecoder;

		if (null == this.sink)
			return -4524;
		try {
			applyResolution(this.profile);

			this.encoding = true;

			for (int j = 0; j < this.decodeThreadCount; ++j) {
				Thread localThread = new Thread(new VideoDecodeTask(this, j));

				this.workers.add(localThread);
				localThread.start();
			}

			for (int j = 0; j < this.encodeThreadCount; ++j) {
				Thread localThread = new Thread(new RenderLoop(this, j));

				this.workers.add(localThread);
				localThread.start();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
			i = -5536;
		}

		return i;
	}

	/**
	 * Makes this the local session. Always returns -5536.
	 */
	public int startSession(String paramString, long paramLong1, byte paramByte, int paramInt,
			Activity paramActivity, SurfaceView paramSurfaceView1, SurfaceView paramSurfaceView2) {
		this.activeKey = DeviceUtil.pack(paramLong1, (byte) 1, paramByte);
		this.activity = paramActivity;
		this.localSurface = paramSurfaceView1;
		addSession(true, paramString, paramLong1, paramByte, paramInt, paramActivity,
				paramSurfaceView1, paramSurfaceView2);

		return -5536;
	}

	public int updateSession(String paramString, long paramLong1, long paramLong2, byte paramByte,
			Activity paramActivity, SurfaceView paramSurfaceView1, SurfaceView paramSurfaceView2) {
		long l = DeviceUtil.pack(paramLong2, (byte) 1, paramByte);

		// Equal keys mean the update is for the local session, which becomes active.
		if (paramLong1 == paramLong2) {
			this.localSurface = paramSurfaceView1;
			this.activity = paramActivity;
			this.activeKey = l;
		}

		H264Decoder localH264Decoder = getDecoder(l, null);

		if (null != localH264Decoder)
			localH264Decoder.setSurface(null, paramSurfaceView1);
		VideoRender localVideoRender = getSession(l);

		if (null != localVideoRender) {
			localVideoRender.setView(paramString, paramActivity, paramSurfaceView1, paramSurfaceView2);
		}

		return -5536;
	}

	/**
	 * Always returns 0. A key without a decoder is ignored and exceptions are printed.
	 */
	public int decodeData(byte[] paramArrayOfByte, int paramInt1, int paramInt2, long paramLong,
			PacketHeader paramFrameHeader) {
		long l = System.currentTimeMillis();

		try {
			H264Decoder localH264Decoder = getDecoder(paramLong, "onrecvdata");

			try {
				if (null != localH264Decoder)
					localH264Decoder.putData(paramArrayOfByte, paramInt1, paramInt2, paramLong,
							paramFrameHeader);
			} finally {
				releaseDecoder(paramLong, "onrecvdata");
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		long l1 = System.currentTimeMillis() - l;

		return 0;
	}

	public void stop() {
		try {
			// Capture stops first so no new frames reach the encoder. Clearing running then ends
			// the worker loops.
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
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	@Override
	public void onSize(int paramInt1, int paramInt2, int paramInt3) {
		this.encodeLock.lock();
		try {
			if (null == this.encoder) {
				this.encoder = new H264Encoder();
				// Opened once on the first size report. Later reports are ignored until
				// releaseEncoder clears it. The third argument is seven times paramInt3, so 15
				// gives 105.
				this.encoder.open(paramInt1, paramInt2, paramInt3 * 7, 30, paramInt3);
			}
		} finally {
			this.encodeLock.unlock();
		}
	}

	public void setSessionParam(long paramLong, int paramInt) {
		VideoRender localVideoRender = getSession(paramLong);

		if (null != localVideoRender)
			localVideoRender.setLevel(paramInt);
	}

	public void setSessionName(long paramLong, String paramString) {
		this.sessionLock.lock();

		try {
			for (Iterator localIterator = this.sessions.entrySet().iterator(); localIterator
					.hasNext();) {
				Map.Entry localEntry = (Map.Entry) localIterator.next();

				long l = DeviceUtil.reencode(((Long) localEntry.getKey()).longValue());

				if ((l != paramLong) || (null == localEntry.getValue()))
					continue;
				((VideoRender) localEntry.getValue()).setMessage(paramString);
			}
		} finally {
			this.sessionLock.unlock();
		}
	}

	@Override
	public void onData(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
		try {
			boolean keyFrame = false;

			this.stateLock.lock();
			boolean encoding = false;
			boolean forceKey = false;
			try {
				encoding = this.encoding;
				// Read and cleared together, so one request forces one frame. A request is used up
				// even while encoding is off.
				forceKey = this.forceKeyFrame;
				this.forceKeyFrame = false;
			} finally {
				this.stateLock.unlock();
			}

			long tn = System.currentTimeMillis();

			// timestamp sums the milliseconds since the first frame. Frames at 1000, 1033 and 1066
			// ms give 0, 33 and 66.
			if (firstFrame) {
				firstFrame = false;
				lastFrameTime = tn;
			}
			timestamp += (int) (tn - lastFrameTime);

			lastFrameTime = tn;
			if (encoding) {
				// Output buffer of paramInt2 * paramInt3 bytes.
				byte[] encodedData = new byte[paramInt2 * paramInt3];

				int encodedSize = 0;
				short encWidth = 0;
				short encHeight = 0;

				this.encodeLock.lock();
				try {
					if (null != this.encoder) {
						encodedSize = this.encoder.encode(paramArrayOfByte, encodedData, forceKey ? 1
								: 0);
						encWidth = (short) this.encoder.getWidth();
						encHeight = (short) this.encoder.getHeight();
					}
				} finally {
					this.encodeLock.unlock();
				}

				// the high byte flags a key frame, the low 24 bits hold the size
				keyFrame = (encodedSize & 0xFF000000) > 0;

				// 16777215 is 0xFFFFFF. A result of 0x01000400 is a key frame of 1024 bytes.
				encodedSize &= 16777215;

				if (encoding && encodedSize > 0) {

					PacketHeader localFrameHeader = new PacketHeader();

					// Layout that MediaChannel.handleData reads: bodyLength holds the frame
					// counter, sequence the timestamp, and checksum and flags the width and
					// height.
					localFrameHeader.messageType = 3;

					localFrameHeader.bodyLength = (short) this.sequence;

					localFrameHeader.sequence = timestamp;

					localFrameHeader.compressed = keyFrame;
					localFrameHeader.checksum = ((short) encWidth);
					localFrameHeader.flags = ((short) encHeight);

					VideoRender localVideoRender = getSession(this.activeKey);

					if (null != localVideoRender) {

						// The local preview gets a copy of the first paramInt1 raw bytes, not the
						// encoded data.
						byte[] arrayOfByte = new byte[paramInt1];

						System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 0, paramInt1);

						Packet pkt = new Packet();
						pkt.header = localFrameHeader;
						pkt.body = arrayOfByte;
						localVideoRender.addFrame(pkt);
					}

					if (null != this.sink) {
						this.sink.decodeFrame(encodedData, encodedSize, localFrameHeader,
								this.activeKey);
					}
				}

				// Post-increment means 30001 is still used before the counter returns to 0.
				if (this.sequence++ > 30000)
					this.sequence = 0;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public int stopCapture() {
		if (null != this.capture) {
			// The encoder is released even when there is no capture.
			this.encoding = false;
			this.capture.stopCapture();
			this.capture.setCallback(null);
			this.capture = null;
			this.remoteSurface = null;
		}

		releaseEncoder();

		return 0;
	}

	/**
	 * An absent key is a no-op. Always returns 0.
	 */
	public int removeDecoder(long paramLong) {
		this.decoderLock.lock();
		try {
			if (this.decoders.containsKey(Long.valueOf(paramLong))) {
				H264Decoder localH264Decoder = (H264Decoder) this.decoders.get(Long.valueOf(paramLong));

				localH264Decoder.setCallback(null);
				localH264Decoder.close();
				this.decoders.put(Long.valueOf(paramLong), null);
				this.decoders.remove(Long.valueOf(paramLong));
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			this.decoderLock.unlock();
		}

		return 0;
	}

	public int closeSession(long paramLong, byte paramByte, Activity paramActivity,
			SurfaceView paramSurfaceView1, SurfaceView paramSurfaceView2) {
		removeSession(paramLong, paramByte, paramActivity, paramSurfaceView1, paramSurfaceView2);

		return 0;
	}

	/**
	 * Returns -5536 when no session matches.
	 */
	public int setSessionMute(long paramLong, byte paramByte, boolean paramBoolean) {
		long l = DeviceUtil.pack(paramLong, (byte) 1, paramByte);
		VideoRender localVideoRender = getSession(l);

		return null != localVideoRender ? localVideoRender.setPaused(paramBoolean) : -5536;
	}

	public int openSession(String paramString, long paramLong1, byte paramByte, int paramInt,
			Activity paramActivity, SurfaceView paramSurfaceView1, SurfaceView paramSurfaceView2) {
		addSession(false, paramString, paramLong1, paramByte, paramInt, paramActivity,
				paramSurfaceView1, paramSurfaceView2);

		return 0;
	}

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
