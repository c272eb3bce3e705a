package com.net.nio;

import android.util.Log;

import com.base.surface.ProtoBuffer;
import com.base.surface.Unsigned;
import com.net.api.NetConnection;
import com.net.api.Transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class NioPoint implements NetConnection {

    private LinkedList<Packet> sendQueue = new LinkedList<Packet>();//发送队列
    private ReentrantLock queueLock = new ReentrantLock();

    /**
     * 网络连接句柄
     */
    short handle = -1;
    /**
     * 服务器句柄
     */
    private short remoteHandle = -1;

    private long uin = 0;
    private char type = (char) 0xff;
    private short index = 0;
    private String host = "";
    private int port = 0;

    private long sessionId = 0;

    static {
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    private Selector selector = null;              /* 选择器 */
    private SocketChannel channel = null;          /* 通道 */
    private SelectionKey selectionKey = null;      /* 选择密匙 */


    protected final byte stateIdle = 0;
    protected final byte stateConnecting = 1;
    protected final byte stateConnected = 2;
    protected final byte stateReady = 3;
    byte state = stateIdle;                    /* 状态机模式 */

    /**
     * 连接事件和接收数据的回调对象
     */
    Transport listener;     /* 接收数据线程需要返回数据,需要该参数 */
    volatile boolean running = true; /* 线程不退出标识 */
    private long lastActiveTime = System.currentTimeMillis();  /* 心跳监听 */
    private long createdTime = System.currentTimeMillis();
    private static final int receivePoolSize = 1024 * 256;
    private byte[] receivePool = new byte[receivePoolSize - 20];    /* 接收数据池,用于缓存一些不完整的信息 */
    private int receivePoolLength = 0;            /* receivePool数据池有效的长度相关 */

    private boolean wroteData = false;            /* 是否发送数据了 */
    private boolean readData = false;              /* 是否接收数据了 */

    private int retryCount = 0;
    private int refCount = 0;                          /* 引用计数 */

    //接收数据
    private Thread thread = null;                 /* 处理Socket接收数据的线程 */
    private SocketLoop loop = null;                /* 线程执行体 */
    private ByteBuffer readBuffer = null;          /* 临时使用 */
    private ByteBuffer writeBuffer = ByteBuffer.allocate(receivePoolSize - 20);

    long startTime = System.currentTimeMillis();
    long connectTime = System.currentTimeMillis();

    //心跳
    private long lastHeartbeatTime = System.currentTimeMillis();

    private int parseData(byte[] buffer, int bytesRead, int iSocketDataType) {
        try {
            int returnValue = 0;

            if (receivePoolLength > 0 && this.receivePool == null) {
                String str = new String("NetNioPoint mbtRecDataPool == null");
                throw new Exception(str);
            }

            //数据暂存在缓冲池(上次接收的数据)
            int packetBufferLength = bytesRead + receivePoolLength;
            if (packetBufferLength < 2) {
                if (this.receivePool == null) {
                    if (receivePoolLength != 0) {
                        String str = new String("NetNioPoint miRecDataPoolLen!=0");
                        throw new Exception(str);
                    }
                    this.receivePool = new byte[packetBufferLength];
                }

                if (bytesRead > 0) {
                    System.arraycopy(buffer, 0, this.receivePool, this.receivePoolLength, bytesRead);
                    this.receivePoolLength += bytesRead;
                }

                return 0;
            }

            byte[] packetBuffer = new byte[packetBufferLength];
            if (this.receivePoolLength > 0) {
                assert this.receivePool != null;
                System.arraycopy(this.receivePool, 0, packetBuffer, 0, this.receivePoolLength);
            }

            if (bytesRead > 0) {
                System.arraycopy(buffer, 0, packetBuffer, this.receivePoolLength, bytesRead);
            }

            int currentPosition = 0;
            while ((packetBufferLength - currentPosition) > 2) {
                /* 得到包头 */
                int iBodyLen = Unsigned.unsignedShort(ProtoBuffer.peekShort(packetBuffer, currentPosition));
                if (iBodyLen < 2) {
                    return -5513;
                }
                int iPacketLen = iBodyLen + 2;
                if (iPacketLen > packetBufferLength - currentPosition) {
                    break;
                }
                //得到报头命令
                short uiCommandId = ProtoBuffer.peekShort(packetBuffer, currentPosition + 2);

                /*************************************************************************************/
                if (259 == uiCommandId)    //服务端应答客户端发送的链接请求
                {
                    byte[] sysData = new byte[iPacketLen];
                    System.arraycopy(packetBuffer, (currentPosition), sysData, 0, iPacketLen);
                    ProtoBuffer pScPack = new ProtoBuffer(sysData, (iPacketLen), true);
                    pScPack.readShort();
                    pScPack.readShort();    //命令Id
                    remoteHandle = pScPack.readShort();
                    uin = pScPack.readLong();

                    this.state = stateReady;
                    if (this.listener != null) {
                        InetSocketAddress sa = new InetSocketAddress(this.host, this.port);
                        if ('\u00fd' == this.type) {
                            returnValue = listener.onNodeConnect(this.handle, sa);
                        } else {
                            returnValue = listener.onConnect(Unsigned.unsignedShort((short) 0), sa, this.handle);
                        }
                    }
                }/*************************************************************************************/
                else if (260 == uiCommandId) //心跳检测
                {
                    byte[] SndData = new byte[32];
                    ProtoBuffer pCsPack = new ProtoBuffer(SndData, SndData.length, false);
                    pCsPack.writeShort((short) 261);
                    this.sendPacket((short) 261, SndData, pCsPack.getPosition(), false, true);
                }/*************************************************************************************/
                else if (261 == uiCommandId) {
                    //不做处理
                }/**************************************************************************************/
                else if (6 == uiCommandId) {
                    if (null != listener) {
                        byte[] sysData = new byte[iPacketLen];
                        System.arraycopy(packetBuffer, (currentPosition), sysData, 0, iPacketLen);
                        returnValue = listener.onFrame(this.handle, uiCommandId, sysData, iPacketLen);
                    }
                } else if (2 == uiCommandId) {
                } else {
                    if (listener != null) {
                        byte[] sysData = new byte[iPacketLen];
                        System.arraycopy(packetBuffer, (currentPosition), sysData, 0, iPacketLen);
                        returnValue = listener.onPacket(iSocketDataType, sysData, iPacketLen, this.handle, uiCommandId, iBodyLen);
                    }
                }
                //解析下一条
                currentPosition += iPacketLen;

                if (0 != returnValue) //处理失败,返回错误码
                {
                    return returnValue;
                }//解析多条数据包
            }
            //留下不完整的数据包，下次解析
            this.receivePoolLength = packetBufferLength - currentPosition;
            if (this.receivePool == null || this.receivePool.length < this.receivePoolLength) {
                this.receivePool = new byte[this.receivePoolLength];
            }
            System.arraycopy(packetBuffer, currentPosition, this.receivePool, 0, this.receivePoolLength);
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
            return -4523;
        }
    }

    /*
    * 读取数据并解析
    */
    private int readFromChannel(SelectionKey curKey) throws IOException {
        int iReturnValue = 0;
        SocketChannel sChannel = (SocketChannel) curKey.channel();
        readBuffer.clear();
        int numBytesRead;
        if (getType() == '\u0001') {
            System.currentTimeMillis();
            numBytesRead = sChannel.read(readBuffer);
        } else if (getType() == '\u0005') {
            numBytesRead = sChannel.read(readBuffer);
        } else {
            numBytesRead = sChannel.read(readBuffer);
        }

        if (numBytesRead < 0) {
            iReturnValue = -4532;
        } else {
            if (numBytesRead == 0) {
                iReturnValue = 0;
            } else {
                //解析接收的数据
                iReturnValue = parseData(readBuffer.array(), numBytesRead, 0);
                if (0 == iReturnValue) {
                    this.lastActiveTime = System.currentTimeMillis();
                    this.readData = true;
                }
            }
            readBuffer.flip();
        }

        return iReturnValue;
    }

    /**
     * 服务器IO事件监听
     */
    final void runSelectLoop() {
        if (!running) {
            return;
        }
        int iReturnValue;
        int idleLoopCount = 0;
        try {
            this.wroteData = false;
            this.readData = false;
            iReturnValue = 0;
            while (this.selector.select() > 0   /* 有就绪的通道时继续处理 */
                    && running) {
                this.wroteData = false;
                this.readData = false;

                Set<SelectionKey> keySet = this.selector.selectedKeys();
                Iterator<SelectionKey> it = keySet.iterator();
                while (it.hasNext() && running) {
                    SelectionKey curKey = it.next();
                    it.remove();
                    if (curKey == null)
                        continue;

                    if ((curKey.isWritable()) && ((this.state == stateReady))) //发送数据给服务器
                    {
                        iReturnValue = writeToChannel(curKey);
                    }
                    if (iReturnValue != 0) {
                        break;
                    }

                    if (curKey.isReadable()) /*  接收服务器的数据 */
                    {
                        iReturnValue = readFromChannel(curKey);
                    }
                    if (iReturnValue != 0) {
                        break;
                    }
                }
                if (iReturnValue != 0) {
                    break;
                }

                //接收和发送数据空闲时间过长，线程睡眠避免过多消耗cpu资源
                if (!this.wroteData && !this.readData) {
                    Thread.sleep(3);
                    idleLoopCount = 0;
                } else {
                    idleLoopCount++;
                    if (idleLoopCount > 51) {
                        Thread.sleep(1);
                        idleLoopCount = 0;
                    }
                }
                //做心跳监测, 关闭超时连接
                if (!this.readData) {
                    checkHeartbeat();
                }
            }

            if (0 != iReturnValue) {
                this.state = stateIdle;
                if (this.listener != null) {
                    this.listener.onClose(Unsigned.unsignedShort((short) iReturnValue), this.handle);
                }
            }

            if (!this.wroteData && !this.readData && 0 == iReturnValue) {
                Thread.sleep(5);
            }
            return;
        } catch (Exception e) {
            this.state = stateIdle;
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onClose(Unsigned.unsignedShort((short) -4530), this.handle);
            }
        }
    }

    /**
     * 连接服务器并发送登录请求
     */
    final void openConnection() {
        if (this.host == null || this.host.isEmpty() || this.port == 0) {
            this.state = stateIdle;
            if (this.listener != null) {
                this.listener.onClose(Unsigned.unsignedShort((short) -5510), this.handle);
            }
            return;
        }
        InetSocketAddress sa = new InetSocketAddress(this.host, this.port);

        try {
            this.channel = SocketChannel.open();

            //设置此套接字的 TCP_NODELAY 选项。禁用 TCP_NODELAY 即启用 Nagle 算法
            this.channel.socket().setTcpNoDelay(false);
            //设置该套接字的keep-alive选项
            this.channel.socket().setKeepAlive(true);
            this.channel.socket().connect(sa, 5000);

            setSendBufferSize(8192, '\u0001');
            //读取数据的超时时间
            this.channel.socket().setSoTimeout(5000);

            //设置为非阻塞模式
            this.channel.configureBlocking(false);
            this.selector = Selector.open();
            this.selectionKey = this.channel.register(this.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);//获取socketChannel在selector中的关联票据

            /* 连接成功后发送登录请求帧 */
            if (this.channel.isConnected()) {
                Log.e("NetNioPoint", String.format("connect_3 ip=%s,port=%d,type=%d,index=%d, handle=%d", this.host, this.port, (int) this.getType(), this.getIndex(), this.handle));
                this.state = stateConnected;
                byte[] cmdBuffer = new byte[64];
                ProtoBuffer pTcsPack = new ProtoBuffer(cmdBuffer, cmdBuffer.length, false);
                pTcsPack.writeShort((short) 0);    //写长度
                pTcsPack.writeShort((short) 258);
                pTcsPack.writeShort(this.handle);
                pTcsPack.writeByte((byte)this.type);
                pTcsPack.writeShort(this.index);
                int iSendLen = pTcsPack.getPosition();
                ProtoBuffer.putShort(cmdBuffer, 0, (short) (iSendLen - 2)); //写长度
                ByteBuffer sendBuf = ByteBuffer.wrap(cmdBuffer, 0, iSendLen);
                if (sendBuf.remaining() != this.channel.write(sendBuf)) {
                    String str = new String("NetNioPoint connect  sChannel.write error");
                    throw new Exception(str);
                }
            } else {
                this.state = stateIdle;
                if (this.listener != null) {
                    this.listener.onConnect(Unsigned.unsignedShort((short) -4533), sa, handle);
                }
                Log.e("NetNioPoint", new StringBuffer("服务器连接失败").toString());
            }
        } catch (Exception e) {
            this.state = stateIdle;
            if (this.listener != null) {
                this.listener.onConnect(Unsigned.unsignedShort((short) -4522), sa, handle);
            }
            e.printStackTrace();
            Log.e("NetNioPoint", new StringBuffer("连接出错啦！").toString());
        }
    }

    /**
     * 重设套接字
     */
    final void reset() {
        this.queueLock.lock();
        try {
            this.sendQueue.clear();
            closeConnection();
        } finally {
            this.queueLock.unlock();
        }
    }

    /**
     * 心跳检测：超时通知断线，空闲时发送心跳包
     */
    final void checkHeartbeat() {
        long idleTime = System.currentTimeMillis() - this.lastActiveTime;
        if (idleTime > 15000L) //超过15s提示断线
        {
            if (this.listener != null) {
                this.listener.onClose(Unsigned.unsignedShort((short) -4527), this.handle);
            }
            this.lastActiveTime = System.currentTimeMillis();
        } else if (idleTime > 5000L) //超过5s发送心跳包
        {
            if ((System.currentTimeMillis() - lastHeartbeatTime) > 5000L) {

                byte[] data = new byte[2];
                ProtoBuffer pCsPack = new ProtoBuffer(data, 2, false);
                pCsPack.writeShort((short) 260);

                this.sendPacket((short) 260, data, 2, false, true);
                this.lastHeartbeatTime = System.currentTimeMillis();
            }
        }
    }

    public NioPoint(Transport listener) {
        this.listener = listener;
        assert this.listener != null;
    }

    @Override
    public int send(short cmd, byte[] data, int length, boolean reliable) {
        Packet packet = new Packet(this);
        packet.length = length;
        packet.data = data;

        this.queueLock.lock();
        try {
            this.sendQueue.add(packet);
        } finally {
            this.queueLock.unlock();
        }
        return 0;
    }

    private int sendPacket(short cmd, byte[] data, int length, boolean sync, boolean connected) {
        if (stateReady == state) {

            Packet packet = new Packet(this);
            packet.length = length + 2;
            packet.data = new byte[length + 2];
            ProtoBuffer.putShort(packet.data, 0, (short) length);
            if (null != data && length > 0) {
                System.arraycopy(data, 0, packet.data, 2, length);
            }
            this.queueLock.lock();
            try {
                this.sendQueue.add(packet);
            } finally {
                this.queueLock.unlock();
            }
        }
        return 0;
    }

    /**
     * key由Selector返回
     */
    public int writeToChannel(SelectionKey curKey) throws IOException {
        //从消息数据缓冲区中检出消息数据
        Packet packet = null;
        this.queueLock.lock();
        try {
            if (sendQueue.size() > 0) {
                packet = sendQueue.removeFirst();
            }
        } finally {
            this.queueLock.unlock();
        }
        if (null == packet) {
            //发送队列为空时通知监听者
            if (this.listener != null && getType() == '\u0005' && getIndex() == 0) {
                this.listener.onSendQueueEmpty(0, this.handle);
            }
            return 0;
        }

        int numBytesWrote = -1;
        writeBuffer.clear();
        if (getType() == '\u0001') {
            SocketChannel sChannel = (SocketChannel) curKey.channel();
            writeBuffer = ByteBuffer.wrap(packet.data, 0, packet.length);
            numBytesWrote = sChannel.write(writeBuffer);
        } else if (getType() == '\u0005' && getIndex() == 0) {
            SocketChannel sChannel = (SocketChannel) curKey.channel();
            writeBuffer = ByteBuffer.wrap(packet.data, 0, packet.length);
            numBytesWrote = sChannel.write(writeBuffer);
        } else {
            SocketChannel sChannel = (SocketChannel) curKey.channel();
            writeBuffer = ByteBuffer.wrap(packet.data, 0, packet.length);
            numBytesWrote = sChannel.write(writeBuffer);
        }
        if (numBytesWrote == packet.length) {
            this.wroteData = true;
        } else if (numBytesWrote >= 0) {
            // the socket took only part: the rest goes out first on the next writable event
            packet.data = Arrays.copyOfRange(packet.data, numBytesWrote, packet.length);
            packet.length -= numBytesWrote;
            this.queueLock.lock();
            try {
                this.sendQueue.addFirst(packet);
            } finally {
                this.queueLock.unlock();
            }
        } else {
            return -4531;
        }
        return 0;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * 设置指定套接字的发送缓冲区大小
     *
     * @param size       建议设置的值
     * @param socketType socket的类型
     */
    public void setSendBufferSize(int size, char socketType) {
        if (this.channel != null && getType() == '\u0001') {
            try {
                this.channel.socket().setSendBufferSize(size);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @param host        服务器地址
     * @param port        服务器端口
     * @param type        连接类型
     * @param index       所在队列索引
     */
    @Override
    public int connect(String host, int port, char type, short index) {
        this.host = host;
        this.port = port;
        this.type = type;
        this.index = index;

        if ('\u0005' == getType()) {
            this.readBuffer = ByteBuffer.allocate(8192);
        } else {
            readBuffer = ByteBuffer.allocate(512);
        }

        this.state = stateConnecting;
        this.lastActiveTime = System.currentTimeMillis();

        if (loop == null) {
            loop = new SocketLoop(this);
        }

        if (this.loop == null)
        {
            return -4524;
        }
        //启动处理线程
        if (null == thread) {
            this.thread = new Thread(this.loop);
            this.thread.start();
        }

        return 0;
    }

    public void setHandle(short handle) {
        this.handle = handle;
    }

    @Override
    public long getUin() {
        return this.uin;
    }

    @Override
    public short getHandle() {
        return this.handle;
    }

    @Override
    public short getPeerHandle() {
        return remoteHandle;
    }


    @Override
    public String getAddress() {
        return this.host;
    }

    @Override
    public char getType() {
        return this.type;
    }

    @Override
    protected void finalize() {
    }

    @Override
    public short getIndex() {
        return this.index;
    }

    @Override
    public int getRefCount() {
        return this.refCount;
    }

    @Override
    public int addRef() {
        return ++this.refCount;
    }

    @Override
    public int releaseRef() {
        return --this.refCount;
    }

    @Override
    public void release() {
        this.state = stateIdle;
        this.running = false;
        this.thread = null;
        this.loop = null;
    }

    /**
     * 关闭管道
     */
    public void closeConnection() {
        try {
            this.state = stateIdle;
            if (channel != null) {
                channel.socket().close();
                channel.close();
                channel = null;
            }
            if (null != selector) {
                this.selector.close();
                selector = null;
            }
            this.receivePoolLength = 0;
            this.receivePool = null;
        } catch (IOException e) {
            e.printStackTrace();

            this.receivePoolLength = 0;
            this.receivePool = null;
        }
    }

}
