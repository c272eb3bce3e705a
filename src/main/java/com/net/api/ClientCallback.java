package com.net.api;

import java.net.InetSocketAddress;

/**
 *  NetCallback
 *
 */
public interface ClientCallback {

    /**
     * Executed when the connection is established
     *
     * @param handle the local socket handle
     * @param addr the socket address of the server
     * @return the status code of the operation
     */
    int onConnect(short handle, InetSocketAddress addr);

    /**
     * Handles a packet from the server
     * 
     * @param handle 句柄
     * 
     * @param opcode 处理接口
     * @param data 数据
     * @param size 大小
     * @return 返回
     */
    int onPdu(short handle, short opcode, byte[] data, int size);

    /**
     * Handles a disconnect notification from the server
     *
     * @param handle the local socket handle
     * @param msg the error code of the disconnect
     * @return the status code of the operation
     */
    int onDisconnect(short handle, int msg);

    /**
     * Handles a connect result from the server
     * 
     * @param handle 句柄
     * @param msg 消息
     * @return the status code of the operation
     */
    int onResult(short handle, int msg);
};
