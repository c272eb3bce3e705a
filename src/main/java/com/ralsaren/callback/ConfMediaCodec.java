package com.ralsaren.callback;

import com.base.config.PacketHeader;

/**
 * Both encode variants share the same argument order. encodeFrameWithCallback adds a PacketHeader.
 */
public interface ConfMediaCodec {
	long getTimestamp();
	int encodeFrameWithCallback(char wParam, short packetType, short packetSeq, byte[] payload, int payloadLen, boolean marker,PacketHeader lParam);
	int encodeFrame(char wParam, short packetType, short packetSeq, byte[] payload, int payloadLen, boolean marker);
	int decodeFrame(int w, byte[] l, int size);
	int setParam(long id,byte type);
	int getRoomId();
}
