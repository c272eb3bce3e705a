package com.b.meeting;

import com.norravo.session.audio.AudioPacketInfo;

/**
 * Sizes are passed as long while offsets stay int.
 */
public interface FrameReader {
	public int readChunk(byte[] stream, int offset, AudioPacketInfo header,long size);
	
	public int computeOffset(long size, int offset);  
}
