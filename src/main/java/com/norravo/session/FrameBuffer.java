package com.norravo.session;

/**
 * Pooled write-queue entry; data is the caller's array, not a copy.
 */
class FrameBuffer {
	final MediaManager owner;
	int length;
	byte[] data;
	FrameBuffer(MediaManager manager) {
		owner = manager;
		length = 0;
		data = null;
	}
}
