package com.net.nio;

class Packet2 {
    short sessionId;
    short cmd;
    boolean requireRsp;
    int length;
    byte[] data;
    final NetNioTcpManager owner;
Packet2(NetNioTcpManager pTransport) {
	owner = pTransport;
}}
