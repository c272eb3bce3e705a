package com.b.meeting;

import com.norravo.session.audio.AudioPacketInfo;

/**
 * Takes the captured audio chunks and the level of each session from AudioPipeline.
 */
public interface FrameReader {
	public int sendAudio(byte[] data, int length, AudioPacketInfo header,long key);
	
	public int setLevel(long key, int level);  
}
