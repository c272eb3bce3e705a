package com.norravo.session;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;

import com.base.config.PacketHeader;
import com.base.surface.DeviceUtil;
import com.base.surface.ProtoBuffer;
import com.ralsaren.callback.ConfMediaCodec;
import com.b.meeting.FrameDecoder;
import com.b.meeting.FrameReader;
import com.b.meeting.MeetingControl;
import com.norravo.session.audio.AudioPacketInfo;
import com.norravo.session.audio.AudioPipeline;
import com.norravo.session.video.VideoPipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class MediaManager implements FrameReader,MeetingControl, FrameDecoder {
	private boolean localMode = false;
	AudioPipeline audioPipeline = null;
	VideoPipeline videoPipeline = null;
	ConfMediaCodec transport = null;
	HashMap sessions = new HashMap();
	ArrayList priorityQueues = new ArrayList();
	private ReentrantLock priorityLock = new ReentrantLock();
	long firstRemoteId = 0;

	boolean videoRunning = true;
	private Thread videoThread = new Thread(new VideoWorker(this));
	boolean audioRunning = true;
	private Thread audioThread = new Thread(new AudioWorker(this));
	LinkedList audioPacketPool = new LinkedList();
	LinkedList audioQueue = new LinkedList();
	ReentrantLock audioPoolLock = new ReentrantLock();
	ReentrantLock audioQueueLock = new ReentrantLock();
	LinkedList videoPacketPool = new LinkedList();
	LinkedList videoQueue = new LinkedList();
	ReentrantLock videoPoolLock = new ReentrantLock();
	ReentrantLock videoQueueLock = new ReentrantLock();

	private int openSession(long currentUserPid, long sessionId) {
		BaseChannel channel = null;
		int result = 0;
		if (!sessions.containsKey(sessionId)) {
			channel = new MediaChannel(this.transport, DeviceUtil.reencode(sessionId), DeviceUtil.extractByte(sessionId),
					(byte) DeviceUtil.extractLow24(sessionId), this);
			assert channel != null;
			channel.open();
			this.sessions.put(sessionId, channel);
		} else {
			channel = (BaseChannel) this.sessions.get(sessionId);
			if (channel != null)result = -5479;
		}

		if (channel == null) result = -5536;
		else {
			channel.setReady(false);


			if (currentUserPid != DeviceUtil.reencode(sessionId)) {
				short priority = assignPriority(sessionId);
				channel.handleEvent(priority);
			}

			long currentTime = this.transport.getSelfId();
			if (DeviceUtil.reencode(sessionId) == currentTime) {
				if (DeviceUtil.extractByte(sessionId) == 1) {
					byte[] data_ = new byte[128];
					ProtoBuffer out = new ProtoBuffer(data_, data_.length, false);
					out.writeByte((byte)1);
					out.writeByte((byte)DeviceUtil.extractLow24(sessionId));
					out.writeInt(1);
					this.transport.postEvent(47001, data_, out.getPosition());
				}

			}
		}

		return result;
	}
	private int updateSession(long currentUserPid, long fullSessionId, String context) {
		BaseChannel channel = null;
		long normalizedKey = DeviceUtil.pack(DeviceUtil.reencode(fullSessionId), DeviceUtil.extractByte(fullSessionId),
				(byte) 0);
		if (1 != DeviceUtil.extractLow24(fullSessionId)) {

			if (this.sessions.containsKey(normalizedKey)) channel = (BaseChannel) this.sessions.get(normalizedKey);
			if (channel == null) {

				if (DeviceUtil.reencode(normalizedKey) != this.transport.getSelfId() && firstRemoteId == 0)
					firstRemoteId = normalizedKey;
				channel = new RegisteredChannel(this.transport, DeviceUtil.reencode(normalizedKey),
						DeviceUtil.extractByte(normalizedKey), (byte) 0, this);


				assert channel != null;
				channel.open();
				this.sessions.put(normalizedKey, channel);
			}

			assert channel != null;

			channel.setFlagBit((byte) DeviceUtil.extractLow24(fullSessionId));

		}
		return 0;
	}
	private int applyCommand(long currentUserPid, short level, short priority, short command) {
		switch (level) {
		case 5: {

			Set eset = this.sessions.entrySet();
			Iterator it = eset.iterator();
			while (it.hasNext()) {
				Entry entry = (Entry) it.next();
				long id = (Long) entry.getKey();
				BaseChannel channel = (BaseChannel) entry.getValue();
				if (1 == channel.getType()) {

					if (currentUserPid != channel.getId()) {
						short leveltmp = assignPriority(channel.getKey());
						if (leveltmp == priority) {
							channel.handleEvent(priority);
						}
					}
				}
			}
			break;
		}
		}
		return 0;
	}
	private int closeSession(long currentUserPid, long fullSessionId) {
		destroySession(currentUserPid, fullSessionId);

		return 0;
	}
	private int releaseSession(long currentUserPid, long fullSessionId) {

		dropSessionRef(currentUserPid, fullSessionId);

		return 0;
	}
	private void destroyAllSessions() {

		ArrayList removeKeys = new ArrayList();
		Set eset = this.sessions.entrySet();
		for (Iterator it = eset.iterator(); it.hasNext();) {
			Entry entry = (Entry) it.next();
			removeKeys.add((Long) entry.getKey());
		}

		for (Iterator it = removeKeys.iterator(); it.hasNext();) {
			Long removekey = (Long) it.next();
			destroySession(this.transport.getSelfId(), removekey);
		}
	}
	private int destroySession(long currentUserPid, long fullSessionId) {

		Log.d("mediamanager",
				String.format("OnRemovesession: id=%d-%d removeid=%d-%d type=%d(%s-%d)  ulRemoveid=%d\r\n",
						DeviceUtil.getHighInt(currentUserPid), DeviceUtil.getLowInt(currentUserPid),
						DeviceUtil.extractHigh(fullSessionId), DeviceUtil.reencode(fullSessionId),
						DeviceUtil.extractByte(fullSessionId),
						DeviceUtil.extractByte(fullSessionId) == 0 ? "Audio" : "Video",
						DeviceUtil.extractLow24(fullSessionId), fullSessionId));

		BaseChannel channel = (BaseChannel) this.sessions.remove(fullSessionId);
		if (channel != null) {
			switch (channel.getType()) {
			case 1: {
				removeFromPriority(fullSessionId);

				channel.close();
				long currentTime = this.transport.getSelfId();
				if (DeviceUtil.reencode(fullSessionId) == currentTime) {
					byte[] data_ = new byte[128];
					ProtoBuffer out = new ProtoBuffer(data_, data_.length, false);
					out.writeByte((byte)1);
					out.writeByte((byte)DeviceUtil.extractLow24(fullSessionId));
					out.writeInt(0);
					this.transport.postEvent(47001, data_, out.getPosition());
				}
				break;
			}
			case 0:
				channel.close();
				break;
			default:
				assert (false);
				break;
			}
		}

		return 0;
	}
	private int setSessionMode(long currentUserPid, long fullSessionId) {

		return updateSession(currentUserPid, fullSessionId, "");
	}

	static int dispatch(MediaManager manager, byte[] params, int length) {
		return manager.dispatchData(params, length);
	}

	private int dropSessionRef(long currentUserPid, long sessionId) {
		BaseChannel channel = null;

		assert DeviceUtil.extractByte(sessionId) == 0;
		long normalizedKey = DeviceUtil.pack(DeviceUtil.reencode(sessionId), (byte) 0, (byte) 0);
		if (this.sessions.containsKey(normalizedKey)) {

			channel = (BaseChannel) this.sessions.get(normalizedKey);
			assert channel != null;

			channel.clearFlagBit((byte) DeviceUtil.extractLow24(sessionId));

			if (channel.getFlags() == 0) destroySession(currentUserPid, normalizedKey);
		}

		return 0;
	}

	private void removeFromPriority(long sessionId) {
		this.priorityLock.lock();
		try {
			boolean exists = false;
			short i;
			for (i = 0; i < 4; i++) {
				LinkedList list = (LinkedList) this.priorityQueues.get(i);
				Iterator it = list.iterator();
				while (it.hasNext()) {
					Long key = (Long) it.next();
					if (key == sessionId) {
						list.remove((Long) sessionId);
						exists = true;
						break;
					}
				}
				if (exists) break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.priorityLock.unlock();
		}

		return;
	}

	// Returns the queue already holding the id, otherwise adds it to the shortest queue.
	private short assignPriority(long sessionId) {
		short result = 0;
		this.priorityLock.lock();
		try {
			short i;
			int minpri = 255;
			for (i = 0; i < 4; i++) {
				LinkedList list = (LinkedList) this.priorityQueues.get(i);
				Iterator it = list.iterator();
				while (it.hasNext()) {
					Long key = (Long) it.next();
					if (key == sessionId) {
						return i;
					}
				}
				if (minpri > list.size()) {
					minpri = list.size();
					result = i;
				}
			}
			assert result >= 0 && result < 4;
			LinkedList list = (LinkedList) this.priorityQueues.get(result);
			list.add(sessionId);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.priorityLock.unlock();
		}

		return result;
	}
	private int syncSessions(byte[] params, int length) {
		ProtoBuffer buffer = new ProtoBuffer(params, length, true);
		buffer.readInt();

		ArrayList sidlist = new ArrayList();
		int count = buffer.readVarint();
		if (!isCountWithin(count, buffer)) return -1;
		for (int i = 0; i < count; i++)
			sidlist.add(buffer.readLong());
		ArrayList setsidlist = new ArrayList();
		count = buffer.readVarint();
		if (!isCountWithin(count, buffer)) return -1;
		for (int i = 0; i < count; i++)
			setsidlist.add(buffer.readByte());
		ArrayList siplist = new ArrayList();
		count = buffer.readVarint();
		if (!isCountWithin(count, buffer)) return -1;
		for (int i = 0; i < count; i++)
			siplist.add(buffer.readString(false));
		ArrayList synclist = new ArrayList();

		if (buffer.remaining() > 0) {
			count = buffer.readVarint();
			if (!isCountWithin(count, buffer)) return -1;
			for (int i = 0; i < count; i++)
				synclist.add(buffer.readLong());
		}


		HashMap m = new HashMap();
		m.putAll(this.sessions);
		Set eset = m.entrySet();
		for (Iterator it = eset.iterator(); it.hasNext();) {
			Entry entry = (Entry) it.next();
			Long key = (Long) entry.getKey();

			if (DeviceUtil.reencode(key) == this.transport.getSelfId())

				if (1 == DeviceUtil.extractByte(key)) {

					boolean found = false;
					for (int i = 0; i < synclist.size(); i++) {
						if (key.equals(synclist.get(i))) {
							found = true;
							break;
						}
					}
					if (!found) {

						destroySession(this.transport.getSelfId(), key);
					}
				}
		}


		for (int i = 0; i < sidlist.size() && i < setsidlist.size(); i++) {

			if (((Byte) setsidlist.get(i) & 1) != 0) {
				setSessionMode(0, (Long) sidlist.get(i));

				if (this.transport != null) {
					byte[] data_ = new byte[128];
					ProtoBuffer out = new ProtoBuffer(data_, data_.length, false);
					out.writeShort((short) 0);
					out.writeLong(this.transport.getSelfId());
					out.writeLong((Long) sidlist.get(i));
					this.transport.postEvent(45217, data_, out.getPosition());
				}
			}
		}
		for (int i = 0; i < synclist.size(); i++) {
			long removekey = (Long) synclist.get(i);
			// A session that already has a channel keeps it.
			if (this.sessions.containsKey(removekey)) continue;

			MediaChannel channel = new MediaChannel(this.transport, DeviceUtil.reencode(removekey),
					DeviceUtil.extractByte(removekey), (byte) DeviceUtil.extractLow24(removekey), this);

			assert channel != null;
			this.sessions.put(removekey, channel);

		}

		return 0;
	}
	// Every list element occupies at least one byte of the remaining message.
	private static boolean isCountWithin(int count, ProtoBuffer buffer) {
		return count >= 0 && count <= buffer.remaining();
	}

	private int dispatchData(byte[] params, int length) {
		ProtoBuffer buffer = new ProtoBuffer(params, length, true);
		buffer.readInt();
		BaseChannel channel = null;
		long key = buffer.readLong();

		if (this.sessions.containsKey(key)) {
			channel = (BaseChannel) this.sessions.get(key);
			if (channel != null) {
				return channel.handleData(params, length);
			}
		} else {

			Log.d("err_avdata", String.format("error data, id=%d-%d type=%s index=%d\r\n", DeviceUtil.extractHigh(key),
					DeviceUtil.reencode(key), DeviceUtil.extractByte(key) == 0 ? "A" : "V",
					DeviceUtil.extractLow24(key)));
		}

		return 0;
	}

	private void stopSessions() {
		Set eset = this.sessions.entrySet();
		for (Iterator it = eset.iterator(); it.hasNext();) {
			Entry entry = (Entry) it.next();
			((BaseChannel) entry.getValue()).release();
		}
	}

	@Override
	public int controlEncoding(byte index, int value) {
		int result = 0;
		if (null == this.videoPipeline) result = -5536;
		else {
			long keycapture = DeviceUtil.pack(this.transport.getSelfId(), (byte) 0, (byte) 1);
			if (this.sessions.containsKey(keycapture)) {
				byte[] data_ = new byte[128];
				ProtoBuffer out = new ProtoBuffer(data_, data_.length, false);
				out.writeByte((byte)1);
				out.writeByte((byte)DeviceUtil.extractLow24(keycapture));
				out.writeInt(value);
				this.transport.postEvent(47001, data_, out.getPosition());

			}

			result = this.videoPipeline.controlEncoding(index, value);
		}
		return result;
	}

	@Override
	public int startCapture(byte index, int resolution, int fps, boolean frontCamera) {
		int result = 0;
		if (null == this.videoPipeline) result = -4524;
		else result = this.videoPipeline.startCapture(index, resolution, fps, frontCamera);
		return result;
	}

	@Override
	public int stopVideoSession(byte index, Activity activity, SurfaceView sfView, SurfaceView remoteSfView) {
		int result = 0;
		if (null == this.videoPipeline) result = -5536;
		else result = this.videoPipeline.stopSession(this.transport.getSelfId(), index, activity, sfView, remoteSfView);
		return result;
	}

	@Override
	public int setAudioFlag(int flag, int value) {
		int result = 0;

		if (this.audioPipeline != null) {
			this.audioPipeline.setFlag(flag, value);
		} else result = -5536;

		return result;
	}

	@Override
	public int queryAudioFlag(int flag) {
		int result = -1;

		if (this.audioPipeline != null) result = this.audioPipeline.queryFlag(flag);

		return result;
	}

	@Override
	public int dispatchMessage(int type, byte[] params, int length) {
		int result = 0;
		if (3001 == type) result = enqueueVideo(params, length);
		else if (3000 == type) result = enqueueAudio(params, length);
		else if (3004 == type) {
			result = syncSessions(params, length);
		} else if (45204 == type) {

			ProtoBuffer buffer = new ProtoBuffer(params, length, true);
			long currentId = buffer.readLong();
			long sessionId = buffer.readLong();
			result = openSession(currentId, sessionId);
		} else if (45207 == type) {
			ProtoBuffer buffer = new ProtoBuffer(params, length, true);
			long currentId = buffer.readLong();
			long fullSessionId = buffer.readLong();
			result = closeSession(currentId, fullSessionId);
		} else if (45209 == type) {
			ProtoBuffer buffer = new ProtoBuffer(params, length, true);
			long currentId = buffer.readLong();
			long fullSessionId = buffer.readLong();
			result = destroySession(currentId, fullSessionId);
		} else if (45218 == type || 45217 == type) {
			ProtoBuffer buffer = new ProtoBuffer(params, length, true);
			long currentId = buffer.readLong();
			long fullSessionId = buffer.readLong();
			if (45218 == type) result = releaseSession(currentId, fullSessionId);
			else result = setSessionMode(currentId, fullSessionId);
		} else if (45000 == type || 45003 == type) {
			ProtoBuffer buffer = new ProtoBuffer(params, length, true);
			long currentId = buffer.readLong();
			short value1 = buffer.readShort();
			short value2 = buffer.readShort();
			short value3 = buffer.readShort();
			if (45000 == type) result = applyCommand(currentId, value1, value2, value3);
			else if (45003 == type) result = closeSessionsForUser(currentId, value1, value2, value3);
		}
		return result;
	}

	private int closeSessionsForUser(long currentUserPid, short category, short level, short result) {

		if (category == 0) {
			boolean islocal = false;
			if (this.transport != null && this.transport.getSelfId() == currentUserPid) islocal = true;
			HashMap m = new HashMap();
			m.putAll(this.sessions);
			Set eset = m.entrySet();
			Iterator it = eset.iterator();
			while (it.hasNext()) {
				Entry entry = (Entry) it.next();
				long curid = (Long) entry.getKey();
				if (islocal || DeviceUtil.reencode(curid) == currentUserPid) {
					destroySession(currentUserPid, curid);
				}
			}
		}
		return 0;
	}

	@Override
	public void setTitle(long fullSessionId, String name) {
		if (null != this.videoPipeline) this.videoPipeline.setSessionName(fullSessionId, name);
		return;
	}

	@Override
	public int sendAudio(byte[] data, int dataLength, AudioPacketInfo info,
			long fullSessionId) {
		if (this.sessions.containsKey(fullSessionId)) {

			byte[] data_ = new byte[dataLength + 64];
			ProtoBuffer out = new ProtoBuffer(data_, data_.length, false);
			out.writeInt(this.transport.getRoomId());
			out.writeLong(fullSessionId);
			out.writeByte(info.payloadType);
			out.writeShort(info.sequence);
			out.writeInt(info.timestamp);

			out.writeBytes(data, dataLength);
			this.transport.sendOnChannel('\u0001', (short) 0, (short) 3000, data_,
					out.getPosition(), false);
		}

		return 0;
	}

	@Override
	public int sendVideo(byte[] data, int dataLength, PacketHeader header, long fullSessionId) {

		byte[] data_ = new byte[dataLength + 64];
		ProtoBuffer out = new ProtoBuffer(data_, data_.length, false);
		out.writeInt(this.transport.getRoomId());
		out.writeLong(fullSessionId);
		out.writeByte(header.messageType);
		out.writeBoolean(header.keyFrame);
		out.writeShort((short) header.frameNumber);
		out.writeInt(header.timestamp);
		if (header.keyFrame) {
			out.writeShort(header.width);
			out.writeShort(header.height);
		}
		out.writeBytes(data, dataLength);
		this.transport.sendVideoOnChannel('\u0005',
				(short) (byte) DeviceUtil.extractLow24(fullSessionId), (short) 3001, data_,
				out.getPosition(), false, header);
		return 0;
	}

	@Override
	public int createDecoder(long fullSessionId) {
		int result = 0;
		if (null != this.videoPipeline) {
			result = this.videoPipeline.createDecoder(fullSessionId);
		} else {
			result = -5499;
		}
		return result;
	}

	@Override
	public int controlVideoSession(long fullSessionId, int command, int mode) {
		int result = 0;

		if (this.videoPipeline != null) {
			result = this.videoPipeline.controlSession(fullSessionId, command, mode);
		} else {
			result = -5536;
		}
		return result;
	}

	@Override
	public int closeVideoSession(long id, byte index, Activity activity, SurfaceView sfView, SurfaceView remoteSfView) {
		int result = 0;
		if (null == this.videoPipeline) result = -5536;
		else result = this.videoPipeline.closeSession(id, index, activity, sfView, remoteSfView);
		return result;
	}

	@Override
	public int startPreview(Activity activity, SurfaceView preview, int resolution, int fps, boolean frontCamera) {
		int result = 0;
		if (null == this.videoPipeline) result = -4524;
		else {
			result = this.videoPipeline.startPreview(activity, preview, resolution, fps, frontCamera);
			if (result != 0) return result;

		}
		return result;
	}

	@Override
	public int setVideoVisible(long fullSessionId, byte index, boolean visible) {
		int result = 0;
		if (null == this.videoPipeline) result = -5536;
		else {
			result = this.videoPipeline.setSessionPlay(fullSessionId, index, visible);
		}
		return result;
	}

	@Override
	public int start(ConfMediaCodec callback) {
		int result = 0;
		this.transport = callback;
		assert this.transport != null;
		for (short i = 0; i < 4; i++) {
			this.priorityQueues.add(new LinkedList());
		}

		this.audioPipeline = new AudioPipeline();
		assert this.audioPipeline != null;
		this.audioPipeline.start(this);
		this.videoPipeline = new VideoPipeline();
		this.videoPipeline.start(this);
		if (this.audioThread != null) this.audioThread.start();
		if (this.videoThread != null) this.videoThread.start();
		return result;
	}

	@Override
	public int setVideoWatched(long fullSessionId, byte index, boolean watched) {
		int result = 0;
		if (null == this.videoPipeline) result = -5536;
		else {
			result = this.videoPipeline.setSessionWatched(fullSessionId, index, watched);
		}
		return result;
	}

	@Override
	public int setLevel(long fullSessionId, int value) {
		int result = 0;
		if (localMode) {

			if (this.transport != null) {
				byte[] data_ = new byte[32];
				ProtoBuffer out = new ProtoBuffer(data_, data_.length, false);
				out.writeLong(fullSessionId);
				out.writeInt(value);
				this.transport.postEvent(47002, data_, out.getPosition());
			}
		} else {

			if (null != this.videoPipeline) this.videoPipeline.setSessionLevel(fullSessionId, value);

		}
		return result;
	}

	@Override
	public int removeDecoder(long fullSessionId) {
		int result = 0;
		if (null == this.videoPipeline) result = -5499;
		else {
			result = this.videoPipeline.removeDecoder(fullSessionId);
		}
		return result;
	}

	@Override
	public int updateVideoSession(String name, long id, byte index, Activity activity, SurfaceView sfView, SurfaceView remoteSfView) {
		int result = 0;
		if (null == this.videoPipeline)

			result = -4524;
		else {
			result = this.videoPipeline.updateSession(name, this.transport.getSelfId(), id, index, activity,
					sfView, remoteSfView);
		}
		return result;
	}

	@Override
	public int openVideoSession(String name, long id, byte index, int renderMode, Activity activity, SurfaceView sfView,
			SurfaceView remoteSfView) {
		int result = 0;
		if (null == this.videoPipeline)

			result = -5536;
		else {

			result = this.videoPipeline.openSession(name, id, index, renderMode, activity, sfView,
					remoteSfView);
		}
		return result;
	}

	@Override
	public int startVideoSession(String name, byte index, int renderMode, Activity activity, SurfaceView sfView, SurfaceView remoteSfView) {
		int result = 0;
		if (null == this.videoPipeline) result = -5536;
		else {
			result = this.videoPipeline.startSession(name, this.transport.getSelfId(), index, renderMode, activity, sfView,
					remoteSfView);
		}
		return result;
	}

	public int enqueueAudio(byte[] params, int length) {
		if (length > 3200) return 0;
		AudioQueueEntry frm = null;
		this.audioPoolLock.lock();
		try {

			if (this.audioPacketPool.size() > 0) frm = (AudioQueueEntry) this.audioPacketPool.removeFirst();
		} finally {
			this.audioPoolLock.unlock();
		}

		if (frm == null) frm = new AudioQueueEntry(this);
		if (frm != null) {
			frm.length = length;
			frm.data = params;
			this.audioQueueLock.lock();
			try {
				this.audioQueue.add(frm);
			} finally {
				this.audioQueueLock.unlock();
			}
		}
		return 0;
	}

	public int enqueueVideo(byte[] params, int length) {
		VideoQueueEntry pkt = null;
		this.videoPoolLock.lock();
		try {

			if (this.videoPacketPool.size() > 0) pkt = (VideoQueueEntry) this.videoPacketPool.removeFirst();
		} finally {
			this.videoPoolLock.unlock();
		}

		if (pkt == null) pkt = new VideoQueueEntry(this);
		if (pkt != null) {
			pkt.length = length;
			pkt.data = params;
			this.videoQueueLock.lock();
			try {
				this.videoQueue.add(pkt);
			} finally {
				this.videoQueueLock.unlock();
			}
		}
		return 0;
	}

	public AudioPipeline getAudioPipeline() { return this.audioPipeline; }

	public VideoPipeline getVideoPipeline() { return this.videoPipeline; }

	@Override
	public void release() {
		this.videoRunning = false;
		this.audioRunning = false;
		// The worker threads are not joined; they exit once their running flag is cleared.
		if (this.audioThread != null) {
			try {
				this.audioThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (this.videoThread != null) {
			this.videoThread = null;
		}
		this.audioPoolLock.lock();
		try {
			this.audioPacketPool.clear();
		} finally {
			this.audioPoolLock.unlock();
		}
		this.audioQueueLock.lock();
		try {
			this.audioQueue.clear();
		} finally {
			this.audioQueueLock.unlock();
		}
		this.videoPoolLock.lock();
		try {
			this.videoPacketPool.clear();
		} finally {
			this.videoPoolLock.unlock();
		}
		this.videoQueueLock.lock();
		try {
			this.videoQueue.clear();
		} finally {
			this.videoQueueLock.unlock();
		}

		stopSessions();

		if (this.audioPipeline != null) {
			this.audioPipeline.release();
			this.audioPipeline = null;
		}
		if (this.videoPipeline != null) {
			this.videoPipeline.stop();
			this.videoPipeline = null;
		}
		destroyAllSessions();
	}

	@Override
	protected void finalize() { release(); }
}
