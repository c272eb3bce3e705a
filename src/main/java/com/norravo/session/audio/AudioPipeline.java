/*
 * Wraps one AudioStream handle made by start. Stream nodes are registered per room key with
 * addNode and removeNode, and incoming samples reach them through writeNodeData. The AudioPumpTask
 * thread started by start polls node levels through refreshNodeLevels and reads captured data.
 * mapLock guards nodeKeys, and stateLock guards activeKey, pendingRecord and localDisabled, which
 * the pump reads together under that lock. release clears running so the pump loop ends, destroys
 * the handle and forgets all nodes.
 */
package com.norravo.session.audio;

import com.base.surface.DeviceUtil;
import com.norvira.AudioStream;
import com.b.meeting.FrameReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Feeds per-node audio through AudioStream. nodeKeys maps stream node ids to room keys under
 * mapLock. A worker thread pumps captured data to callback.
 */
public class AudioPipeline {
	/**
	 * Guards nodeKeys in every method that reads or changes it.
	 */
	private ReentrantLock mapLock = null;
	AudioStream stream = null;
	private Thread worker = null;
	private long lastPollTime = 0;
	FrameReader callback = null;
	int streamHandle = -1;
	private int flags = 0;
	/**
	 * Maps the node id returned by AudioStream.AddNode (Integer) to the room key it serves (Long).
	 */
	HashMap nodeKeys = null;
	/**
	 * Last level reported per node id, so setLevel fires only when a node's level changes; only
	 * refreshNodeLevels touches it.
	 */
	HashMap nodeLevels = null;
	/**
	 * Copy of nodeKeys taken under mapLock, so the level loop can call into the stream without
	 * holding the lock.
	 */
	HashMap nodeSnapshot = null;
	/**
	 * Room key of the main node, or 0 when there is none; its level comes from GetLocalMax, and
	 * the pump tags outgoing audio with it.
	 */
	long activeKey = 0l;
	boolean running = true;
	/**
	 * Set by addNode and cleared by removeNode, both only when main is true; the pump sends
	 * captured audio only while it is set.
	 */
	boolean pendingRecord = false;
	boolean localDisabled = false;
	boolean playbackOff = false;
	ReentrantLock stateLock = null;

	public AudioPipeline() {
		nodeKeys = new HashMap();
		nodeLevels = new HashMap();
		nodeSnapshot = new HashMap();
		activeKey = 0l;
		stateLock = new ReentrantLock();
		mapLock = new ReentrantLock();
	};

	/**
	 * Linear scan over the values; returns the node id mapped to key, or -1 when no node has it.
	 */
	private int findNodeId(long key) {
		mapLock.lock();

		try {
			Iterator iter = nodeKeys.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();

				if (key == ((Long) entry.getValue()).longValue()) {
					return ((Integer) entry.getKey()).intValue();
				}
			}

			return -1;
		} finally {
			this.mapLock.unlock();
		}
	}

	/**
	 * Returns true if at least one changed level was found. With polls spaced 50 ms apart, a call
	 * at 1030 after a poll at 1000 does nothing, and a call at 1050 polls again.
	 */
	final boolean refreshNodeLevels() {
		long t = System.currentTimeMillis();
		boolean ret = false;

		// poll the levels at most every 50 ms
		if (t - this.lastPollTime >= 50l) {
			this.lastPollTime = t;

			this.mapLock.lock();

			try {
				this.nodeSnapshot.clear();
				this.nodeSnapshot.putAll(this.nodeKeys);
			} finally {
				this.mapLock.unlock();
			}
			Set nodeSet = this.nodeSnapshot.entrySet();

			for (Iterator iter = nodeSet.iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				int v = 0;

				// With no stream every level stays 0. The main node's level comes from the local
				// capture and stays 0 while localDisabled is set.
				if (this.stream != null) {
					if (((Long) entry.getValue()).longValue() != this.activeKey)
						v = this.stream.GetMax(this.streamHandle, ((Integer) entry.getKey())
								.intValue());
					else if (!this.localDisabled)
						v = this.stream.GetLocalMax(this.streamHandle);
				}

				// Levels of 0 or below are neither stored nor reported, so a silent node keeps its
				// last stored level. If node 2 reported 7, another 7 is skipped and 9 is stored
				// and reported.
				if (v > 0) {
					if ((this.nodeLevels.containsKey(entry.getKey()))
							&& (((Integer) this.nodeLevels.get(entry.getKey())).intValue() == v))
						continue;
					this.nodeLevels.put((Integer) entry.getKey(), Integer.valueOf(v));

					if (null != this.callback) {
						// The room key is re-encoded and packed with 1 and index 0 before it goes
						// to the callback.
						long id = DeviceUtil.reencode(((Long) entry.getValue()).longValue());

						long sid = DeviceUtil.pack(id, (byte) 1, (byte) 0);

						this.callback.setLevel(sid, v);
					}
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Flag 3 reads 1 while localDisabled is false, and flag 4 reads 1 while playbackOff is false;
	 * any other flag reads 0.
	 */
	public int queryFlag(int flag) {
		int i = 0;

		if (3 == flag) {
			this.stateLock.lock();
			try {
				if (!this.localDisabled)
					i = 1;
			} finally {
				this.stateLock.unlock();
			}
		} else {
			if ((4 != flag) || (this.playbackOff))
				return 0;

			i = 1;
		}

		return i;
	}

	/**
	 * Value 1 turns the flag on and 0 turns it off; other values and unknown flags change nothing.
	 * The result is 0 in every case.
	 */
	public int setFlag(int flag, int value) {
		if (3 == flag) {
			this.stateLock.lock();
			try {
				if (value == 1)
					this.localDisabled = false;
				else if (value == 0)
					this.localDisabled = true;
			} finally {
				this.stateLock.unlock();
			}
		} else if (4 == flag) {
			if (value == 1)
				this.playbackOff = false;
			else if (value == 0)
				this.playbackOff = true;
		}

		return 0;
	}

	/**
	 * The callback is stored before the null check. The AudioStream object is created once and
	 * reused by later calls, and an exception is printed and still returns 0.
	 */
	public int start(FrameReader callback) {
		this.callback = callback;

		if (null == this.callback)
			return -5536;
		try {
			if (null == this.stream) {
				this.stream = new AudioStream();
			}

			if (null == this.stream) {
				return -4524;
			}

			// A handle of -1 means creation failed, and no worker is started.
			this.streamHandle = this.stream.Create(0);
			if (this.streamHandle == -1) {
				return -5536;
			}

			this.worker = new Thread(new AudioPumpTask(this));
			this.worker.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A room key that already has a node returns that id and changes nothing. Without a stream or
	 * handle, rs stays -1 and no node is stored, but a main call has already set activeKey and
	 * pendingRecord.
	 */
	public int addNode(boolean main, long roomId) {
		int rs = findNodeId(roomId);

		if (rs == -1) {
			if (main) {
				this.stateLock.lock();
				try {
					this.activeKey = roomId;
					this.pendingRecord = main;
				} finally {
					this.stateLock.unlock();
				}
			}

			if ((null != this.stream) && (-1 != this.streamHandle))
				rs = this.stream.AddNode(this.streamHandle);
			if (-1 != rs) {
				this.mapLock.lock();
				try {
					this.nodeKeys.put(Integer.valueOf(rs), Long.valueOf(roomId));
				} finally {
					mapLock.unlock();
				}
			}
		}
		return rs;
	}

	/**
	 * Data for nodes not in nodeKeys is dropped, and everything is dropped while playbackOff is
	 * set.
	 */
	public int writeNodeData(byte[] samples, int length, int nodeId, int timeStamp) {
		if (this.playbackOff)
			return 0;

		if (null != this.stream) {
			int t = 0;

			// Only the membership test holds mapLock; the stream write runs after it is released.
			this.mapLock.lock();
			try {
				if (this.nodeKeys.containsKey(Integer.valueOf(nodeId))) {
					t = 1;
				}
			} finally {
				this.mapLock.unlock();
			}

			if (0 != t)
				this.stream.WriteData(this.streamHandle, nodeId, samples, length);
		}
		return 0;
	}

	/**
	 * running and callback are cleared first, so the pump stops sending before the handle is
	 * destroyed. The worker is not joined and leaves at its next loop check.
	 */
	public void release() {
		this.stateLock.lock();
		try {
			this.running = false;
			this.callback = null;
		} finally {
			this.stateLock.unlock();
		}

		if (this.stream != null) {
			if (this.streamHandle != -1) {
				this.stream.Destroy(this.streamHandle);
			}
			this.stream = null;
		}
		this.streamHandle = -1;

		this.mapLock.lock();
		try {
			this.nodeKeys.clear();
		} finally {
			mapLock.unlock();
		}
		this.activeKey = 0L;

		this.worker = null;
	}

	/**
	 * A main call clears activeKey and pendingRecord whatever roomId is. The node leaves nodeKeys
	 * even when the stream call is skipped.
	 */
	public void removeNode(int nodeId, boolean main, long roomId) {
		if (main) {
			this.stateLock.lock();
			try {
				this.activeKey = 0l;
				this.pendingRecord = false;
			} finally {
				this.stateLock.unlock();
			}
		}

		if ((this.stream != null) && (-1 != this.streamHandle))
			this.stream.RemoveNode(this.streamHandle, nodeId);
		this.mapLock.lock();
		try {
			this.nodeKeys.remove(Integer.valueOf(nodeId));
		} finally {
			this.mapLock.unlock();
		}
	}
}
