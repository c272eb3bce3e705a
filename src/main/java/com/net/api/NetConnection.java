package com.net.api;

/**
 *  网络连接
 */
public interface NetConnection {

    /**
     * 连接服务器
     *
     * @param server    服务器地址
     * @param port      端口
     * @param type      连接类型
     * @param index     连接索引
     * @return 错误码
     */
    int connect(String server, int port, char type, short index);

    /**
     * 发送数据
     * 
     * @param opcode  opcode
     * @param pdata  数据
     * @param sz  大小
     * @param bforce 强制发送
     * @return int
     */
    int send(short opcode, byte[] pdata, int sz, boolean bforce);

    /**
     * Gets the session ID for this connection
     *
     * @return Session ID Long
     */
    long getSessionId();

    /**
     * Sets the session ID for this connection
     *
     * @param n 值
     */
    void setSessionId(long n);

    /**
     * Gets the UIN for this connection
     *
     * @return the UIN (unique identifier) for the connection
     */
    long getUin();

    /**
     * 获得连接的句柄
     * 
     * @return 句柄
     */
    short getHandle();

    /**
     * 获得连接对端的句柄
     * 
     * @return 得到对端句柄
     */
    short getPeerHandle();

    /**
     * Gets the address of the connection
     * 
     * @return the address of the connection
     */
    String getAddress();

    /**
     * 返回连接类型
     * 
     * @return type
     */
    char getType();

    /**
     * 返回连接索引
     * 
     * @return index
     */
    short getIndex();

    /**
     * Gets the reference count
     *
     * @return the reference count
     */
    int getRefCount();

    /**
     * Adds a reference
     *
     * @return the reference count
     */
    int addRef();

    /**
     * Drops a reference
     *
     * @return the reference count
     */
    int releaseRef();

    /**
     * 释放连接
     */
    void release();
};
