/*
 * Mutable holder tied to one MediaManager. VideoWorker dispatches it, empties it and puts it back
 * in videoPacketPool for reuse.
 */
package com.norravo.session;

/**
 * Pooled video-queue entry; data is the caller's array, not a copy.
 */
class VideoQueueEntry {
	final MediaManager owner;
	int length;
	byte[] data;
	VideoQueueEntry(MediaManager manager) {
		owner = manager;
		length = 0;
		data = null;
	}
}
