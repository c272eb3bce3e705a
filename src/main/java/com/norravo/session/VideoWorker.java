/*
 * Drains MediaManager's video queue on its own thread. It takes one entry under videoQueueLock,
 * dispatches it with no lock held, and returns the cleared entry to videoPacketPool under
 * videoPoolLock. It sleeps 5 ms whenever the queue is empty.
 */
package com.norravo.session;

class VideoWorker
implements Runnable {
	final MediaManager owner;
	int sleepCounter = 1;
	boolean idle = true;

	VideoWorker(MediaManager manager) {
		owner = manager;
	}

	@Override
	public void run() {
		// videoRunning is read once per pass, so clearing it ends the loop after the current
		// packet. Exceptions are printed, and polling continues.
		while (owner.videoRunning)
			try {
				// Reset on every pass. It stays true only while no packet has been taken.
				idle = true;
				VideoQueueEntry packet = null;
				owner.videoQueueLock.lock();
				try {
					if (0 < owner.videoQueue.size()) {
						idle = false;
						packet = (VideoQueueEntry) owner.videoQueue.removeFirst();
					}
				} finally {
					owner.videoQueueLock.unlock();
				}
				if (packet == null) {
					Thread.sleep(5L);
				} else {
					// The dispatch runs without videoQueueLock, so producers are not blocked while
					// a packet is handled.
					MediaManager.dispatch(owner, packet.data, packet.length);
					// Clear before pooling so the pool keeps no reference to the dispatched array.
					packet.data = null;
					packet.length = 0;
					owner.videoPoolLock.lock();
					try {
						owner.videoPacketPool.add(packet);
					} finally {
						owner.videoPoolLock.unlock();
					}
					if (idle) {
						sleepCounter = 1;
						Thread.sleep(5L);
					} else if (sleepCounter++ > 20) {
						// The counter starts at 1, so the 2 ms pause follows every 21st packet in
						// a busy run.
						sleepCounter = 1;
						Thread.sleep(2L);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
