package com.norravo.session;

/**
 * Pooled read-queue entry; data is the caller's array, not a copy.
 */
class PacketBuffer {
	final MediaManager owner;
	int length;
	byte[] data;
	PacketBuffer(MediaManager manager) {
		owner = manager;
		length = 0;
		data = null;
	}
}
