/*
 * One frame queued by sendVideo; its header's keyFrame flag restarts the video queue.
 */
package com.net.nio;

import com.base.config.PacketHeader;

class VideoPacket {
    PacketHeader header;
    boolean requireRsp;
    short cmd;
    byte sessionId;
    int length;
    byte[] data;
    final NetNioTcpManager owner;
VideoPacket(NetNioTcpManager manager) {
	owner = manager;
}}
