/*
 * Package-private record of one PDU: its session id, cmd, length and data, bound for good to one
 * NetNioTcpManager.
 */
package com.net.nio;

class QueuedPdu {
    short sessionId;
    short cmd;
    boolean requireRsp;
    int length;
    byte[] data;
    final NetNioTcpManager owner;
QueuedPdu(NetNioTcpManager manager) {
	owner = manager;
}}
