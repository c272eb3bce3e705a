/*
 * Routes incoming commands to a single screen-share session. dispatchMessage parses each payload
 * with ProtoBuffer, starts or stops the session on share and user commands, and queues frame data;
 * the worker later calls handleSessionData, which passes data only to a session whose encoded id
 * matches the payload's. Opening and stopping also post event 45240 or 45241 through the
 * connection, so setConnection has to come before any session can start. Gesture, view and enable
 * calls go to the display and return -5536 while none exists.
 */
package com.renvanix;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;

import com.base.surface.DeviceUtil;
import com.base.surface.LogFacade;
import com.base.surface.ProtoBuffer;
import com.ralsaren.callback.ConfMediaCodec;
import com.renvanix.api.ScreenShareApi;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds at most one session, its display and a worker thread that drains pduQueue. Only pduQueue
 * is guarded, by queueLock; session, display and running are used without a lock, running being
 * volatile so the worker sees it cleared.
 */
public class ScreenShareManager implements ScreenShareApi {
	
	volatile boolean running = false;
	private  Thread workerThread = null;
	ReentrantLock queueLock = new ReentrantLock();
	/**
	 * Raw list of FramePdu, appended by enqueueFrame and drained from the front by the worker.
	 */
	LinkedList pduQueue = new LinkedList();
	private ConfMediaCodec connection = null;
	private StreamChannel session = null;
	ShareDisplay display = null;

	/**
	 * Posts event 45241 whatever stopSession returned; the payload is a reserved short 0, this
	 * side's id and the encoded id, and only buffer.getPosition() bytes of the 256-byte array are
	 * sent.
	 */
	private int onStopSession(long id, long encodedId) {
		int ret = stopSession(id, encodedId);

		if (null != connection) {
			byte[] data = new byte[256];
			ProtoBuffer buffer = new ProtoBuffer(data, data.length, false);

			buffer.writeShort((short) 0); // 写入包头,保留
			buffer.writeLong(connection.getSelfId());
			buffer.writeLong(encodedId);
			connection.postEvent(
					45241,
					data, buffer.getPosition());
		}

		return ret;
	}

	/**
	 * Logs connections of type 0 or 3, and for type 3 forwards event 0 to the session when the
	 * connecting id is not the sharer's own; always returns 0.
	 */
	private int onUserConnect(long id, short conntype, short userlevel, short device) {
		if (0 == conntype
		|| 3 == conntype
		) {
			Log.d("screensharemanager",
					String.format(
							".ScrshareBusi, OnUserconnect: id=%d-%d, conntype=%d, index=%d, nphandle=%d\r\n",
							DeviceUtil.getHighInt(id), DeviceUtil.getLowInt(id), conntype,
							userlevel, device));
		}

		if (3 == conntype) {
			if (null != session) {
				if (id != session.getId()) {
					session.handleEvent((short) 0);
				}
			}
		}

		return 0;
	}

	/**
	 * Only type-0 disconnects act: the session is stopped when the departing id is this side's own
	 * or the sharer's id recovered from the encoded id, and the frame queue is emptied whenever no
	 * session is left afterwards.
	 */
	private int onUserDisconnect(long id, short conntype, short userlevel, short device) {
		if (0 == conntype
		) {
			boolean isCurConn = connection != null && connection.getSelfId() == id;

			if (null != session) {
				long encodedId = session.getEncodedId();

				if (isCurConn
						|| id == DeviceUtil.reencode(encodedId)) {
					onStopSession(id, encodedId);
				}
			}

			if (null == session) {
				clearQueue();
			}
		}

		return 0;
	}

	/**
	 * Called from the worker for each queued frame: the leading 4-byte int is skipped and the
	 * following 8-byte encoded id picks the session; data for any other id is logged with that
	 * id's fields and yields 0.
	 */
	int handleSessionData(byte[] data, int len) {
		ProtoBuffer buffer = new ProtoBuffer(data, len, true);
		buffer.readInt();
		long encodeId = buffer.readLong();
		int ret = 0;

		if (null != session && session.getEncodedId() == encodeId) {
			ret = session.handleData(data, len);
		} else {
			LogFacade.log(2, 103,
					"err_scrdata",
					String.format("error data, id=%d-%d type=%s index=%d",
							DeviceUtil.extractHigh(encodeId),
							DeviceUtil.extractMiddle(encodeId),
							(DeviceUtil.extractByte(encodeId) == 3 ? "SCR" : "Error"),
							DeviceUtil.extractLow24(encodeId)));
		}

		return ret;
	}

	/**
	 * Returns -5536 without change after reset has cleared the connection. Creates the display and
	 * its decoder on first use. Returns -5486 without change while another encoded id is sharing.
	 * Otherwise it creates the session, sets running, and starts the worker if none is set.
	 */
	private int startSession(long id, long encodedId) {
		int ret = 0;

		if (null == connection) {
			return -5536;
		}

		if (null == display) {
			display = new ShareDisplay();
			display.open();
		}

		if (null != session && session.getEncodedId() != encodedId) { // 当前有别人在共享
			ret = -5486; // 别人正在共享
		} else {
			if (null == session) {
				session = new StreamChannel(connection, DeviceUtil.reencode(encodedId),
						DeviceUtil.extractByte(encodedId), (byte) 0, this);

			}

			assert (null != session);

			// Event 0 is forwarded only when the sharer is someone other than this side, as in
			// onUserConnect.
			if (connection.getSelfId() != session.getId()) {
				session.handleEvent((short) 0);
			}

			running = true;

			// An existing worker is reused; running is already true when a new one starts, so its
			// loop runs from the first check.
			if (workerThread == null) {
				workerThread = new Thread(new FrameDispatchTask(this));
				workerThread.start();
			}
		}

		return ret;
	}

	private int openSession(long id, long encodedId) {
		int ret = startSession(id, encodedId);
		if (null != connection) {
			byte[] data = new byte[256];
			ProtoBuffer buffer = new ProtoBuffer(data, data.length, false);

			buffer.writeShort((short) 0); // 写入包头,保留
			buffer.writeLong(connection.getSelfId());
			buffer.writeLong(encodedId);
			connection.postEvent(
					45240,
					data, buffer.getPosition());
		}
		return ret;
	}

	private void clearQueue() {
		queueLock.lock();
		try {
			pduQueue.clear();
		} finally {
			queueLock.unlock();
		}
	}

	private int closeSession(long id, long encodedId) {
		int ret = 0;

		if (null != session && session.getEncodedId() == encodedId) {
			// Clearing running ends the worker after its current pass; the thread is joined, so a
			// session opened next gets the only worker.
			running = false;

			if (null != workerThread) {
				try {
					workerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				workerThread = null;
			}

			session = null;

			if (null != display) {
				display.release();

				display = null;
			}

			// Runs after the session is cleared, dropping frames still queued for it.
			clearQueue();
		} else {
			ret = -5494;
		}

		return ret;
	}

	private int stopSession(long id, long encodeId) {
		assert (DeviceUtil.extractByte(encodeId) == 3);

		// Matches on encodeId, but closeSession receives an id rebuilt from the sharer's id with
		// type 3 and slot 0 and compares that one against the session again.
		long encodeId2 = DeviceUtil.pack(DeviceUtil.reencode(encodeId), (byte) 3, (byte) 0);
		if (null != session && session.getEncodedId() == encodeId) {
			return closeSession(id, encodeId2);
		} else {
			return -5494;
		}
	}

	@Override
	public int addPoint(float sx, float sy, float ex, float ey) {
		int ret;

		if (null != display) {
			display.addPoint(sx, sy, ex, ey);
			ret = 0;
		} else {
			ret = -5536;
		}

		return ret;
	}

	@Override
	public int addLine(float sx0, float sy0, float ex0, float ey0, float sx1, float sy1,
			float ex1, float ey1) {
		int ret;

		if (null != display) {
			display.addLine(sx0, sy0, ex0, ey0, sx1, sy1, ex1, ey1);
			ret = 0;
		} else {
			ret = -5536;
		}

		return ret;
	}
	
	@Override
	public int addTouch(int x, int y) {
		int ret;

		if (null != display) {
			display.addTouch(x, y);
			ret = 0;
		} else {
			ret = -5536;
		}

		return ret;
	}

	public ShareDisplay getDisplay() {
		return display;
	}

	@Override
	public long getShareId() {
		if (null != connection && null != session) {
			return session.getId();
		}

		return 0;
	}

	/*
	 * Handles an incoming command by its id.
	 */
	@Override
	public int dispatchMessage(int cmdId, byte[] data, int len) {
		int ret = 0;
		switch (cmdId) {
		// 5001 names the current sharer: a different active session is asked to stop first, then a
		// new one is opened only if no session remains and the id is non-zero, so an id of 0 only
		// ends sharing.
		case 5001:
		{
			ProtoBuffer buffer = new ProtoBuffer(data, len, true);

			buffer.readInt();
			long encodeId = buffer.readLong();

			if (null != session && session.getEncodedId() != encodeId) {
				onStopSession(session.getId(), session.getEncodedId());
			}

			if ((null == session) && (0 != encodeId)) {
				openSession(0, encodeId);
			}

			break;
		}

		case 5002: {// 数据处理
			// Only queues the data; the worker thread delivers it later, so dispatch returns
			// without waiting on the session.
			enqueueFrame(data, len);
			break;
			}

		case 45000: // 用户上线
		case 45003: // 下线
		{
			// Connect and disconnect payloads share one layout: an 8-byte id followed by three
			// shorts.
			ProtoBuffer buffer = new ProtoBuffer(data, len, true);

			long id = buffer.readLong();
			short conntype = buffer.readShort();
			short userlevel = buffer.readShort();
			short device = buffer.readShort();

			if (45000 == cmdId) {
				ret = onUserConnect(id, conntype, userlevel, device);
			} else if (45003 == cmdId) {
				ret = onUserDisconnect(id, conntype, userlevel, device);
			}

			break;
		}

		case 45240: // 打开视频
		case 45241: // 关闭视频
		{
			// Read as the peer id followed by the encoded id.
			ProtoBuffer buffer = new ProtoBuffer(data, len, true);

			long id = buffer.readLong();
			long encodeId = buffer.readLong();

			if (45240 == cmdId) {
				ret = openSession(id, encodeId);
			} else {
				ret = onStopSession(id, encodeId);
			}

			break;
		}

		default: {
			break;
		}
		}
		return ret;
	}

	/**
	 * Stores the caller's array itself, not a copy, so its contents must stay unchanged until the
	 * worker has handled it; always returns 0.
	 */
	public int enqueueFrame(byte[] data, int len) {
		FramePdu pdu = new FramePdu(this);

		if (null != pdu) {
			pdu.length = len;
			pdu.data = data;
			queueLock.lock();
			try {
				pduQueue.add(pdu);
			} finally {
				queueLock.unlock();
			}
		}

		return 0;
	}

	/**
	 * Clears running so the current worker leaves its loop, and drops the connection so
	 * startSession returns -5536 until setConnection runs again; forgetting the worker reference
	 * lets the next start create a new thread. Session and display are left as they are.
	 */
	@Override
	public void reset() {
		running = false;
		connection = null;
		workerThread = null;
	}

	@Override
	public int attachView(long id, Activity activity, SurfaceView view,String strurl) {
		int ret;

		if (null != display) {
			display.attachView(strurl,activity, view);
			ret = 0;
		} else {
			ret = -5536;
		}
		
		return ret;
	}

	@Override
	public int setConnection(ConfMediaCodec conn) {
		this.connection = conn;
		return 0;
	}

	@Override
	public int setShareEnabled(boolean status) {
		return (null != display) ? display.setReady(status) : -5536;
	}
	
}
