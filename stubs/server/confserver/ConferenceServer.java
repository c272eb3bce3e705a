/* Stand-in conference server (stubs/server): a small working replacement of the server the app
 * talks to, speaking the client's own protocol (com.ralsaren.hall, com.net.nio) with the client's
 * own wire classes (ProtoBuffer, ConferenceInfo, RoomAttr, com.base.crypto). Accounts and rooms
 * come from a text file (see sample.txt), the live state (logins, rooms, members, speakers,
 * subscriptions, shares) is kept here, and the admin's side comes as command lines (command()).
 *
 *   java confserver.ConferenceServer <accounts-and-rooms file> <port>
 *
 * listens on 127.0.0.1:<port> (0 = any free port) and reads admin commands from standard input;
 * "help" lists them. */
package confserver;

import com.base.config.message.ConferenceInfo;
import com.base.config.message.RoomAttr;
import com.base.crypto.ByteCipher;
import com.base.crypto.Hasher;
import com.base.surface.DeviceUtil;
import com.base.surface.ProtoBuffer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;

public class ConferenceServer {

	static class Account {
		final long id;			// session id: high 32 bits 0, low 32 bits < 65536 (DeviceUtil.pack)
		final String name;
		String password, display;
		boolean disabled;

		Account(long id, String name, String password, String display) {
			this.id = id;
			this.name = name;
			this.password = password;
			this.display = display;
		}
	}

	static class Room {
		int id, capacity;
		String name, password;	// password null: none
		boolean locked, managed;
		long expire;			// seconds
		final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
		final Map<Long, Member> waiting = new LinkedHashMap<Long, Member>();
		DesktopShare share;
	}

	static class Member {
		final Account account;	// null for a desktop share
		ConferenceInfo info;
		Link link;				// hall link (type 0)
		final Set<Long> subs = new HashSet<Long>();				// media keys it watches
		final Map<Long, Integer> lanes = new HashMap<Long, Integer>();	// key -> video link index (3002)

		Member(Account account, ConferenceInfo info, Link link) {
			this.account = account;
			this.info = info;
			this.link = link;
		}

		long id() {
			return info.getMemberId();
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	private final Set<Integer> deletedRooms = new HashSet<Integer>();
	private final List<Link> links = new ArrayList<Link>();
	private final long startTime = System.currentTimeMillis();	// the 259 login salt of every link
	private PrintStream log = System.out;
	private ServerSocket listener;
	private Thread acceptThread;
	private short nextHandle = 1;
	private long nextShareId = 60000;

	/**
	 * Reads the accounts and rooms file: "account NAME PASSWORD DISPLAY NAME..." and
	 * "room ID PASSWORD|- open|locked EXPIRY(yyyy-MM-dd, expires at the end of that day) CAPACITY
	 * free|managed ROOM NAME..."; "#" starts a comment line.
	 */
	public ConferenceServer(String file) throws IOException {
		long nextId = 1;
		for (String raw : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\s+", 8);
			if (f[0].equals("account") && f.length >= 4) {
				String display = line.split("\\s+", 4)[3];
				accounts.put(f[1], new Account(nextId++, f[1], f[2], display));
			} else if (f[0].equals("room") && f.length == 8) {
				Room r = new Room();
				r.id = Integer.parseInt(f[1]);
				r.password = f[2].equals("-") ? null : f[2];
				r.locked = f[3].equals("locked");
				r.expire = LocalDate.parse(f[4]).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
				r.capacity = Integer.parseInt(f[5]);
				r.managed = f[6].equals("managed");
				r.name = f[7];
				rooms.put(r.id, r);
			} else {
				throw new IOException("bad line in " + file + ": " + raw);
			}
		}
	}

	public void setLog(PrintStream log) {
		this.log = log;
	}

	void log(String text) {
		if (log != null)
			log.println("[server] " + text);
	}

	/** Listens on 127.0.0.1:port (0 picks a free port) and returns the port. */
	public int start(int port) throws IOException {
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		acceptThread = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "conference-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		return listener.getLocalPort();
	}

	public void stop() {
		try {
			listener.close();
		} catch (Exception e) {
		}
		synchronized (this) {
			for (Room r : rooms.values())
				if (r.share != null)
					r.share.running = false;
			for (Link l : new ArrayList<Link>(links))
				l.close();
		}
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket s = listener.accept();
				s.setSoTimeout(10000);		// see Link.read: 260 after 10 s of silence, closed after 30 s
				s.setTcpNoDelay(true);
				Link link;
				synchronized (this) {
					link = new Link(this, s, nextHandle, startTime);
					nextHandle = (short) (nextHandle == Short.MAX_VALUE ? 1 : nextHandle + 1);
					links.add(link);
				}
				link.start();
			} catch (IOException e) {
			}
		}
	}

	// ---------------------------------------------------------------- packets

	synchronized void onPacket(Link link, int cmd, byte[] body, int len) {
		try {
			ProtoBuffer in = new ProtoBuffer(body, len, true);
			if (cmd == 258) {
				in.readShort();
				link.type = (char) (in.readByte() & 0xFF);
				link.index = in.readShort();
				ProtoBuffer out = out(16);
				out.writeShort(link.handle);
				out.writeLong(link.uin);
				link.send(259, out);
			} else if (cmd == 260) {
				link.send(261, new byte[0], 0);
			} else if (cmd == 262 || cmd == 266) {
				login(link, cmd, in);
			} else if (cmd == 261 || link.account == null) {
				return;
			} else if (cmd == 364) {
				ProtoBuffer out = out(512 + 512 * rooms.size());
				out.writeShort((short) 0);
				out.writeInt(0);
				for (Room r : rooms.values())
					out.writeMessage(attr(r));
				link.send(365, out);
			} else if (cmd == 303) {
				enter(link, in);
			} else if (cmd == 352) {
				Room r = rooms.get(in.readInt());
				if (r != null && r.waiting.remove(link.account.id) != null)
					log("entry withdrawn: room " + r.id + " " + link.account.name);
				link.send(353, body, len);
			} else {
				Room r = rooms.get(in.readInt());
				Member me = r == null ? null : r.members.get(link.account.id);
				if (me != null)
					inRoom(link, cmd, body, len, in, r, me);
			}
		} catch (RuntimeException e) {
			log("bad packet " + cmd + " from link " + link.handle + ": " + e);
		}
	}

	private void login(Link link, int cmd, ProtoBuffer in) {
		short status;
		Account a = null;
		try {
			byte[] enc = new byte[in.readInt()];
			in.readBytes(enc, enc.length);
			String uin = Long.toString(link.uin);
			byte[] plain = ByteCipher.decrypt(hash(uin).getBytes(), enc, 16);
			ProtoBuffer p = new ProtoBuffer(plain, plain.length, true);
			if (cmd == 262) {
				String name = p.readString(false);
				String pwdHash = p.readString(false);
				a = accounts.get(name);
				status = (short) (a == null ? -5494 : a.disabled ? -5465 : !hash(a.password).equals(pwdHash) ? -5536 : 0);
			} else {
				short peer = p.readShort();
				long seq = p.readLong();
				status = -5484;
				for (Link l : links)
					if (l.handle == peer && l.type == 0 && l.account != null && l.account.id == seq) {
						a = l.account;
						status = 0;
					}
			}
		} catch (Exception e) {
			status = -5484;
		}
		ProtoBuffer out = out(512);
		out.writeShort(status);
		if (status == 0) {
			out.writeLong(a.id);
			if (link.type == 0) {
				out.writeString(a.display, false);
				takeOver(link, a);
			}
			link.account = a;
		}
		link.send(263, out);
		log("login " + (link.type == 0 ? "" : "(type " + (int) link.type + "." + link.index + ") ")
				+ (a == null ? "?" : a.name) + ": " + status);
	}

	/** A second hall login of an account replaces the first link (a client that reconnects). */
	private void takeOver(Link link, Account a) {
		for (Link o : new ArrayList<Link>(links))
			if (o != link && o.type == 0 && o.account == a) {
				for (Room r : rooms.values()) {
					Member m = r.members.get(a.id);
					if (m != null && m.link == o)
						m.link = link;
				}
				o.account = null;
				o.close();
			}
	}

	private void enter(Link link, ProtoBuffer in) {
		int roomId = in.readInt();
		String pwdHash = in.readString(false);
		long seq = in.readLong();
		in.readString(false);
		String display = in.readString(false);
		in.readLong();
		Room r = rooms.get(roomId);
		if (seq != link.account.id)
			return;
		if (link.type != 0) {	// a media link joins the room its hall link is in
			boolean ok = r != null && r.members.containsKey(seq);
			if (ok)
				link.roomId = roomId;
			reply304(link, roomId, ok ? 0 : -5494, seq, display, null);
			if (ok && link.type == 3 && r.share != null)
				r.share.addViewer(link);
			return;
		}
		ConferenceInfo info = new ConferenceInfo();
		in.readMessage(info);
		info.setMemberId(seq);
		int status = r == null ? (deletedRooms.contains(roomId) ? -5428 : -5494)
				: System.currentTimeMillis() / 1000 > r.expire ? -5468
				: r.password != null && !hash(r.password).equals(pwdHash) ? -5488
				: !r.members.containsKey(seq) && count(r) >= r.capacity ? -5492 : 0;
		if (status != 0) {
			reply304(link, roomId, status, seq, display, null);
			log("enter room " + roomId + " " + link.account.name + ": " + status);
			return;
		}
		Member m = new Member(link.account, info, link);
		if (r.locked && !r.members.containsKey(seq)) {
			r.waiting.put(seq, m);
			reply304(link, roomId, -5472, seq, display, null);
			log("waiting for approval: room " + roomId + " " + link.account.name
					+ "  (approve " + roomId + " " + link.account.name + " / refuse ...)");
			return;
		}
		admit(r, m, false);
	}

	private void admit(Room r, Member m, boolean approved) {
		for (Room o : rooms.values())
			if (o != r && o.members.containsKey(m.id()))
				removeMember(o, o.members.get(m.id()), (short) -5498, false);
		r.waiting.remove(m.id());
		Member old = r.members.get(m.id());
		if (old != null) {
			old.link = m.link;
			m = old;
		} else {
			r.members.put(m.id(), m);
		}
		String display = m.info.getDisplayName();
		if (approved)
			reply304(m.link, r.id, -5469, m.id(), display, null);
		reply304(m.link, r.id, 0, m.id(), display, r);
		sendSnapshot(m.link, r);
		for (Member o : r.members.values())
			if (o != m && o.info.hasFlag(2))
				m.link.send(316, speaker(r.id, o.id(), o.id(), (short) 0));
		if (r.share != null)
			m.link.send(337, r.share.notice());
		if (old == null) {
			ProtoBuffer out = out(1024);
			out.writeInt(r.id);
			out.writeMessage(m.info);
			toRoom(r, 310, out, m);
			roomChanged(r);
		}
		log("entered room " + r.id + ": " + m.account.name + " (" + count(r) + "/" + r.capacity + ")");
	}

	private void reply304(Link link, int roomId, int status, long id, String token, Room r) {
		ProtoBuffer out = out(1024);
		out.writeInt(roomId);
		out.writeShort((short) status);
		out.writeLong(id);
		out.writeString(token, false);
		if (r != null)
			out.writeMessage(attr(r));
		link.send(304, out);
	}

	/** 313: the member list, zlib-compressed, as ConfroomHandler.onSnapshot reads it. */
	private void sendSnapshot(Link link, Room r) {
		ProtoBuffer raw = out(1024 + 1024 * r.members.size());
		raw.writeVarint(r.members.size());
		for (Member m : r.members.values())
			raw.writeMessage(m.info);
		raw.writeLong(System.currentTimeMillis());
		raw.writeString(r.name, false);
		Deflater deflater = new Deflater();
		deflater.setInput(raw.getBuffer(), 0, raw.getPosition());
		deflater.finish();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!deflater.finished())
			zip.write(chunk, 0, deflater.deflate(chunk));
		deflater.end();
		ProtoBuffer out = out(16 + zip.size());
		out.writeInt(r.id);
		out.writeInt(raw.getPosition());
		out.writeBytes(zip.toByteArray(), zip.size());
		link.send(313, out);
	}

	private void inRoom(Link link, int cmd, byte[] body, int len, ProtoBuffer in, Room r, Member me) {
		switch (cmd) {
		case 306: {		// leave
			in.readLong();
			removeMember(r, me, in.readShort(), true);
			break;
		}
		case 315:		// make speaker: i64 asking member, i64 pack(new speaker)
		case 318: {		// stop speaker
			long asker = in.readLong();
			long packed = in.readLong();
			Member t = r.members.get(DeviceUtil.reencode(packed));
			if (t == null) {
				link.send(cmd + 1, speaker(r.id, asker, DeviceUtil.reencode(packed), (short) -5494));
			} else if (cmd == 315) {
				// in a managed room the asker needs rights (see "rights"), for itself or another
				Member by = r.members.get(asker);
				boolean granted = !r.managed || by != null && (by.info.hasAccessFlag(2) || by.info.hasAccessFlag(4));
				setSpeaker(r, t, asker, granted ? 0 : -5473);
			} else {
				t.info.removeFlags(2);
				t.info.removeFlags(4);
				toRoom(r, 319, speaker(r.id, asker, t.id(), (short) 0), null);
			}
			break;
		}
		case 321:		// watch a member's media: i64 self, i64 key = pack(member, 1, stream)
		case 324: {		// stop watching
			in.readLong();
			long key = in.readLong();
			Member t = r.members.get(DeviceUtil.reencode(key));
			boolean wasWatched = watched(r, key);
			short code = 0;
			if (cmd == 321) {
				code = (short) (t == null ? -5494 : me.subs.contains(key) ? -5479 : 0);
				if (code == 0)
					me.subs.add(key);
			} else {
				me.subs.remove(key);
			}
			link.send(cmd + 1, media(r.id, me.id(), key, cmd == 321, code));
			// the watched member starts (322 about itself) or stops (325) sending that stream
			if (t != null && t != me && t.account != null && wasWatched != watched(r, key))
				t.link.send(cmd + 1, media(r.id, t.id(), key, cmd == 321, (short) 0));
			break;
		}
		case 327: {		// message to members: i16 inner, i64 from, bool, i32 n, i64 x n, body
			in.readShort();
			in.readLong();
			in.readBoolean();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				Member d = r.members.get(in.readLong());
				if (d != null && d.link != null)
					d.link.send(328, body, len);
			}
			break;
		}
		case 342: {		// state relay: i16 relay cmd, i64 from, i32 size, payload; 344 is echoed as 345
			short relay = in.readShort();
			in.readLong();
			byte[] payload = new byte[in.readInt()];
			in.readBytes(payload, payload.length);
			if (relay == 344 && payload.length >= 8) {
				ProtoBuffer p = new ProtoBuffer(payload, payload.length, true);
				int type = p.readInt();
				int value = p.readInt();
				if (type == 4194304)
					me.info.setCameraMask(value);
				else if (value == 0)
					me.info.removeFlags(type);
				else
					me.info.addFlags(type);
			}
			ProtoBuffer out = out(32 + payload.length);
			out.writeInt(r.id);
			out.writeShort((short) (relay == 344 ? 345 : relay));
			out.writeLong(me.id());
			out.writeInt(payload.length);
			out.writeBytes(payload, payload.length);
			toRoom(r, 343, out, null);
			break;
		}
		case 3000: {	// audio to everyone else in the room
			for (Member o : r.members.values())
				if (o != me && o.account != null)
					route(o, 1, -1, 3000, body, len);
			break;
		}
		case 3001: {	// video to those who watch that stream
			long key = in.readLong();
			for (Member o : r.members.values())
				if (o != me && o.subs.contains(key)) {
					Integer lane = o.lanes.get(key);
					route(o, 5, lane == null ? 0 : lane, 3001, body, len);
				}
			break;
		}
		case 3002: {	// a watcher names the video link index it wants a stream on
			long key = in.readLong();
			in.readLong();
			me.lanes.put(key, (int) in.readShort());
			break;
		}
		case 5003: {	// a viewer of the share is ready: start it with a key frame
			if (r.share != null)
				r.share.keyWanted = true;
			break;
		}
		default:
			break;
		}
	}

	private void setSpeaker(Room r, Member t, long asker, int status) {
		if (status == 0) {
			t.info.removeFlags(4);
			t.info.addFlags(2);
		} else {
			t.info.addFlags(4);
			t.info.removeFlags(2);
		}
		toRoom(r, 316, speaker(r.id, asker, t.id(), (short) status), null);
		log("speaker room " + r.id + " " + t.info.getAccountName() + ": " + status);
	}

	/** 316/319 body: i32 room, i64 asker, i64 pack(member id), i16 status. */
	private ProtoBuffer speaker(int roomId, long asker, long id, short status) {
		ProtoBuffer out = out(32);
		out.writeInt(roomId);
		out.writeLong(asker);
		out.writeLong(DeviceUtil.pack(id, (byte) 0, (byte) 0));
		out.writeShort(status);
		return out;
	}

	/** 322 body: i32 room, i64 id, i64 key, i16 code; 325 body: i32 room, i64 id, i64 key. */
	private ProtoBuffer media(int roomId, long id, long key, boolean watch, short code) {
		ProtoBuffer out = out(32);
		out.writeInt(roomId);
		out.writeLong(id);
		out.writeLong(key);
		if (watch)
			out.writeShort(code);
		return out;
	}

	private boolean watched(Room r, long key) {
		for (Member o : r.members.values())
			if (o.subs.contains(key))
				return true;
		return false;
	}

	/** Sends on the member's media link of that type (and index, if open), else on its hall link. */
	private void route(Member m, int type, int index, int cmd, byte[] body, int len) {
		Link best = null;
		for (Link l : links)
			if (l.account == m.account && l.type == type && !l.isClosed() && (best == null || l.index == index))
				best = l;
		(best != null ? best : m.link).send(cmd, body, len);
	}

	private void toRoom(Room r, int cmd, ProtoBuffer out, Member except) {
		for (Member m : r.members.values())
			if (m != except && m.link != null)
				m.link.send(cmd, out);
	}

	/** 359 (sub command 3): the room's record changed, here its number of members. */
	private void roomChanged(Room r) {
		ProtoBuffer out = out(1024);
		out.writeInt(r.id);
		out.writeInt(3);
		out.writeLong(0);
		out.writeMessage(attr(r));
		toRoom(r, 359, out, null);
	}

	void removeMember(Room r, Member m, short code, boolean toSelf) {
		r.members.remove(m.id());
		for (Member o : r.members.values()) {
			for (Long key : new ArrayList<Long>(o.subs))
				if (DeviceUtil.reencode(key) == m.id())
					o.subs.remove(key);
		}
		for (Long key : m.subs) {
			Member t = r.members.get(DeviceUtil.reencode(key));
			if (t != null && t.account != null && !watched(r, key))
				t.link.send(325, media(r.id, t.id(), key, false, (short) 0));
		}
		m.subs.clear();
		ProtoBuffer out = out(32);
		out.writeInt(r.id);
		out.writeLong(m.id());
		out.writeShort(code);
		toRoom(r, 307, out, null);
		if (toSelf && m.link != null)
			m.link.send(307, out);
		if (m.account != null) {
			roomChanged(r);
			log("left room " + r.id + ": " + m.account.name + " (" + code + ")");
		}
	}

	synchronized void onClosed(Link link) {
		links.remove(link);
		if (link.type != 0 || link.account == null)
			return;
		for (Room r : new ArrayList<Room>(rooms.values())) {
			Member w = r.waiting.get(link.account.id);
			if (w != null && w.link == link)
				r.waiting.remove(link.account.id);
			Member m = r.members.get(link.account.id);
			if (m != null && m.link == link)
				removeMember(r, m, (short) -5498, false);
		}
	}

	/** Sends the share's frame to every viewer link (type 3) in its room. */
	synchronized void shareFrame(DesktopShare share, byte[] body, int len) {
		Room r = rooms.get(share.roomId);
		if (r == null || r.share != share)
			return;
		for (Link l : links)
			if (l.type == 3 && l.roomId == r.id && l.account != null && r.members.containsKey(l.account.id))
				l.send(5002, body, len);
	}

	// ---------------------------------------------------------------- admin

	/** One admin command line, as typed on standard input; returns the answer ("help" lists them). */
	public synchronized String command(String line) {
		String[] a = line.trim().split("\\s+");
		try {
			String c = a[0];
			if (c.isEmpty())
				return "";
			if (c.equals("help"))
				return HELP;
			if (c.equals("list"))
				return list();
			if (c.equals("rename") || c.equals("disable") || c.equals("delaccount") || c.equals("passwd"))
				return account(c, a, line);
			if (!ROOM_COMMANDS.contains(c))
				return "unknown command; " + HELP;
			Room r = rooms.get(Integer.parseInt(a[1]));
			if (r == null)
				return "no room " + a[1];
			if (c.equals("approve") || c.equals("refuse")) {
				Member w = r.waiting.get(account(a[2]).id);
				if (w == null)
					return a[2] + " is not waiting for room " + r.id;
				if (c.equals("refuse") || count(r) >= r.capacity) {
					r.waiting.remove(w.id());
					reply304(w.link, r.id, c.equals("refuse") ? -5470 : -5492, w.id(), w.info.getDisplayName(), null);
				} else {
					admit(r, w, true);
				}
			} else if (c.equals("kick") || c.equals("mute") || c.equals("speak") || c.equals("rights")) {
				Member m = r.members.get(account(a[2]).id);
				if (m == null)
					return a[2] + " is not in room " + r.id;
				if (c.equals("kick")) {
					ProtoBuffer body = out(8);
					body.writeLong(m.id());
					toMembers(r, -527, body, m);
					removeMember(r, m, (short) -527, false);
				} else if (c.equals("mute")) {
					ProtoBuffer body = out(16);
					body.writeLong(m.id());
					body.writeInt(Integer.parseInt(a[3]));
					body.writeInt(Integer.parseInt(a[4]));
					toMembers(r, -532, body, m);
				} else if (c.equals("rights")) {
					// 361 (ConfroomHandler.applyFlag): i32 room, i32 1 gives / 2 takes access flag 2, i64 member
					boolean give = Integer.parseInt(a[3]) != 0;
					if (give)
						m.info.addAccessFlags(2);
					else
						m.info.removeAccessFlags(2);
					ProtoBuffer out = out(16);
					out.writeInt(r.id);
					out.writeInt(give ? 1 : 2);
					out.writeLong(m.id());
					toRoom(r, 361, out, null);
				} else {
					setSpeaker(r, m, 0, 0);
				}
			} else if (c.equals("end")) {
				toMembers(r, -507, out(0), null);
				stopShare(r);
				r.members.clear();
			} else if (c.equals("delroom")) {
				ProtoBuffer out = out(8);
				out.writeInt(r.id);
				out.writeShort((short) -5428);
				toRoom(r, 375, out, null);
				for (Member w : r.waiting.values())
					reply304(w.link, r.id, -5428, w.id(), w.info.getDisplayName(), null);
				stopShare(r);
				rooms.remove(r.id);
				deletedRooms.add(r.id);
			} else if (c.equals("share")) {
				if (r.share != null)
					return "room " + r.id + " is already sharing";
				int w = Integer.parseInt(a[3]), h = Integer.parseInt(a[4]);
				if (new File(a[2]).length() < w * h * 3 / 2)
					return "no whole " + w + "x" + h + " I420 frame in " + a[2];
				startShare(r, a[2], w, h, a.length > 5 ? Integer.parseInt(a[5]) : 5);
			} else {
				if (r.share == null)
					return "room " + r.id + " is not sharing";
				stopShare(r);
			}
			return "ok";
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			return "bad command: " + line + " (" + e.getMessage() + "); " + HELP;
		}
	}

	private static final List<String> ROOM_COMMANDS = Arrays.asList("approve", "refuse", "kick", "mute", "speak",
			"rights", "end", "delroom", "share", "unshare");

	static final String HELP = "commands: list | approve ROOM ACCOUNT | refuse ROOM ACCOUNT | kick ROOM ACCOUNT"
			+ " | end ROOM | mute ROOM ACCOUNT TYPE(3 speaker, 4 mute) VALUE(0/1) | speak ROOM ACCOUNT"
			+ " | rights ROOM ACCOUNT VALUE(1 give, 0 take)"
			+ " | delroom ROOM | rename ACCOUNT NAME | disable ACCOUNT | delaccount ACCOUNT | passwd ACCOUNT PASSWORD"
			+ " | share ROOM I420-FILE WIDTH HEIGHT [FPS] | unshare ROOM";

	private Account account(String name) {
		Account acc = accounts.get(name);
		if (acc == null)
			throw new IllegalArgumentException("no account " + name);
		return acc;
	}

	/** 363: the account's record changed; members of its room see it, the account itself acts on it. */
	private String account(String c, String[] a, String line) {
		Account acc = account(a[1]);
		String nick = null, password = null;
		int accountState = -1;
		if (c.equals("rename")) {
			nick = line.trim().split("\\s+", 3)[2];
			acc.display = nick;
		} else if (c.equals("disable")) {
			acc.disabled = true;
			accountState = 3;
		} else if (c.equals("delaccount")) {
			accounts.remove(acc.name);
			accountState = 2;
		} else {
			acc.password = a[2];
			password = "";
		}
		for (Room r : rooms.values()) {
			Member m = r.members.get(acc.id);
			if (m == null)
				continue;
			if (nick != null)
				m.info.setDisplayName(nick);
			// UserInfo record: u8 11, u64 present fields, i32 length, then the fields in bit order
			long mask = 1 | 2 | (nick != null ? 8 : 0) | (password != null ? 32 : 0) | (accountState >= 0 ? 64 : 0);
			ProtoBuffer out = out(1024);
			out.writeInt(r.id);
			out.writeByte((byte) 11);
			out.writeLong(mask);
			int start = out.getPosition();
			out.writeInt(0);
			out.writeInt(DeviceUtil.getLowInt(acc.id));
			out.writeInt(DeviceUtil.getHighInt(acc.id));
			if (nick != null)
				out.writeString(nick, false);
			if (password != null)
				out.writeString(password, false);
			if (accountState >= 0)
				out.writeInt(accountState);
			ProtoBuffer.putInt(out.getBuffer(), start, out.getPosition() - start);
			toRoom(r, 363, out, null);
		}
		return "ok";
	}

	/** 328 from the admin (sender id 0) to one member, or to all when to is null. */
	private void toMembers(Room r, int inner, ProtoBuffer body, Member to) {
		List<Member> dest = new ArrayList<Member>();
		for (Member m : r.members.values())
			if (m.account != null && (to == null || m == to))
				dest.add(m);
		ProtoBuffer out = out(32 + 8 * dest.size() + body.getPosition());
		out.writeInt(r.id);
		out.writeShort((short) inner);
		out.writeLong(0);
		out.writeBoolean(false);
		out.writeInt(dest.size());
		for (Member m : dest)
			out.writeLong(m.id());
		out.writeBytes(body.getBuffer(), body.getPosition());
		for (Member m : dest)
			m.link.send(328, out);
	}

	/** The share shows as a member of the room (its sharer) and is announced with 337. */
	private void startShare(Room r, String file, int w, int h, int fps) {
		ConferenceInfo info = new ConferenceInfo();
		info.setMemberId(nextShareId++);
		info.setAccountName("desktop");
		info.setDisplayName("desktop");
		info.setMode((byte) 1);
		Member m = new Member(null, info, null);
		r.members.put(m.id(), m);
		ProtoBuffer out = out(1024);
		out.writeInt(r.id);
		out.writeMessage(info);
		toRoom(r, 310, out, m);
		r.share = new DesktopShare(this, r.id, m.id(), file, w, h, fps);
		toRoom(r, 337, r.share.notice(), m);
		r.share.start();
		log("share started in room " + r.id + " from " + file);
	}

	private void stopShare(Room r) {
		if (r.share == null)
			return;
		r.share.running = false;
		toRoom(r, 340, r.share.notice(), null);
		Member m = r.members.get(r.share.id);
		r.share = null;
		if (m != null)
			removeMember(r, m, (short) 0, false);
		log("share stopped in room " + r.id);
	}

	private String list() {
		StringBuilder s = new StringBuilder();
		for (Account a : accounts.values()) {
			boolean online = false;
			for (Link l : links)
				online |= l.type == 0 && l.account == a;
			s.append("account ").append(a.name).append(" id ").append(a.id).append(" \"").append(a.display)
					.append("\"").append(a.disabled ? " disabled" : "").append(online ? " online" : "").append('\n');
		}
		for (Room r : rooms.values()) {
			s.append("room ").append(r.id).append(" \"").append(r.name).append("\" ").append(count(r)).append('/')
					.append(r.capacity).append(r.share != null ? " sharing" : "").append('\n');
			for (Member m : r.members.values())
				s.append("  member ").append(m.account == null ? "(desktop share)" : m.account.name)
						.append(m.info.hasFlag(2) ? " speaking" : m.info.hasFlag(4) ? " asks to speak" : "")
						.append('\n');
			for (Member m : r.waiting.values())
				s.append("  waiting ").append(m.account.name).append('\n');
		}
		return s.toString().trim();
	}

	// ---------------------------------------------------------------- helpers

	private int count(Room r) {
		int n = 0;
		for (Member m : r.members.values())
			if (m.account != null)
				n++;
		return n;
	}

	private RoomAttr attr(Room r) {
		RoomAttr a = new RoomAttr();
		a.setRoomId(r.id);
		a.setRoomName(r.name);
		a.setMeetingMode(r.managed ? 1 : 0);
		a.setLockState(r.locked ? 1 : 0);
		a.setPasswordFlag(r.password == null ? "0" : "1");
		a.setMaxMembers(r.capacity);
		a.setMemberCount(count(r));
		a.setExpireTime(r.expire);
		// permission gates (SessionClient.hasPermission): 3 lets everyone, 2 only speakers and members with rights
		int gate = r.managed ? 2 : 3;
		a.setVideoQueryGate(gate);
		a.setChatGate(gate);
		a.setRecordGate(gate);
		a.setWhiteboardGate(gate);
		a.setScreenGate(gate);
		a.setMediaGate(gate);
		a.setSyncGate(gate);
		return a;
	}

	static String hash(String s) {
		return new Hasher().hash(s.getBytes(), s.length());
	}

	static ProtoBuffer out(int size) {
		return new ProtoBuffer(new byte[size], size, false);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java confserver.ConferenceServer <accounts-and-rooms file> <port>");
			System.exit(2);
		}
		ConferenceServer server = new ConferenceServer(args[0]);
		int port = server.start(Integer.parseInt(args[1]));
		server.log("listening on 127.0.0.1:" + port + "; " + HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String answer = server.command(line);
			if (!answer.isEmpty())
				System.out.println(answer);
		}
		server.acceptThread.join();		// no more input: keep serving
	}
}
