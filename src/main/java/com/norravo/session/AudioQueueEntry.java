/*
 * Mutable holder tied to one MediaManager. AudioWorker dispatches it, empties it and puts it back
 * in audioPacketPool for reuse.
 */
package com.norravo.session;

/**
 * Pooled audio-queue entry; data is the caller's array, not a copy.
 */
class AudioQueueEntry {
	final MediaManager owner;
	int length;
	byte[] data;
	AudioQueueEntry(MediaManager manager) {
		owner = manager;
		length = 0;
		data = null;
	}
}
