package com.ralsaren.callback;

import com.base.config.PacketHeader;

/**
 * Both send variants share the same argument order. sendVideoOnChannel adds a PacketHeader.
 */
public interface ConfMediaCodec {
	long getSelfId();
	int sendVideoOnChannel(char wParam, short packetType, short packetSeq, byte[] payload, int payloadLen, boolean marker,PacketHeader lParam);
	int sendOnChannel(char wParam, short packetType, short packetSeq, byte[] payload, int payloadLen, boolean marker);
	int postEvent(int w, byte[] l, int size);
	int startWatching(long id,byte type);
	int getRoomId();
}
