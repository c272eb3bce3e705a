/*
 * Drains MediaManager's audio queue on its own thread. It takes the oldest entry under
 * audioQueueLock, dispatches it with no lock held, then returns the emptied entry to
 * audioPacketPool under audioPoolLock. An empty queue makes it sleep 3 ms before looking again.
 */
package com.norravo.session;

class AudioWorker
implements Runnable {
	final MediaManager owner;
	int sleepCounter = 1;
	boolean idle = true;

	AudioWorker(MediaManager manager) {
		owner = manager;
	}

	@Override
	public void run() {
		// The loop checks audioRunning only between passes, so clearing it stops the worker after
		// the current entry. Any exception is printed, and the loop goes on.
		while (owner.audioRunning)
			try {
				idle = true;
				AudioQueueEntry frm = null;
				owner.audioQueueLock.lock();
				try {
					if (0 < owner.audioQueue.size()) {
						idle = false;
						frm = (AudioQueueEntry) owner.audioQueue.removeFirst();
					}
				} finally {
					owner.audioQueueLock.unlock();
				}
				if (frm == null) {
					Thread.sleep(3L);
				} else {
					// Dispatch runs outside audioQueueLock, so producers can keep queueing while
					// one frame is handled.
					MediaManager.dispatch(owner, frm.data, frm.length);
					// Clear before pooling so the pool keeps no reference to the dispatched array.
					frm.length = 0;
					frm.data = null;
					owner.audioPoolLock.lock();
					try {
						owner.audioPacketPool.add(frm);
					} finally {
						owner.audioPoolLock.unlock();
					}
					// The counter starts at 1, so the 1 ms pause follows every 101st frame.
					if (sleepCounter++ > 100) {
						sleepCounter = 1;
						Thread.sleep(1L);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
