package com.net.api;

import java.net.InetSocketAddress;

/**
 * 网络传输接口
 *
 */
public interface Transport {

    /**
     * Connects to a server
     *
     * @param rid
     *            the receiver id
     * @param addr
     *            the address of the server
     * @param type
     *            the type of the link
     * @return the status code of the operation
     */
    int connectTo(int rid, InetSocketAddress addr, short type);

    /**
     * Send data to a receiver
     *
     * @param rid
     *            the receiver id
     * @param data
     *            the data to be send
     * @param size
     *            the size of the data
     * @param packetid
     *            sequence id which will tag the packet
     * @param smpackt
     *            smpackt
     * @param mask
     *            the linkmask
     * @return the status code of the operation
     */
    int sendPacket(int rid, byte[] data, int size, short packetid,
                   short smpackt, int mask);

    /**
     * Connects to a node
     * 
     * @param rid
     *            the receiver id
     * @param addr
     *            the address of the node
     * @return the status code of the operation
     */
    int connectNode(short rid, InetSocketAddress addr);

    /**
     * Send data to a receiver
     * 
     * @param rid
     *            the receiver id
     * @param packetid
     *            sequence id which will tag the packet
     * @param data
     *            the data to be send
     * @param size
     *            the size of the data
     * @return the status code of the operation
     */
    int sendFrame(short rid, short packetid, byte[] data, int size);

    /**
     * disconnect
     * 
     * @param rid
     *            the receiver id
     * @param index
     *            the connection index
     * @return the status code of the operation
     */
    int disconnect(int rid, short index);

    /**
     * Gets the staus
     *
     * @param type
     *            the type
     * @param index
     *            the connection index
     * @return the staus
     */
    int getStatus(int type, short index);
};
