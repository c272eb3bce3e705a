package com.net.api;

import java.net.InetSocketAddress;

/**
 * 网络传输接口
 *
 */
public interface Transport {

    /**
     * Called when a link is set up, or when its connect fails
     *
     * @param error
     *            0, or the error code of the failed connect
     * @param addr
     *            the address of the server
     * @param handle
     *            the handle of the link
     * @return the status code of the operation
     */
    int onConnect(int error, InetSocketAddress addr, short handle);

    /**
     * Hands up a packet received on a link
     *
     * @param dataType
     *            the socket data type
     * @param data
     *            the whole packet, length and command included
     * @param size
     *            the size of the data
     * @param handle
     *            the handle of the link
     * @param cmd
     *            the command of the packet
     * @param bodyLength
     *            the length that the packet's header gives
     * @return the status code of the operation
     */
    int onPacket(int dataType, byte[] data, int size, short handle,
                   short cmd, int bodyLength);

    /**
     * Called when a node link is set up
     * 
     * @param handle
     *            the handle of the link
     * @param addr
     *            the address of the node
     * @return the status code of the operation
     */
    int onNodeConnect(short handle, InetSocketAddress addr);

    /**
     * Hands up a frame received on a link
     * 
     * @param handle
     *            the handle of the link
     * @param cmd
     *            the command of the frame
     * @param data
     *            the frame
     * @param size
     *            the size of the data
     * @return the status code of the operation
     */
    int onFrame(short handle, short cmd, byte[] data, int size);

    /**
     * Called when a link has nothing left to send
     * 
     * @param error
     *            the status code, 0
     * @param handle
     *            the handle of the link
     * @return the status code of the operation
     */
    int onSendQueueEmpty(int error, short handle);

    /**
     * Called when a link fails or times out
     *
     * @param error
     *            the error code
     * @param handle
     *            the handle of the link
     * @return the status code of the operation
     */
    int onClose(int error, short handle);
};
