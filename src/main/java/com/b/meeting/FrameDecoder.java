package com.b.meeting;

import com.base.config.PacketHeader;

/**
 * sendVideo takes a PacketHeader from com.base.config, unlike FrameReader's AudioPacketInfo.
 */
public interface FrameDecoder {
	public int sendVideo(byte[] data, int length, PacketHeader header, long key);
}
