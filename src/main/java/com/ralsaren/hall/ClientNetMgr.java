/*
 * Connects a NetNioTcpManager to a ConfCommandSink. It keeps a lock-guarded list of HandleRecord
 * entries that maps a connection type and index to a manager handle, and it receives the manager's
 * ClientCallback events. When a link comes up, onConnect sends an encrypted login body: the user
 * name and hashed password for type 0, or for other types the type-0 link's peer handle plus
 * sessionSeq. onPdu reads the reply to opcode 263 and reports its status to the handler; every
 * other packet goes to handler.handleRaw. initialize must run before connect, and a non-zero type
 * can connect only once a type-0, index-0 record exists.
 */
package com.ralsaren.hall;

import android.util.Log;

import com.base.crypto.ByteCipher;
import com.base.crypto.Hasher;
import com.base.surface.ProtoBuffer;
import com.base.surface.Unsigned;
import com.base.config.PacketHeader;
import com.ralsaren.callback.ConfCommandSink;
import com.net.api.ClientCallback;
import com.net.api.ClientManager;
import com.net.api.NetConnection;
import com.net.nio.NetNioTcpManager;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  clientnetmgr
 *
 */
public class ClientNetMgr implements ClientCallback {
    /**
     * Starts at 0. It is overwritten by each successful type-0 login reply in onPdu, sent in the
     * login body of other types, and compared with their replies.
     */
    private long sessionSeq = 0;
    /**
     * Read by onConnect for type-0 logins, so setCredentials must run first; a null value throws
     * inside onConnect, the outer catch swallows it, and nothing is sent.
     */
    private String password;
    private String userName;
    private String token;
    /**
     * Set by initialize; it receives login results, disconnects and raw packets.
     */
    private ConfCommandSink handler;
    /**
     * Guards handles. getHandle, connect, removeHandle and the close-all branch of closeHandle
     * take it; findHandle relies on its caller holding it.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Null before initialize and after close; most entry points check it and return -5536.
     */
    private ClientManager manager = null;
    /**
     * Recomputed in every onConnect from the hash of the connection's uin string and used as the
     * ByteCipher key for that login body.
     */
    private byte[] sessionKey;
    /**
     * Holds HandleRecord objects. connect returns an existing handle instead of adding a second
     * record, so each (type, param) pair appears at most once.
     */
    private ArrayList handles = new ArrayList();


    /**
     * 关闭连接
     * 
     * @return 错误码
     */
    public int close() {
        // Type 0xff releases every recorded connection and empties the list before the manager is
        // closed. A second close finds the list empty and manager null, so it does nothing and
        // still returns 0.
        closeHandle((char) 0xff, (short) 0);
        if (null != manager) {
            manager.close();
            // Cleared so later sends and lookups return -5536 or null instead of reaching a closed
            // manager.
            manager = null;
        }
        return 0;
    }

    /**
     * 发送数据
     * 
     * @param type 类型
     * @param index 索引
     * @param cmd 命令
     * @param data 数据
     * @param len 长度
     * @param force 是否强制
     * @return 错误码
     */
    public int sendByHandle(char type, short index, short cmd, byte[] data,
                            int len, boolean force) {
        // The pair is resolved through the record list; a pair that never connected yields -1 and
        // nothing is sent.
        short handle = getHandle(type, index);
        if (-1 == handle || null == manager) {
            return -5536;
        }
        return manager.sendOnHandle(handle, cmd, data, len, force);
    }

    /**
     * 发送视频数据
     * 
     * @param type 类型
     * @param index 索引
     * @param cmd 命令
     * @param data 数据
     * @param len 长度
     * @param force 是否强制
     * @param h 包头
     * @return 错误码
     */
    public int sendVideo(char type, short index, short cmd,
                                        byte[] data, int len, boolean force, PacketHeader h) {
        if (null == manager) {
            return -5536;
        }
        // Unlike sendByHandle, the type and index go to the manager as they are, with no record
        // lookup.
        return manager.sendVideo(type, index, cmd, data, len, force, h);
    }

    /**
     * 初始化
     * 
     * @param handler 命令处理
     * @return 错误码
     */
    public int initialize(ConfCommandSink handler) {
        this.handler = handler;
        // Only checked when assertions are enabled; otherwise a null handler is stored as given.
        assert null != this.handler;
        manager = new NetNioTcpManager();
        // Passes this object as the callback, so all later connect, packet, result and disconnect
        // events arrive in the methods below.
        manager.init((short) 6501, 1, 4096, 4096, this);
        return 0;
    }

    /**
     * 连接回调
     * 
     * @param index 索引
     * @param status 状态码
     * @return 错误码
     */
    @Override
    public int onResult(short index, int status) {
        // Nothing here is reached when the connection is unknown; the method then returns 0
        // without touching the list.
        int result = 0;
        if (null == manager) {
            return -5536;
        }
        NetConnection conn = manager.getConnection(index);
        if (null != conn) {
            try {
                result = handler.handleCommandWithFlag(conn, status);
                // The record is removed only if the handler returns normally; a throw skips the
                // removal and the result becomes -4516, but closeConnection below still runs.
                removeHandle(conn.getType(), index, conn.getIndex());
            } catch (Exception ex) {
                ex.printStackTrace();
                result = -4516;
            }
            manager.closeConnection(index);
        }
        return result;
    }

    /**
     * 连接事件逻辑回调
     * 
     * @param index 索引
     * @param addr 地址
     * @return 错误码
     */
    @Override
    public int onConnect(short index, InetSocketAddress addr) {
        if (null == manager) {
            return -5536;
        }

        NetConnection conn = manager.getConnection(index);
        if (null == conn) {
            return -5536;
        }

        int result = 0;
        try {

            // The plaintext body is first written from offset 0, then overwritten in place by the
            // length-prefixed ciphertext, so everything must fit in these 512 bytes.
            byte[] sendData = new byte[512];
            ProtoBuffer pb = new ProtoBuffer(sendData, sendData.length, false);
            long uin = conn.getUin();
            String strUin = new String();

            if (uin >= 0) {
                strUin = Long.toString(conn.getUin(), 10);
            }
            // The two branches together cover every sign, so strUin is always set before it is
            // hashed.
            if (uin < 0) {
                // negative uin is printed as an unsigned 64-bit value
                BigDecimal bigVal = BigDecimal.valueOf(uin&Long.MAX_VALUE);
                // For uin = -1: uin & Long.MAX_VALUE is 9223372036854775807; adding Long.MAX_VALUE
                // and 1 gives 18446744073709551615, the unsigned reading of the same 64 bits.
                bigVal = bigVal.add(BigDecimal.valueOf(Long.MAX_VALUE))
                        .add(BigDecimal.valueOf(1));
                strUin = bigVal.toString();
            }
            int len = strUin.length();
            short opcode = 0;
            Hasher c = new Hasher();
            // strUin holds only ASCII digits, so its length equals its byte count. The key
            // therefore depends only on the uin, and the server can derive it the same way.
            sessionKey = c.hash(strUin.getBytes(), strUin.length()).getBytes();
            // Type 0 sends opcode 262 with the user name and the hashed password; every other type
            // sends opcode 266 and ties itself to the type-0 link.
            if (0 == conn.getType()) {

                opcode = 262;
                String hashedPassword = c.hash(password.getBytes(), password.length());

                pb.writeString(userName , false);

                pb.writeString(hashedPassword, false);

            } else {

                opcode = 266;
                short linked = -1;
                // The type-0, index-0 record is the link these connections depend on; linked stays
                // -1 if it has no live connection or if getPeerHandle throws.
                short key = getHandle((char) 0, (short) 0);

                NetConnection cc = manager.getConnection(key);
                if (null != cc) {
                    try {
                        linked = cc.getPeerHandle();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Pairs with the getConnection above, as every fetch in this class is followed
                    // by closeConnection on the same handle.
                    manager.closeConnection(key);
                }
                pb.writeShort(linked);
                pb.writeLong(sessionSeq);
            }

            try {
                // Only pb.getPosition() bytes, the body written so far, are encrypted. The buffer
                // is then rewound and refilled with the ciphertext length and the ciphertext, and
                // that final position is the size sent, with force set.
                byte[] en = new byte[pb.getPosition()];
                System.arraycopy(sendData, 0, en, 0, pb.getPosition());
                en = ByteCipher.encrypt(sessionKey, en, 16);
                pb.seek(0);
                pb.writeInt(en.length);
                pb.writeBytes( en, en.length);
                manager.sendOnHandle(conn.getHandle(),opcode,sendData, pb.getPosition(), true);
            } catch (InvalidKeyException e) {

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the send succeeded; once a connection was found the method always
        // returns 0.
        manager.closeConnection(index);
        return result;
    }

    /**
     * pdu 数据消息处理回调
     * 
     * @param opcode 过程号
     * @param data 数据内容
     * @param len 长度
     * @param handle 连接handle 
     * @return 错误码
     */
    @Override
    public int onPdu(short handle, short opcode, byte[] data, int len) {
        int result = 0;
        // Checked before manager is used, so a -1 handle is rejected even when the manager is
        // absent.
        if (-1 == handle) {
            result = -5536;
            return result;
        }
        try {
            // Only opcode 263 with at least the 2-byte status is handled as a login reply; a
            // shorter 263 packet falls through to handleRaw.
            if (263 == opcode  && len >= 2 ) {
                ProtoBuffer pb = new ProtoBuffer(data, len, true);
                short status = pb.readShort();

                NetConnection conn = manager.getConnection(handle);
                if (null == conn)// get connection obj
                {
                    return -5536;
                }
                Log.e("clientnetmgr", String.format("OnHandlepdu type=%d,index=%d,result=%d", (int) conn.getType(), conn.getIndex(), Unsigned.unsignedShort(status)));
                if (status == 0) {

                    // A status of 0 promises at least 8 more bytes for the session value; fewer
                    // turns the result into -5513.
                    if (pb.remaining() >= 8) {
                        // A type-0 reply defines sessionSeq and token. Any other type must echo
                        // the same value back, otherwise its status becomes -5484.
                        if (conn.getType() == (char) 0x00) {
                            sessionSeq = pb.readLong();
                            token = pb.readString(false);

                        } else {
                            long longlink = pb.readLong();
                            if (sessionSeq != longlink) {
                                status = -5484;
                            }
                        }
                        // The connection's session id is set only while the status is still 0, so
                        // a mismatched or short reply leaves it unset.
                        if (status == 0) {
                            conn.setSessionId(sessionSeq);
                        }
                    } else {
                        status = -5513;
                    }
                }
                if (null != handler) {
                    result = handler.handleCommandWithFlag(conn,
                            Unsigned.unsignedShort(status));
                }
                // Skipped when anything above throws; the catch then yields -4516.
                manager.closeConnection(handle);

            } else {

                if (null != handler) {
                    result = handler.handleRaw(handle, opcode, data, len);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -4516;
        }

        // The cast keeps only the low 16 bits of result for the log. Opcode -5489 is never logged.
        if (result != 0 && opcode != -5489) {
            Log.e("ClientNetMgr", String.format("OnHandlepdu error cmd=%d,ret=%d", opcode, Unsigned.unsignedShort((short)result)));
        }
        return result;
    }

    /**
     * 发送数据
     * 
     * @param handle 连接句柄
     * @param opcode 过程号
     * @param data 数据
     * @param size 长度
     * @param sendBuffer 是否是强制发送
     * @return 错误码
     */
    public int sendRaw(short handle, short opcode, byte[] data, int size,
                       boolean sendBuffer) {
        // Same as sendByHandle, but the caller supplies the handle directly; sendBuffer is passed
        // as sendOnHandle's force flag.
        if (null == manager || -1 == handle) {
            return -5536;
        }
        return manager.sendOnHandle(handle, opcode, data, size, sendBuffer);
    }

    /**
     * 获得连接
     * 
     * @param handle 连接句柄
     * @return 连接对象
     */
    public NetConnection getConnection(short handle) {
        NetConnection result = null;
        if (null != manager) {
            result = manager.getConnection(handle);
        }
        return result;
    }

    /**
     * 获得句柄
     *
     * @param type 连接类型
     * @param param 连接索引
     * @return 句柄, 未找到时为 -1
     */

    public short getHandle(char type, short param) {
        // The lock makes the scan consistent with concurrent connect and removeHandle calls.
        short result = -1;
        lock.lock();
        try {
            result = findHandle(type, param);
        } finally {
            lock.unlock();
        }
        return result;
    }


    /**
     * The caller must hold lock. It returns the handle of the first record whose type and param
     * both match; the stored handle takes no part in the match.
     */
    private short findHandle(char type, short param) {
        for (int i = 0, sz = handles.size(); i < sz; i++) {
            HandleRecord record = (HandleRecord) handles.get(i);
            if (record.type == type && record.param == param) {
                return record.handle;
            }
        }

        return -1;
    }


    /**
     * 连接
     * 
     * @param server 服务器
     * @param port 端口号
     * @param type 连接类型
     * @param index 连接索引
     * @return handle
     */
    public short connect(String server, int port, char type, short index) {
        short result = -1;
        // An empty server returns -1 before locking; a null server throws NullPointerException
        // here.
        if (server.isEmpty()) {
            return result;
        }

        lock.lock();
        try {
            // An existing record for the pair short-circuits the call, so repeated connects return
            // the same handle until the record is removed.
            short handle = findHandle(type, index);

            if (handle != -1) {
                result = handle;
                return result;
            } else {
                // Any non-zero type needs the type-0, index-0 record first; without it the call
                // returns -1 and no connection is created.
                if (0 != type) {

                    if (-1 == findHandle((char) 0, (short) 0)) {                       
                        return result;
                    }
                }
                // The lock is held across creation and connect, so two callers cannot both open a
                // connection for the same pair; manager must be set by initialize.
                NetConnection conn = manager.createConnection();
                if (null == conn) {
                    return result;
                }
                int res = conn.connect(server, port, type, index);
                // A failed start is reported to the handler as a result and no record is added, so
                // a later connect for the same pair tries again.
                if (res != 0) {
                    handler.handleCommandWithFlag(conn, Unsigned.unsignedShort((short)res));
                }
                if (res != 0) {
                    return result;
                }
                // The record is added only after connect returned 0, so getHandle finds the pair
                // from then on.
                HandleRecord record = new HandleRecord(this);
                record.handle = conn.getHandle();
                record.type = type;
                record.param = index;
                result = record.handle;
                handles.add(record);
                Log.d("clientnetmgr", String.format("connect handle=%d, size =%d", result, handles.size()));
            }
        } finally {
            lock.unlock();

        }

        return result;
    }


    /**
     * removeHandle
     * 移除句柄
     *
     * @param type 连接类型
     * @param handle 句柄
     * @param param 连接索引
     */
    public void removeHandle(char type, short handle, int param) {
        // All three fields must match; only the first matching record is removed, and the method
        // returns immediately after.
        lock.lock();
        try {
            for (int i = 0; i < handles.size(); i++) {
                HandleRecord record = (HandleRecord) handles.get(i);
                if (record.handle == handle && record.type == type && record.param == param) {
                    handles.remove(i);
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * 设置登录token
     * 
     * @param token token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 设置用户名和设备号
     * 
     * @param userName 用户名
     * @param token 登录token
     * @param password 密码
     */
    public void setCredentials(String userName, String token, String password) {
        // These must be set before a type-0 connection comes up, because onConnect reads userName
        // and password. token is replaced by the type-0 login reply.
        this.userName = userName;
        this.password = password;
        this.token = token;
    }

    /**
     * 断开连接回调
     * 
     * @param handle 连接句柄
     * @param status 状态码
     * @return 错误码
     */
    @Override
    public int onDisconnect(short handle, int status) {
        int result = 0;
        // These defaults stay in place if getType or getIndex throws, and removeHandle is then
        // called with them.
        char type = (char) 0xff;
        short index = 0;
        NetConnection conn = manager.getConnection(handle);
        if (null == conn) {
            return -5536;
        }
        try {
            type = conn.getType();
            index = conn.getIndex();
            Log.e("clientnetmfr", String.format("OnDisconnect type=%d,index=%d,errcode=%d", (int) type, index, status));
            if (null != handler) {
                result = handler.handleCommand(conn);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            result = -4516;
        }
        // closeConnection and removeHandle run even when the handler throws, so the pair can
        // connect again afterwards.
        manager.closeConnection(handle);
        removeHandle(type, handle, index);

        return result;
    }

    public ClientManager getManager() {
        return manager;
    }

    public void closeHandle(char type, short index) {
        // 0xff means every record. Each handle is released under the lock, then the list is
        // cleared in one step.
        if (type == 0xff) {// closeAll
            lock.lock();
            try {
                for (int i = 0, sz = handles.size(); i < sz; i++) {
                    HandleRecord record = (HandleRecord) handles.get(i);
                    this.manager.releaseConnection(record.handle);
                }
                handles.clear();
            } finally {
                lock.unlock();
            }
        } else {
            // The handle is resolved by the pair; a pair with no record gives -1, which is still
            // passed to releaseConnection and removeHandle.
            short cl = getHandle(type, index);
            manager.releaseConnection(cl);
            removeHandle(type, cl, index);
        }
    }

    public void closeConnection(short cl) {
        if (null != manager) {
            manager.closeConnection(cl);
        }
    }

    public long getSessionSeq() {
        return sessionSeq;
    }

    /**
     * Without a manager every handle counts as not connected.
     */
    public boolean isConnected(short handle) {
        if (null != manager) {
            return manager.isConnected(handle);
        }
        return false;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getToken() {
        return this.token;
    }
}
