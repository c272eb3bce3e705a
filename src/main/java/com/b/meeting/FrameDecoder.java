package com.b.meeting;

import com.base.config.PacketHeader;

/**
 * decodeFrame takes a PacketHeader from com.base.config, unlike FrameReader's AudioPacketInfo.
 */
public interface FrameDecoder {
	public int decodeFrame(byte[] buffer, int chunkBytes, PacketHeader header, long timeStamp);
}
