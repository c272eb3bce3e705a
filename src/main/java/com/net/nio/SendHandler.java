/*
 * Runs the send side: each pass offers one video frame through sendNextVideo, then frames and
 * sends one queued QueuedPdu through sendBytes, ignoring its result. With nothing queued it waits
 * 1 ms after a sent video frame and 3 ms otherwise, and after every 32 queued packets it pauses 1
 * ms.
 */
package com.net.nio;

class SendHandler implements Runnable {
	final NetNioTcpManager manager;
	int burstCount;

	SendHandler(NetNioTcpManager manager) {
		this.manager = manager;
		burstCount = 0;
	}

	@Override
	public void run() {
		while (manager.running)
			try {
				boolean bVideo = manager.sendNextVideo();
				manager.sendLock.lock();

				QueuedPdu packet = null;

				try {
					if (manager.sendQueue.size() > 0)
						packet = (QueuedPdu) manager.sendQueue.removeFirst();
				} finally {
					manager.sendLock.unlock();
				}

				if (packet == null) {
					if (bVideo) {
						burstCount = 0;
						Thread.sleep(1);
					} else {
						Thread.sleep(3);
					}
				} else {
					manager.sendBytes(packet.sessionId, packet.cmd, packet.data, packet.length,
							packet.requireRsp, true);
					if (burstCount++ > 30) {
						burstCount = 0;
						Thread.sleep(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
