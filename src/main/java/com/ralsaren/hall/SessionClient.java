/*
 * Keeps a conference client's server channels open, sends its outgoing notices and fans incoming
 * packets out to registered listeners, and forwards room operations to a per-room handler. login
 * stores the credentials and server list and opens the type 0 channel through setServer, and start
 * launches the MessageEventLoop and HeartbeatLoop threads. sendPing reopens dead channels and
 * opens or closes the extra types 1, 5 and 3 to follow inRoom and mediaFlag. The handle methods
 * decode a payload, often keep it only when it names our own session sequence, and pass it to
 * broadcastPacket, while connection events queue 45000, 45002 and 45003 notices in pendingQueue
 * under queueLock. Each room operation borrows the ConfroomHandler for connectionId with getRoom
 * and returns it with releaseRoom, and the paused and connected flags sit behind their own locks
 * because other threads read them.
 */
package com.ralsaren.hall;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;

import com.base.crypto.Hasher;
import com.base.config.message.ConferenceInfo;
import com.base.config.message.RoomAttr;
import com.base.surface.DeviceUtil;
import com.base.surface.ProtoBuffer;
import com.base.surface.Unsigned;
import com.ralsaren.callback.ConfCommandSink;
import com.ralsaren.callback.ConfSession;
import com.ralsaren.callback.PduHandler;
import com.ralsaren.callback.PduSender;
import com.ralsaren.callback.RoomInfo;
import com.net.api.ClientManager;
import com.net.api.NetConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

public class SessionClient implements PduSender, ConfSession, ConfCommandSink {
	/**
	 * Every channel handle goes through session. stop() sets it to null, which is why most methods
	 * test it before use.
	 */
	private ClientNetMgr session = new ClientNetMgr();
	/**
	 * connector holds the room handlers keyed by room id. Each getRoom in this class is paired
	 * with a releaseRoom on the same id.
	 */
	private ConfHall connector = new ConfHall();
	/**
	 * Every broadcastPacket walks this list in insertion order while holding listenersLock.
	 */
	private LinkedList listeners = new LinkedList();
	/**
	 * Holds SendItem copies of outgoing notices and is filled only through queuePacket. It is
	 * package-private, so code elsewhere in the package can reach it, and it must be read under
	 * queueLock.
	 */
	LinkedList pendingQueue = new LinkedList();
	private String account;
	private String password;
	private String token;
	private ArrayList serverList = new ArrayList();
	private String serverHost;
	private int serverPort = 0;
	/**
	 * The current room id, where -1 means none. login and enterRoom set it, and
	 * handleCommandWithFlag sends connect info only when it is not -1.
	 */
	private int connectionId = -1;
	/**
	 * Despite its name, this holds the capacity taken from our own member record. start() passes
	 * it to connector.init.
	 */
	private long serverTime = 0;
	/**
	 * The int cast keeps only the low 32 bits of the construction time in milliseconds.
	 */
	private int timeSeed = (int) System.currentTimeMillis();
	private Random random = null;
	private int randomId = 0;
	/**
	 * Built once in the constructor. It is sent in connect info and in the cancel-enter message.
	 */
	private long clientId = 0;
	private int sessionFlags = 0;
	private boolean paused = false;
	private boolean inRoom = false;
	private String sessionKey;
	boolean running = true;
	boolean active = true;
	ReentrantLock queueLock = new ReentrantLock();
	private ReentrantLock listenersLock = new ReentrantLock();
	private Thread workerThread = null;
	private Thread pollThread = null;
	private int pollIndex = -1;
	private int pendingChannel = -1;
	/**
	 * Reset by login and package-private; nothing else in this class reads it.
	 */
	long lastPollTime = System.currentTimeMillis();
	private ReentrantLock stateLock = new ReentrantLock();
	/**
	 * Counts tolerated timeout reports in handleCommandWithFlag and is zeroed only when that
	 * method drops the connection.
	 */
	private int reconnectAttempts = 0;
	private boolean connected = false;
	private ReentrantLock pausedLock = new ReentrantLock();
	private boolean mediaFlag = false;
	private long startTime = System.currentTimeMillis();

	public SessionClient() {
		this.random = new Random();
		this.random.setSeed(System.currentTimeMillis());
		// Four random bytes, each 0 to 255, are shifted into place, so bytes 0x12, 0x34, 0x56 and
		// 0x78 give 0x12345678. Because the bytes never overlap, the additions act like ORs. A top
		// byte above 127 makes the int negative, which is why clientId masks it with 0xFFFFFFFFL
		// before joining it to the high half.
		this.randomId = (this.random.nextInt(0x100) << 24)
				+ (this.random.nextInt(0x100) << 16)
				+ (this.random.nextInt(0x100) << 8) + (this.random.nextInt(0x100));
		// time seed in the high half, random value in the low half
		this.clientId = ((long) this.timeSeed << 32) | (this.randomId & 0xFFFFFFFFL);
		
	}

	/**
	 * The arguments are reordered for broadcastPacket: i is passed as the length and data as the
	 * payload, unchanged.
	 */
	final int handleConnectResultPacket(int header, byte[] data, int i) {
		this.broadcastPacket(header, i, data);
		return 0;
	}

	/**
	 * Forwards the payload unchanged, with i as the length, and returns 0 whatever the listeners
	 * do.
	 */
	final int handleQueryVideoPacket(int header, byte[] data, int i) {
		this.broadcastPacket(header, i, data);
		return 0;
	}

	/**
	 * Builds a 6-byte notice of short 0, the channel type and the channel index, and queues it as
	 * 45003. handleCommand queues it when a channel goes down, unless paused.
	 */
	private int queueDisconnect(char index, short handle) {
		byte[] datax = new byte[128];
		ProtoBuffer buf = new ProtoBuffer(datax, datax.length, false);
		buf.writeShort((short) 0);
		buf.writeShort((short) index);
		buf.writeShort(handle);
		return this.queuePacket(45003, buf.getPosition(),
				datax);
	}

	/**
	 * Builds an 8-byte notice of the int status, the channel type and the channel index, and
	 * queues it as 45002 for handleCommandWithFlag.
	 */
	private int queueConnectResult(int i, char index, short handle) {
		byte[] datax = new byte[128];
		ProtoBuffer buf = new ProtoBuffer(datax, datax.length, false);
		buf.writeInt(i);
		buf.writeShort((short) index);
		buf.writeShort(handle);
		return this.queuePacket(45002,
				buf.getPosition(), datax);
	}

	/**
	 * The payload is a long and an int. The long is passed through DeviceUtil.reencode, and the 12
	 * rebuilt bytes are broadcast under 47002 instead of the incoming header i.
	 */
	int handleAckPacket(int i, byte[] data, int length) {
		ProtoBuffer datax = new ProtoBuffer(data, length, true);
		long l = datax.readLong();
		int value = datax.readInt();
		long encoded = DeviceUtil.reencode(l);
		byte[] out = new byte[32];
		ProtoBuffer buf = new ProtoBuffer(out, out.length, false);
		buf.writeLong(encoded);
		buf.writeInt(value);
		this.broadcastPacket(47002,
				buf.getPosition(), out);
		return 0;
	}

	/**
	 * Return codes are -5536 for a missing server host and 0, with nothing sent, while paused or
	 * disconnected. stateLock is held across connect and the 45000 notice, so setConnected and
	 * isConnected on other threads wait for both.
	 */
	private int openChannel(String host, int port, char type,
			short index) {
		int ret = -5536;
		if (host == null || host.isEmpty()) {
			return ret;
		}
		if (this.isPaused()) {
			return 0;
		}
		if (!this.isConnected()) {
			return 0;
		}
		this.stateLock.lock();
		try{
			if (this.session != null) {
				ret = this.session.connect(host, port, type, index);
				// The 45000 notice is queued whatever connect returned, so listeners see an
				// attempt even when it fails.
				queueConnect(type, index);
			}
		} finally {
			this.stateLock.unlock();
		}
		return ret;
	}

	/**
	 * The 8-byte payload holds only the session sequence. index and the value 364 go to sendRaw as
	 * its first two arguments, with the last argument true. Any exception is logged and leaves the
	 * result at -5536.
	 */
	private int sendStatus(short index) {
		int ret = -5536;
		try {
			if (this.session == null)
				return ret;
			byte[] datax = new byte[256];
			ProtoBuffer buf = new ProtoBuffer(datax, datax.length, false);
			buf.writeLong(this.session.getSessionSeq());
			ret = this.sendRaw(index, (short) 364,
					datax, buf.getPosition(), true);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Sends through the current room handler's sendRelay and returns -5536 when there is no
	 * connector or no room. setOwnFlag is its only caller here.
	 */
	private int dispatchPacket(short header, byte[] data, int length, boolean i) {
		int ret = -5536;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector
						.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.sendRelay(header, data, length, i);
					} catch (Throwable t) {
						// release on failure only; the normal path releases once below
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * The payload is copied, so callers may reuse their buffer. The header travels in cmd.
	 * Every add holds queueLock, so readers of pendingQueue must take it too. The result is 0 even
	 * when queuing fails.
	 */
	private int queuePacket(int header, int length, byte[] data) {
		try {
			SendItem item = new SendItem(this);
			item.cmd = header;
			item.length = length;
			item.data = new byte[length];
			System.arraycopy(data, 0, item.data, 0, length);
			this.queueLock.lock();
			try {
				this.pendingQueue.add(item);
			} finally {
				this.queueLock.unlock();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * The leading int and short are skipped. Then one 45200 notice is broadcast for each entry,
	 * where an entry is a long id, a string and a long that is ignored. Each notice carries short
	 * -5472, the id and the string, so a payload with two entries gives three broadcasts in all.
	 */
	int handleChatPacket(int i, byte[] data, int length) {
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		buf.readInt();
		buf.readShort();
		// This first broadcast sends the incoming header with length 0 and a null array, so
		// listeners must accept null data.
		this.broadcastPacket(i, 0, null);
		// The loop runs until ProtoBuffer reports no bytes left, so entries are read back to back
		// with no count field.
		while (buf.remaining() > 0) {
			long l = buf.readLong();
			String strx = buf.readString(false);
			buf.readLong();
			byte[] datax = new byte[256];
			ProtoBuffer out = new ProtoBuffer(datax, datax.length, false);
			out.writeShort((short) -5472);
			out.writeLong(l);
			out.writeString(strx, false);
			this.broadcastPacket(45200,
					out.getPosition(), datax);
		}
		return 0;
	}

	/**
	 * sessionKey must already be set by login or enterRoom, or the String copy throws. Type 0
	 * connections get a full ConferenceInfo appended, and every other type gets the session
	 * sequence a second time.
	 */
	private int sendConnectInfo(NetConnection connection) {
		int ret = -5536;
		if (this.session == null || connection == null)
			return ret;
		String s = new String(this.sessionKey);
		byte[] datax = new byte[256];
		ProtoBuffer buf = new ProtoBuffer(datax, datax.length, false);
		// The field order is the room id, the hashed key, the session sequence, the user name, the
		// token and clientId, followed by either the ConferenceInfo or a second sequence. All of
		// it must fit in the 256-byte buffer.
		buf.writeInt(this.connectionId);
		buf.writeString(s, false);
		buf.writeLong(this.session.getSessionSeq());
		buf.writeString(this.session.getUserName(), false);
		buf.writeString(this.session.getToken(), false);
		buf.writeLong(this.clientId);
		// The flags mirror live state: 128 when voice status 3 is positive, 256 when status 4 is,
		// and 8388608 (0x800000) when getVideoSending(-1) reports 1.
		if (connection.getType() == '\0') {
			ConferenceInfo connectioninfo = new ConferenceInfo();
			if(this.getVoiceStatus(3) > 0) {
				connectioninfo.addFlags(128);
			}
			else {
				connectioninfo.removeFlags(128);
			}
			if(this.getVoiceStatus(4) > 0) {
				connectioninfo.addFlags(256);
			}
			else {
				connectioninfo.removeFlags(256);
			}
			if(1 == this.getVideoSending((byte)-1)) {
				connectioninfo.addFlags(8388608);
			}
			else {
				connectioninfo.removeFlags(8388608);
			}
			connectioninfo.setCameraMask(1);
			connectioninfo.setClientId(DeviceUtil.reencode(DeviceUtil.ipv4ToInt(connection
					.getAddress())));
			connectioninfo.setMemberId(this.session.getSessionSeq());
			connectioninfo.setAccountName(this.session.getUserName());
			connectioninfo.setDisplayName(this.session.getToken());
			// This second call replaces the clientId set from the connection address, so clientId
			// is what is sent.
			connectioninfo.setClientId(this.clientId);
			connectioninfo.setMaxAttendees(this.sessionFlags);
			connectioninfo
					.setUptimeMs((int) (System.currentTimeMillis() - this.startTime));
			connectioninfo.setMode((byte) 1);
			buf.writeMessage(connectioninfo);
		} else {
			buf.writeLong(this.session.getSessionSeq());
		}
		if (this.session != null) {
			ret = this.session.sendRaw(connection.getHandle(),
					(short) 303,
					datax, buf.getPosition(), true);
		}
		return ret;
	}

	/**
	 * Closes the handle with this type and index. sendPing, handleResetPacket and closeConnections
	 * use it after checking that the handle exists.
	 */
	private void closeChannel(char type, short index) {
		if (this.session != null) {
			this.session.closeHandle(type, index);
		}
	}

	/**
	 * Only login clears paused. closeConnections and exitRoom set it, and while it is set,
	 * openChannel, the 45003 notice and the connect and disconnect broadcasts are all suppressed.
	 */
	private void setPaused(boolean flag) {
		this.pausedLock.lock();
		try {
			this.paused = flag;
		} finally {
			this.pausedLock.unlock();
		}
	}

	/**
	 * Builds a 4-byte notice of the channel type and index and queues it as 45000 after each
	 * connect attempt in openChannel.
	 */
	private int queueConnect(char index, short handle) {
		byte[] datax = new byte[128];
		ProtoBuffer buf = new ProtoBuffer(datax, datax.length, false);
		buf.writeShort((short) index);
		buf.writeShort(handle);
		return this.queuePacket(45000,
				buf.getPosition(), datax);
	}

	/**
	 * A listener whose receive throws NullPointerException is collected and removed after the
	 * pass. Any other exception is logged, and that listener stays registered. Listeners are
	 * called on the caller's thread with the lock held, and the result is always 0.
	 */
	private int broadcastPacket(int header, int length, byte[] data) {
		ArrayList list = new ArrayList();
		this.listenersLock.lock();
		try {
			Iterator iterator = this.listeners.iterator();
			while (iterator.hasNext()) {
				PduHandler handler = (PduHandler) iterator.next();
				try {
					handler.receive(header, length, data);
				} catch (NullPointerException e) {
					e.printStackTrace();
					list.add(handler);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			// Removal is deferred to this second loop so that listeners is not changed while the
			// first iterator walks it.
			iterator = list.iterator();
			while (iterator.hasNext()) {
				PduHandler handler = (PduHandler) iterator.next();
				this.listeners.remove(handler);
			}
		} finally {
			this.listenersLock.unlock();
		}
		return 0;
	}

	/**
	 * The layout is a short, an int, a long id and a long. If the id equals our session sequence,
	 * the whole packet is forwarded. Otherwise a 45200 notice carrying short -5471, the id and a
	 * fixed string is broadcast and 0 is returned. For example, with our sequence 42, id 42 is
	 * forwarded and id 7 gives a notice carrying 7.
	 */
	int handleCommandPacket(int i, byte[] data, int length) {
		int ret = 0;
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		buf.readShort();
		buf.readInt();
		long time = buf.readLong();
		buf.readLong();
		if (this.getSelfId() == time)
			ret = this.broadcastPacket(i, length, data);
		else {
			byte[] datax = new byte[256];
			ProtoBuffer out = new ProtoBuffer(datax, datax.length, false);
			out.writeShort((short) -5471);
			out.writeLong(time);
			out.writeString("unused", false);
			this.broadcastPacket(45200,
					out.getPosition(), datax);
		}
		return ret;
	}

	/**
	 * This runs once per heartbeat. It reopens any missing or dead handle, where -1 from getHandle
	 * means none. A stale handle is removed before the channel is opened again. The parameter is
	 * not read.
	 */
	void sendPing(long l) {
		if (this.session != null) {
			if (!this.isPaused() && this.isConnected()) {
				// getHandle looks up a channel by type and index. The key read here also decides
				// whether the in-room channels below are handled on this pass.
				short key = this.session.getHandle('\0', (short) 0);
				if (key == -1) {
					this.openChannel(this.serverHost,
							this.serverPort, '\0', (short) 0);
					Log.e("confclient",
							String.format("conntype_Command - 1"));
				} else if (!this.session.isConnected(key)) {
					this.session.removeHandle('\0', key, 0);
					this.openChannel(this.serverHost,
							this.serverPort, '\0', (short) 0);
					Log.e("confclient",String.format("conntype_Command - 2"));
				}
				// Types 1, 5 (handles 0 to 3) and 3 are brought up only while in the room, and only
				// if the type 0 handle already existed at the start of this pass. A fresh type 0
				// connection therefore gets its companions on a later pass.
				if (this.inRoom) {
					if (key != -1) {
						key = this.session.getHandle('\001', (short) 0);
						if (key == -1) {
							this.openChannel(this.serverHost,
									this.serverPort, '\001', (short) 0);
						} else if (!this.session.isConnected(key)) {
							this.session.removeHandle('\001', key, 0);
							this.openChannel(this.serverHost,
									this.serverPort, '\001',
									(short) 0);
						}
						// Each of the four type 5 indexes is checked on its own, so one dead index
						// is reopened without touching the others.
						for (short i = 0; i < 4; i++) {
							key = this.session.getHandle('\005', i);
							if (key == -1) {
								this.openChannel(this.serverHost, this.serverPort, '\005', i);
							} else if (!this.session.isConnected(key)) {
								this.session.removeHandle('\005', key, i);
								this.openChannel(this.serverHost,this.serverPort, '\005', i);
							}
						}
						// The type 3 channel follows mediaFlag, which handleMediaPacket sets and
						// handleResetPacket clears. When the flag is off, an open type 3 handle is
						// closed on this pass.
						if (this.isMediaEnabled()) {
							key = this.session.getHandle('\003', (short) 0);
							if (key == -1) {
								this.openChannel(this.serverHost,this.serverPort, '\003', (short) 0);
							} else if (!this.session.isConnected(key)) {
								this.session.removeHandle('\003', key, 0);
								this.openChannel(this.serverHost,this.serverPort, '\003', (short) 0);
							}
						} else if (this.session.getHandle('\003', (short) 0) != -1) {
							this.closeChannel('\003', (short) 0);
						}
					}
				}
			}
			// This teardown runs even while paused or disconnected, so leaving the room always
			// closes types 1, 5 and 3.
			if (!this.inRoom) {
				if (this.session.getHandle('\001',(short) 0) != -1) {
					this.closeChannel('\001', (short) 0);
				}
				for (short i = 0; i < 4; i++) {
					if (this.session.getHandle('\005', i) != -1) {
						this.closeChannel('\005', i);
					}
				}
				if (this.session.getHandle('\003', (short) 0) != -1) {
					this.closeChannel('\003', (short) 0);
				}
			}
		}
	}

	/**
	 * login and enterRoom set connected to true. closeConnections and the failure paths of
	 * handleCommandWithFlag set it to false. While it is false, openChannel opens nothing, so
	 * sendPing's reconnects stop.
	 */
	private void setConnected(boolean flag) {
		this.stateLock.lock();
		try {
			this.connected = flag;
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * The layout is short handle, long, long target, and the target is reencoded before lookup.
	 * The media flag is set and a type 3 channel is opened even when the stream is unknown;
	 * in that case nothing is broadcast and 0 is returned.
	 */
	final int handleMediaPacket(int i, byte[] data, int length) {
		int ret = 0;
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		short handle = buf.readShort();
		long l = buf.readLong();
		long target = buf.readLong();
		target = DeviceUtil.reencode(target);
		this.setMediaFlag(true);
		this.openChannel(this.serverHost, this.serverPort,
				'\003', (short) 0);
		// getMemberInfo borrows and releases the room on its own. The rebroadcast repeats the
		// three decoded fields and adds the member's display name, all within a 128-byte buffer.
		ConferenceInfo connectioninfo = this.getMemberInfo(target);
		if (connectioninfo != null) {
			byte[] datax = new byte[128];
			ProtoBuffer out = new ProtoBuffer(datax, datax.length, false);
			out.writeShort(handle);
			out.writeLong(l);
			out.writeLong(target);
			out.writeString(connectioninfo.getDisplayName(), false);
			ret = this.broadcastPacket(i,
					out.getPosition(), datax);
		}
		return ret;
	}

	/**
	 * mediaFlag is read by sendPing through isMediaEnabled. The setters here only change the flag,
	 * except in handleResetPacket, which also closes the channel.
	 */
	private void setMediaFlag(boolean flag) {
		this.mediaFlag = flag;
	}

	/**
	 * Closes the type 3 channel at once instead of waiting for the next sendPing pass, then
	 * forwards the packet unchanged.
	 */
	final int handleResetPacket(int i, byte[] data, int length) {
		this.setMediaFlag(false);
		this.closeChannel('\003', (short) 0);
		return this.broadcastPacket(i, length, data);
	}

	/**
	 * Forwarded unchanged, and the broadcast result, which is 0, is returned.
	 */
	final int handleFlushPacket(int i, byte[] data, int length) {
		return this.broadcastPacket(i, length, data);
	}

	final int handleAuthPacket(int i, byte[] data, int length) {
		return this.broadcastPacket(i, length, data);
	}

	/**
	 * The layout starts with a short and then a long id. The packet is forwarded only when the id
	 * equals our session sequence and is otherwise dropped with 0. Before a sequence exists,
	 * getSelfId is 0, so only an id of 0 would pass.
	 */
	final int handleSessionPacket(int header, byte[] data, int length) {
		int ret = 0;
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		buf.readShort();
		long l = buf.readLong();
		if (this.getSelfId() == l)
			ret = this.broadcastPacket(header, length, data);
		return ret;
	}

	/**
	 * Applies the same own-id filter as handleSessionPacket.
	 */
	final int handleStatePacket(int header, byte[] data, int length) {
		int ret = 0;
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		buf.readShort();
		long l = buf.readLong();
		if (this.getSelfId() == l)
			ret = this.broadcastPacket(header, length, data);
		return ret;
	}

	/**
	 * When the id is ours, the string becomes the session token, so later getOwnName calls and the
	 * display name in sendConnectInfo use it. The packet is forwarded for any id.
	 */
	final int handleNamePacket(int i, byte[] data, int length) {
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		buf.readShort();
		long l = buf.readLong();
		String strx = buf.readString(false);
		if (l == this.getSelfId() && this.session != null) {
			this.session.setToken(strx);
		}
		return this.broadcastPacket(i, length, data);
	}

	final int handleRelayModePacket(int i, byte[] data, int length) {
		return this.broadcastPacket(i, length, data);
	}

	/**
	 * Applies the same own-id filter as handleSessionPacket, reading a short and then the id.
	 */
	final int handleSyncPacket(int i, byte[] data, int length) {
		int ret = 0;
		ProtoBuffer datax = new ProtoBuffer(data, length, true);
		datax.readShort();
		long l = datax.readLong();
		if (this.getSelfId() == l)
			ret = this.broadcastPacket(i, length, data);
		return ret;
	}

	/**
	 * Nothing is broadcast. A leading byte is skipped, and the type byte and the int that follows
	 * go to setVideoRunning. With no session or no manager, the method does nothing and returns 0.
	 */
	final int handleMediaDataPacket(int i, byte[] data, int length) {
		ClientManager clientmanager = null;
		if (this.session != null)
			clientmanager = this.session.getManager();
		if (clientmanager != null) {
			ProtoBuffer buf = new ProtoBuffer(data, length, true);
			buf.readByte();
			byte type = buf.readByte();
			int channellen = buf.readInt();
			clientmanager.setVideoRunning(type, channellen);
		}
		return 0;
	}

	private boolean isPaused() {
		this.pausedLock.lock();
		try {
			return this.paused;
		} finally {
			this.pausedLock.unlock();
		}
	}

	/**
	 * The leading int is dropped. The short, long and string are re-encoded into a 512-byte buffer
	 * under the same header, so listeners never see that int.
	 */
	final int handleScreenPacket(int i, byte[] data, int length) {
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		buf.readInt();
		short s = buf.readShort();
		long l = buf.readLong();
		String strx = buf.readString(false);
		byte[] datax = new byte[512];
		ProtoBuffer out = new ProtoBuffer(datax, datax.length, false);
		out.writeShort(s);
		out.writeLong(l);
		out.writeString(strx, false);
		this.broadcastPacket(i,
				out.getPosition(), datax);
		return 0;
	}

	private boolean isConnected() {
		this.stateLock.lock();
		try {
			return this.connected;
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * Seven getters share this pattern: borrow the room, read one RoomAttr gate and release the
	 * room. They return -1 when there is no connector, no room or an exception, and hasPermission
	 * then grants nothing.
	 */
	private int getVideoQuality() {
		int ret = -1;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector
						.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.getRoomAttr().getVideoQueryGate();
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	final int handleVideoPacket(int i, byte[] data, int length) {
		this.broadcastPacket(i, length, data);
		return 0;
	}

	/**
	 * Same pattern as getVideoQuality, reading the chat gate.
	 */
	private int getChatState() {
		int ret = -1;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector
						.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.getRoomAttr().getChatGate();
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	final int handleLevelPacket(int i, byte[] data, int length) {
		this.broadcastPacket(i, length, data);
		return 0;
	}

	/**
	 * Same pattern as getVideoQuality, reading the record gate.
	 */
	private int getRecordState() {
		int ret = -1;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector
						.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.getRoomAttr().getRecordGate();
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}
	final int handleRecordPacket(int i, byte[] data, int length) {
		this.broadcastPacket(i, length, data);
		return 0;
	}

	/**
	 * Same pattern as getVideoQuality, reading the whiteboard gate.
	 */
	private int getWhiteboardState() {
		int ret = -1;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.getRoomAttr().getWhiteboardGate();
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}
	/**
	 * Unlike the other handlers, the id comes before the short here. When it matches ours, the
	 * handles are closed with 0xFF/255 and inRoom is cleared, but the packet is broadcast either
	 * way.
	 */
	final int handleWhiteboardPacket(int header, byte[] data, int length) {
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		long l = buf.readLong();
		buf.readShort();
		if (l == this.getSelfId()) {
			if (this.session != null) {
				this.session.closeHandle('\u00ff', (short) 255);
			}
			this.inRoom = false;
		}
		this.broadcastPacket(header, length, data);
		return 0;
	}

	/**
	 * Same pattern as getVideoQuality, reading the screen gate.
	 */
	private int getScreenState() {
		int ret = -1;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.getRoomAttr().getScreenGate();
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}
	final int handleRoomStatusPacket(int header, byte[] data, int length) {
		this.broadcastPacket(header, length, data);
		return 0;
	}

	/**
	 * Same pattern as getVideoQuality, reading the media gate.
	 */
	private int getMediaState() {
		int ret = -1;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector
						.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.getRoomAttr().getMediaGate();
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Only a record whose conference id equals our session sequence takes effect. It sets
	 * inRoom, which enables the extra channels in sendPing, and stores capacity in serverTime,
	 * which is read only by a later start().
	 */
	final int handleMemberPacket(int i, byte[] data, int length) {
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		ConferenceInfo connectioninfo = new ConferenceInfo();
		buf.readMessage(connectioninfo);
		// The match is on getMemberId against getSelfId. Records for other members are still
		// forwarded but change no state.
		if (connectioninfo.getMemberId() == this.getSelfId()) {
			this.serverTime = connectioninfo.getCapacity();
			this.inRoom = true;
		}
		this.broadcastPacket(i, length, data);
		return 0;
	}

	/**
	 * Same pattern as getVideoQuality, reading the sync gate.
	 */
	private int getSyncState() {
		int ret = -1;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector
						.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.getRoomAttr().getSyncGate();
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	final int handleRightsPacket(int i, byte[] data, int length) {
		this.broadcastPacket(i, length, data);
		return 0;
	}

	final int handleTimePacket(int i, byte[] data, int length) {
		ProtoBuffer buf = new ProtoBuffer(data, length, true);
		buf.readShort();
		buf.readLong();
		DeviceUtil.reencode(buf.readLong());
		this.broadcastPacket(i, length, data);
		return 0;
	}

	private boolean isMediaEnabled() {
		return this.mediaFlag;
	}

	final int handleWbdPacket(int i, byte[] data, int length) {
		this.broadcastPacket(i, length, data);
		return 0;
	}

	final int handleMemberMessagePacket(int i, byte[] data, int length) {
		this.broadcastPacket(i, length, data);
		return 0;
	}

	/**
	 * Connect and disconnect notices are suppressed entirely while paused.
	 */
	final int handleConnectPacket(int i, byte[] data, int length) {
		if (!this.isPaused())
			this.broadcastPacket(i, length, data);
		return 0;
	}

	final int handleDisconnectPacket(int i, byte[] data, int length) {
		if (!this.isPaused())
			this.broadcastPacket(i, length, data);
		return 0;
	}

	/**
	 * session.initialize must come before connector.init, because the connector receives the
	 * session. Each thread is created only when its field is null, so a second call starts no new
	 * threads. After stop(), session stays null, so this returns -5536.
	 */
	@Override
	public int start() {
		int ret = -5536;
		if (this.session == null)
			return ret;
		this.session.initialize(this);
		if (this.connector == null)
			return ret;
		this.connector.init(this.serverTime, this, this.session);
		if (this.pollThread == null) {
			this.pollThread = new Thread(new MessageEventLoop(this));
			this.pollThread.start();
		}
		if (this.workerThread == null) {
			this.workerThread = new Thread(new HeartbeatLoop(this));
			this.workerThread.start();
		}
		ret = 0;
		return ret;
	}
	
	/**
	 * Returns -1 when the session has no manager. sendConnectInfo treats only the value 1 as
	 * sending.
	 */
	@Override
	public int getVideoSending(byte subcommand) {
		int ret = 0;
		ClientManager clientmanager = this.session.getManager();
		if (clientmanager != null) {
			ret = clientmanager.getVideoEnabled(subcommand);
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * The room handler is told first, and then the manager. The manager's result, or -4524 without
	 * a manager, replaces the room's result, and the manager is updated even when there is no
	 * room.
	 */
	@Override
	public int setVideoSending(byte subcommand, int value) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.setVideoSending(subcommand, value);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			}
			this.connector.releaseRoom(this.connectionId);
			// This runs after the release, so it is outside the borrowed room.
			ClientManager clientmanager = this.session.getManager();
			if (clientmanager != null) {
				ret = clientmanager.setVideoEnabled(subcommand, value);
			} else {
				ret = -4524;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwarding methods written like this one return -5494 when there is no room handler. If the
	 * handler throws, the inner catch releases the room and the outer catch returns early, so
	 * release runs once on every path that reached getRoom.
	 */
	@Override
	public int removeOwnVideo(byte subcommand, Activity activity,
			SurfaceView surfaceview, SurfaceView surfaceview2) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.removeOwnVideo(subcommand, activity, surfaceview,
							surfaceview2);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}
	 
	/**
	 * Forwards the four coordinates to the room handler, using the same release pattern as
	 * removeOwnVideo.
	 */
	@Override
	public int panScreenShare(float left, float top, float right, float bottom) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.panScreenShare(left, top, right,
							bottom);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwards the four corner points to the room handler, using the same release pattern as
	 * removeOwnVideo.
	 */
	@Override
	public int pinchScreenShare(float x1, float y1, float x2, float y2,
			float x3, float y3, float x4, float y4) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.pinchScreenShare(x1, y1,
							x2, y2, x3, y3, x4,
							y4);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns -1 when there is no connector, no room or an exception. sendConnectInfo tests
	 * statuses 3 and 4 for a value above 0.
	 */
	@Override
	public int getVoiceStatus(int type) {
		int ret = -1;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector
						.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.getVoiceStatus(type);
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwards the tap size to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int tapScreenShare(int width, int height) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.tapScreenShare(width, height);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return ret;
	}

	/**
	 * The listed headers are dropped, and every other header is copied into pendingQueue. Either
	 * way the result is 0, so send(45207, ...) queues nothing and send(45000, ...) queues one
	 * item.
	 */
	@Override
	public int send(int i, int length, byte[] datax) {
		int ret = 0;
		switch (i) {
		case 45207:
		case 45210:
		case 45212:
		case 45213:
		case 45242:
		case 45245:
		case 65535:
			break;
		default:
			ret = this.queuePacket(i, length, datax);
		}
		return ret;
	}

	/**
	 * The asserts act only when assertions are enabled. connected is set to true here, but paused
	 * is not cleared, so after exitRoom no channel is reopened until login runs. A null key or any
	 * other exception gives -5536.
	 */
	@Override
	public int enterRoom(int connectionId, String sessionkey) {
		int ret = 0;
		try {
			assert connectionId != -1;
			assert this.connector != null;
			// Switching to a different room clears the old room's handler first. Entering the same
			// id again keeps it.
			if (-1 != this.connectionId && this.connectionId != connectionId) {
				this.connector.clearRoom(this.connectionId);
				this.connectionId = -1;
			}
			this.connectionId = connectionId;
			this.sessionKey = new Hasher().hash(sessionkey.getBytes(), sessionkey.length());
			RoomAttr info = new RoomAttr();
			info.setRoomId(this.connectionId);
			this.setConnected(true);
			this.connector.getOrCreateRoom(info);
			if (this.session != null) {
				// When a type 0 handle exists, connect info is sent on it, and closeConnection is
				// then called on that handle whether or not the send succeeded.
				short key = this.session.getHandle('\0', (short) 0);
				if (-1 != key) {
					NetConnection connection = this.session.getConnection(key);
					if (connection != null) {
						try {
							ret = this.sendConnectInfo(connection);
						} finally {
							this.session.closeConnection(key);
						}
					} else {
						this.session.closeConnection(key);
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			ret = -5536;
		}
		return ret;
	}

	/**
	 * Returns -5498 before a session sequence exists and 0 for our own id without touching the
	 * room. It returns -5494 when there is no room, no type 0 handle or an exception. For example,
	 * with our id 42, watchVideo(42, b) returns 0.
	 */
	@Override
	public int watchVideo(long l, byte subcommand) {
		int ret = 0;
		try {
			if (0L == this.getSelfId())
				return -5498;
			if (this.getSelfId() == l)
				return ret;
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					if (this.session != null && -1 != this.session.getHandle('\0', (short) 0))
						ret = client.startWatching(l, subcommand);
					else
						ret = -5494;
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			ret = -5494;
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int restartCapture(long l, byte b, int i, int j, boolean bool) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.restartCapture(l, b, i, j,
							bool);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int removeRemoteVideo(long l, byte b, Activity activity,
			SurfaceView surfaceView, SurfaceView surfaceviewx) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.removeRemoteVideo(l, b, activity,
							surfaceView, surfaceviewx);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int setVideoShown(long l, byte b, boolean bool) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.setVideoShown(l, b, bool);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * The handler's result is ignored, and 0 is returned on every path.
	 */
	@Override
	public int makeSpeaker(long l, long other) {
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					client.makeSpeaker(l, other);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			}
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int showScreenShare(long params, Activity activity,
			SurfaceView surfaceView, String type) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.showScreenShare(params, activity,
							surfaceView, type);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Delegates to the handler's startPreview, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int startCapture(Activity activity, SurfaceView surfaceview, int i,
			int j, boolean bool) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.startPreview(activity, surfaceview,
							i, j, bool);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * The connector is notified first, and its result is returned. A lost type 0 channel closes
	 * handles with 0xFF/255, the same call handleWhiteboardPacket makes, while any other type
	 * closes only its own handle.
	 */
	@Override
	public int handleCommand(NetConnection connection) {
		int ret = 0;
		if (this.connector != null) {
			ret = this.connector.notifyRoomState(connection);
		}
		char index = connection.getType();
		short handle = connection.getIndex();
		if (index == '\0') {
			if (this.session != null) {
				this.session.closeHandle('\u00ff', (short) 255);
			}
		} else {
			if (this.session != null) {
				this.session.closeHandle(index, handle);
			}
		}
		// While paused, the 45003 notice is not queued, so listeners learn nothing of drops during
		// teardown.
		if (!this.isPaused()) {
			this.queueDisconnect(index, handle);
		}
		return ret;
	}

	@Override
	public int handleCommandWithFlag(NetConnection connection, int i) {
		// ret starts as the reported status, so the 45002 notice carries it. Paused or
		// disconnected reports return 0 without touching the counter.
		int ret = i;
		if (this.isPaused()) {
			ret = 0;
			return ret;
		}
		if (!this.isConnected()) {
			ret = 0;
			return ret;
		}
		char index = connection.getType();
		short handle = connection.getIndex();
		// Both codes are tested in unsigned form: (short) -4533 is 61003 and (short) -4522 is
		// 61014. The counter is post-incremented, so while in the room the ninth such report drops
		// the connection (values 0 to 7 pass); otherwise the sixth does. A drop queues 45002,
		// marks the client disconnected, clears inRoom and zeroes the counter. Nothing else in
		// this class resets the counter, including a zero status.
		if(i == Unsigned.unsignedShort((short) -4533) || i == Unsigned.unsignedShort((short) -4522))  {
			// timeouts are tolerated a few times before the connection is dropped
			if(this.inRoom ? this.reconnectAttempts++ > 7 : this.reconnectAttempts++ > 4){
				this.queueConnectResult(ret, index, handle);
				this.setConnected(false);
				this.inRoom = false;
				this.reconnectAttempts = 0;	
			}
		} else {
			// Any other non-zero status drops the connection at once. A zero status only queues
			// its 45002 result.
			if (i != 0) {
				this.setConnected(false);
				this.inRoom = false;
				this.reconnectAttempts = 0;
			}
			this.queueConnectResult(ret, index, handle);
		}
		// A non-zero status always closes the reporting handle, even for a tolerated timeout. Type
		// 0 is closed with handle 0 here, not 255 as in handleCommand. On success with a room id
		// set, connect info is sent for channel types other than 0, and for type 0 only while
		// in the room; that result is discarded, so 0 is returned.
		if (i != 0) {
			if (this.session == null) ret = -5536;
			else if (index == '\0') this.session.closeHandle('\u00ff', (short) 0);
			else this.session.closeHandle(index, handle);
		} else if (-1 != this.connectionId) {
			if (index != '\0') ret = this.sendConnectInfo(connection);
			else if(this.inRoom) this.sendConnectInfo(connection);
		}
		return ret;
	}

	/**
	 * contains uses equals, so a handler equal to one already registered is ignored and gets 0. A
	 * failed add or an exception gives -5536.
	 */
	@Override
	public int addListener(PduHandler handler) {
		int ret = 0;
		this.listenersLock.lock();
		try {
			if (this.listeners.contains(handler))
				return ret;
			else if (this.listeners.add(handler) == false)
				ret = -5536;
		} catch (Exception exception) {
			exception.printStackTrace();
			return -5536;
		} finally {
			this.listenersLock.unlock();
		}
		return ret;
	}

	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int addOwnVideo(String info, byte subcommand, Activity activity, SurfaceView surfaceView, SurfaceView surfaceviewx) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.addOwnVideo(info, subcommand,
							activity, surfaceView,
							surfaceviewx);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int changeVideoViews(String name, long code, byte status, Activity activity,
			SurfaceView surfaceview, SurfaceView surfaceViewi) {

		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.changeVideoViews(name, code,
							status, activity, surfaceview,
							surfaceViewi);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * The server list must be non-empty (-5510) and the account non-empty (-4534). The list is
	 * copied, so later changes to the caller's list do not affect it. Other failures and caught
	 * exceptions still return 0.
	 */
	@Override
	public int login(String account, String password, String token, int roomId, String roomPassword, ArrayList serverList) {
		int ret = -5536;
		try {
			this.serverList.clear();
			this.serverList.addAll(serverList);
			if (this.serverList.size() == 0) {
				ret = -5510;
				return ret;
			}
			this.account = account;
			if (this.account == null || this.account.isEmpty()) {
				ret = -4534;
				return ret;
			}
			this.password = password;
			this.token = token;
			// The hashed room password becomes sessionKey, which sendConnectInfo later sends. A
			// null roomPassword throws here, is caught, and the session, room id and server stay
			// unchanged.
			this.sessionKey = new Hasher().hash(roomPassword.getBytes(), roomPassword.length());
			if (this.session == null) return ret;
			this.session.setCredentials(account, token, password);
			this.connectionId = roomId;
			if (this.connector == null) return ret;
			// When a room id is given, its handler is created and released straight away rather
			// than kept borrowed.
			if (-1 != this.connectionId) {
				RoomAttr info = new RoomAttr();
				info.setRoomId(this.connectionId);
				this.connector.getOrCreateRoom(info);
				this.connector.releaseRoom(this.connectionId);
			}
			// Paused must be cleared and connected set before setServer, because
			// openChannel does nothing in either of the other states.
			this.lastPollTime = System.currentTimeMillis();
			this.setPaused(false);
			this.setConnected(true);
			// The last server entry supplies the server host and port that sendPing reuses for
			// every reconnect.
			this.setServer(((RoomInfo) serverList.get(serverList.size() - 1)).host, ((RoomInfo) serverList.get(serverList.size() - 1)).secondPort, (short) 0);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * The handler fills the caller's list. A missing room or an exception gives -5536, and on the
	 * exception path the room is released only by the inner catch.
	 */
	@Override
	public int listMembers(ArrayList list) {
		int ret = -5536;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.getMembers(list);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5536;
			}
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
			ret = -5536;
		}
		return ret;
	}

	/**
	 * Raw inbound packets go straight to connector.dispatch. Once stop() has cleared connector,
	 * they are dropped with 0.
	 */
	@Override
	public int handleRaw(short header, short handle, byte[] data,
			int length) {
		return this.connector != null ? this.connector.dispatch(header, handle,
				data, length) : 0;
	}

	/**
	 * Returns -5536 once stop() has cleared the session.
	 */
	public int sendRaw(short header, short handle, byte[] data, int length,
			boolean i) {
		return this.session != null ? this.session.sendRaw(header, handle, data, length, i)
				: -5536;
	}

	/**
	 * Sends to the members in list through the room handler. It returns -5536 when there is no
	 * connector or no room, and otherwise uses the same release pattern as removeOwnVideo.
	 */
	@Override
	public int sendPacket(short header, byte[] data, int length,
			ArrayList list, boolean i) {
		int ret = -5536;
		try {
			if (this.connector == null)
				return -5536;
			ConfroomHandler client = this.connector.getRoom(this.getConnectionId());
			if (client != null) {
				try {
					ret = client.sendToMembers(header, data, length, list, i);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.getConnectionId());
					throw t;
				}
			} else {
				ret = -5536;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.getConnectionId());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int setScreenShareEnabled(boolean flag) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.setScreenShareEnabled(flag);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * The finally releases the room when a handler exists, and the line after it covers the case
	 * where there is none. It returns null for an unknown member, no room or any exception,
	 * including after stop() has set connector to null.
	 */
	@Override
	public ConferenceInfo getMemberInfo(long l) {
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					return client.getMember(l);
				} finally {
					this.connector.releaseRoom(this.connectionId);
				}
			}
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	/**
	 * The server host and port are stored for the reconnects issued by sendPing.
	 */
	public void setServer(String host, int port, short index) {
		this.serverHost = host;
		this.serverPort = port;
		this.openChannel(this.serverHost, port, '\0', index);

	}

	/**
	 * The gate comes from the room attribute named by feature. Gate 0 needs access flag 2 or 4,
	 * gate 1 needs flag 2, gate 2 accepts either, and gate 3 always passes. An unknown feature, a
	 * missing room (-1) or an unknown stream gives false.
	 */
	@Override
	public boolean hasPermission(long id, String feature) {
		boolean bool = false;
		try {
			int gate = -1;
			// Feature names are matched ignoring case, so "CHAT" reads the chat gate.
			if (feature.equalsIgnoreCase("vquery")) {
				gate = this.getVideoQuality();
			} else if (feature.equalsIgnoreCase("chat")) {
				gate = this.getChatState();
			} else if (feature.equalsIgnoreCase("record")) {
				gate = this.getRecordState();
			} else if (feature.equalsIgnoreCase("wbd")) {
				gate = this.getWhiteboardState();
			} else if (feature.equalsIgnoreCase("scr")) {
				gate = this.getScreenState();
			} else if (feature.equalsIgnoreCase("media")) {
				gate = this.getMediaState();
			} else if (feature.equalsIgnoreCase("sync")) {
				gate = this.getSyncState();
			}
			ConferenceInfo connectioninfo = this.getMemberInfo(id);
			if (connectioninfo != null) {
				// Access flags 2 and 4 are tested with hasAccessFlag, while flagged uses
				// hasFlag(2). For example, a member with only hasFlag(2) passes gate 2 but fails
				// gate 0.
				boolean hasAccess = connectioninfo.hasAccessFlag(2) || connectioninfo.hasAccessFlag(4);
				boolean flagged = connectioninfo.hasFlag(2);
				if (gate == 0) {
					bool = hasAccess;
				} else if (2 == gate) {
					if (hasAccess || flagged)
						bool = true;
				} else if (1 == gate)
					bool = flagged;
				else if (3 == gate)
					bool = true;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return bool;
	}

	/**
	 * running and active are cleared first. The thread references are only set to null, not joined
	 * or interrupted.
	 */
	@Override
	public int stop() {
		this.running = false;
		this.active = false;
		try {
			this.workerThread = null;
			this.pollThread = null;
			if (this.connector != null) {
				// The connector is paused and detached from the network manager before the session
				// closes, and it is released only after that.
				this.connector.pause();
				this.connector.setNetMgr(null);
			}
			if (this.session != null) {
				this.session.close();
				this.session = null;
			}
			if (this.connector != null) {
				this.connector.release();
				this.connector = null;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns -5536 when there is no connector or no room. Otherwise it returns the handler's
	 * result.
	 */
	@Override
	public int setAudioState(int x, int offset) {
		int ret = -5536;
		try {
			if (this.connector != null) {
				ConfroomHandler client = this.connector
						.getRoom(this.getConnectionId());
				if (client != null) {
					try {
						ret = client.setAudioState(x, offset);
					} catch (Throwable t) {
						this.connector.releaseRoom(this
								.getConnectionId());
						throw t;
					}
				}
				this.connector.releaseRoom(this.getConnectionId());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Our own session sequence goes to the handler as its first argument. The result is ignored,
	 * and 0 is returned.
	 */
	@Override
	public int stopSpeaker(long l) {
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					client.stopSpeaker(this.session.getSessionSeq(), l);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			}
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * This follows the same rules as watchVideo: -5498 before a session sequence exists,
	 * 0 for self, and a type 0 handle required.
	 */
	@Override
	public int unwatchVideo(long l, byte subcommand) {
		int ret = 0;
		try {
			if (0L == this.getSelfId())
				return -5498;
			this.getMemberInfo(l);
			if (this.getSelfId() == l)
				return ret;
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					if (this.session != null && -1 != this.session.getHandle('\0', (short) 0))
						ret = client.unwatchVideo(l, subcommand);
					else
						ret = -5494;
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			ret = -5494;
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int setVideoWatched(long l, byte b, boolean bool) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.setVideoWatched(l, b, bool);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Forwards to the room handler, using the same release pattern as removeOwnVideo.
	 */
	@Override
	public int addRemoteVideo(String name, long l, byte b, Activity activity,
			SurfaceView surfaceView, SurfaceView surfaceviewx) {
		int ret = -5494;
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					ret = client.addRemoteVideo(name, l, b,
							activity, surfaceView, surfaceviewx);
				} catch (Throwable t) {
					this.connector.releaseRoom(this.connectionId);
					throw t;
				}
			} else {
				ret = -5494;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return ret;
		}
		try {
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ret;
	}

	/**
	 * Removing a handler that is not registered has no effect.
	 */
	@Override
	public void removeListener(PduHandler handler) {
		this.listenersLock.lock();
		try {
			if (this.listeners.contains(handler)) {
				this.listeners.remove(handler);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		} finally {
			this.listenersLock.unlock();
		}
	}

	/**
	 * Sends two ints, 8 bytes, as 344 through dispatchPacket with the flag true. It returns -5536
	 * when there is no room.
	 */
	@Override
	public int setOwnFlag(int x, int offset) {
		int ret = 0;
		try {
			byte[] datax = new byte[256];
			ProtoBuffer buf = new ProtoBuffer(datax, datax.length, false);
			buf.writeInt(x);
			buf.writeInt(offset);
			ret = this.dispatchPacket((short) 344, datax, buf.getPosition(), true);
		} catch (Exception exception) {
			exception.printStackTrace();
			ret = -5536;
		}
		return ret;
	}

	/**
	 * Returns 0 before a session sequence exists or after stop(). watchVideo, unwatchVideo,
	 * cancelEnterRoom and sendLeave treat 0 as having no session.
	 */
	@Override
	public long getSelfId() {
		long time = 0;
		if (this.session != null)
			time = this.session.getSessionSeq();
		return time;
	}

	/**
	 * Returns the session token, which handleNamePacket may have replaced, or "" after stop().
	 */
	@Override
	public String getOwnName() {
		String info = "";
		if (this.session != null)
			info = this.session.getToken();
		return info;
	}

	/**
	 * Paused is set first so no openChannel reopens a channel during teardown. Types 0, 1 and 5
	 * are closed, but type 3 is not. session is dereferenced unchecked, so this must not run after
	 * stop().
	 */
	@Override
	public void closeConnections() {
		this.setPaused(true);
		this.setConnected(false);
		if (this.session.getHandle('\0', (short) 0) != -1)
			this.closeChannel('\0', (short) 0);
		if (this.session.getHandle('\001', (short) 0) != -1)
			this.closeChannel('\001', (short) 0);
		for (short i = 0; i < 4; i++) {
			if (this.session.getHandle('\005', i) != -1)
				this.closeChannel('\005', i);
		}
	}

	/**
	 * Sends only when a type 0 handle exists. Otherwise it returns -5536.
	 */
	@Override
	public int requestRoomList() {
		int ret = -5536;
		if (this.session != null) {
			short key = this.session.getHandle('\0', (short) 0);
			if (-1 != key) {
				ret = this.sendStatus(key);
			}

		}
		return ret;
	}

	@Override
	protected void finalize() {
	}

	/**
	 * Sends 20 bytes as 352 on type 0, index 0: the room id, our id and clientId. It returns -5536
	 * without a session or before a sequence exists.
	 */
	@Override
	public int cancelEnterRoom() {
		int ret = -5536;
		if (this.session != null && 0L != this.getSelfId()) {
			byte[] datax = new byte[256];
			ProtoBuffer buf = new ProtoBuffer(datax, datax.length, false);
			buf.writeInt(this.connectionId);
			buf.writeLong(this.getSelfId());
			buf.writeLong(this.clientId);
			ret = this.session.sendByHandle('\0', (short) 0, (short) 352, datax, buf.getPosition(), true);

		}
		return ret;
	}

	/**
	 * The type loop starts at 1, so types 1 to 5 are closed with index 255 and type 0 stays open
	 * to carry the 306 message. The message is 14 bytes: the room id, the session sequence and
	 * short -5478. A missing session, a sequence of 0 or an exception gives -5536.
	 */
	public int sendLeave() {
		try {
			if (this.session == null)
				return -5536;
			if (0L != this.session.getSessionSeq()) {
				for (char type = '\0'; type < 6; type++)
				{
					if (type != '\0')
						this.session.closeHandle(type, (short) 255);
				}
				byte[] datax = new byte[64];
				ProtoBuffer buf = new ProtoBuffer(datax, datax.length, false);
				buf.writeInt(this.connectionId);
				buf.writeLong(this.session.getSessionSeq());
				buf.writeShort((short) -5478);
				if (this.session != null)
					return this.session.sendByHandle('\0', (short) 0, (short) 306, datax,
							buf.getPosition(), true);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return -5536;
	}

	/**
	 * This always pauses, but sends only while in the room; otherwise it returns -5498.
	 */
	@Override
	public int exitRoom() {
		try {
			this.setPaused(true);
			if (this.inRoom)
				return this.sendLeave();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return -5498;
	}

	/**
	 * Returns the room's RoomAttr, or null when there is no room or an exception. It releases the
	 * room the same way getMemberInfo does.
	 */
	@Override
	public RoomAttr getInfo() {
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					return client.getRoomAttr();
				} finally {
					this.connector.releaseRoom(this.connectionId);
				}
			}
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns 0L when there is no room or an exception. It releases the room the same way
	 * getMemberInfo does.
	 */
	@Override
	public long getScreenSharerId() {
		try {
			ConfroomHandler client = this.connector
					.getRoom(this.connectionId);
			if (client != null) {
				try {
					return client.getScreenSharerId();
				} finally {
					this.connector.releaseRoom(this.connectionId);
				}
			}
			this.connector.releaseRoom(this.connectionId);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return 0L;
	}

	/**
	 * Returns -1 until login or enterRoom sets a room id.
	 */
	public int getConnectionId() {
		return this.connectionId;
	}
}
