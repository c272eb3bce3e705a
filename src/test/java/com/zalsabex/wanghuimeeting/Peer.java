package com.zalsabex.wanghuimeeting;

import static org.junit.Assert.assertTrue;

import com.base.surface.ProtoBuffer;
import com.ralsaren.callback.PduHandler;
import com.ralsaren.callback.RoomInfo;
import com.ralsaren.hall.SessionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another participant: the app's own session client, driven by a test, logged in to the stand-in and entered into a room. */
class Peer implements PduHandler {
    /**
     * Shared by all peers; each is added before it logs in, so stopAll() stops it even when the
     * constructor's assertion fails.
     */
    private static final List<Peer> started = new CopyOnWriteArrayList<>();

    final SessionClient client = new SessionClient();
    /**
     * Stays 1 until a matching reply arrives; 0 means success, and any other value is the reply's
     * status.
     */
    private volatile int login = 1;
    private volatile int entered = 1;

    /** Logs the account in and enters the room (the password room 102 with its password 8888), waiting for both replies. */
    Peer(Device device, String account, String password, int room) {
        started.add(this);
        client.start();
        client.addListener(this);
        RoomInfo entry = new RoomInfo();
        entry.host = "127.0.0.1";
        entry.port = Device.port;
        entry.secondPort = Device.port;
        ArrayList<RoomInfo> list = new ArrayList<>();
        list.add(entry);
        client.login(account, password, "", -1, "", list);
        assertTrue(account + " not logged in", device.until(10000, () -> login == 0));
        client.enterRoom(room, room == 102 ? "8888" : "");
        assertTrue(account + " not in the room", device.until(10000, () -> entered == 0));
    }

    /** Stops the clients of the peers started so far. */
    static void stopAll() {
        for (Peer p : started) {
            p.client.stop();
        }
        started.clear();
    }

    @Override
    public int receive(int cmd, int len, byte[] data) {
        ProtoBuffer in = new ProtoBuffer(data, len, true);
        if (cmd == 45002) {
            int status = in.readInt();
            // The login status counts only when the short that follows it is 0.
            if (in.readShort() == 0) {
                login = status;
            }
        } else if (cmd == 45200) {
            short code = in.readShort();
            // Room replies about other members are ignored.
            if (in.readLong() == client.getSelfId()) {
                entered = code;
            }
        } else if (cmd == 65000) {
            // what the member's app does on -514 from a member with rights (MenuActivity.handleRoomAck): asks to speak
            long from = in.readLong();
            if (in.readShort() == -514) {
                client.makeSpeaker(from, client.getSelfId());
            }
        }
        return 0;
    }
}
