/*
 * Worker loop of AudioPipeline. While running is set, it refreshes node levels and reads captured
 * audio into a 1600-byte buffer. When a main node is recording, local audio is enabled and a
 * callback is set, it sends each chunk with a stamped AudioPacketInfo.
 */
package com.norravo.session.audio;

import com.b.meeting.FrameReader;

class AudioPumpTask implements Runnable {
	final AudioPipeline owner;
	AudioPacketInfo header;
	short seq;
	long lastTime;
	long baseTime;
	/**
	 * Advanced by 50 for each sent chunk, not by wall time, so chunks 1, 2 and 3 carry 50, 100 and
	 * 150.
	 */
	int timestampMs;
	int frameCount;
	int idleCount;

	AudioPumpTask(AudioPipeline owner) {
		this.owner = owner;
		this.header = new AudioPacketInfo();
		this.seq = 0;
		this.lastTime = 0l;
		this.baseTime = 0l;
		this.timestampMs = 0;
		this.frameCount = 0;
		idleCount = 0;
	};

	@Override
	public void run() {
		byte[] buffer = new byte[1600];

		while (this.owner.running) {
			try {
				this.owner.refreshNodeLevels();
				int len = 0;

				if (this.owner.stream != null) {
					len = this.owner.stream.GetData(this.owner.streamHandle, buffer);
				}

				if (len <= 0) {
					Thread.sleep(10L);
				} else {
					boolean shouldSend = false;
					// Callback and key are taken under the lock, together with the check.
					FrameReader callback = null;
					long activeKey = 0l;

					this.owner.stateLock.lock();
					try {
						if (this.owner.pendingRecord && !this.owner.localDisabled
								&& this.owner.callback != null) {
							shouldSend = true;
							callback = this.owner.callback;
							activeKey = this.owner.activeKey;
						}
					} finally {
						this.owner.stateLock.unlock();
					}

					if (!shouldSend) {
						Thread.sleep(1L);
					} else if (len > 1600) {
						Thread.sleep(2L);
					} else if (len > 0) {
						this.timestampMs += 50;
						this.header.sequence = this.seq;
						this.header.payloadType = -53;
						this.header.timestamp = this.timestampMs;

						callback.sendAudio(buffer, len, this.header, activeKey);

						// The check uses the old value: 30000 is sent and becomes 30001, then
						// 30001 is sent and resets to 0, so sequences run 0 to 30001.
						if (this.seq++ > 30000)
							this.seq = 0;

						Thread.sleep(1L);
					}
				}
			} catch (Exception e) {
				// Exceptions, including an interrupt during sleep, are printed and the loop goes
				// on; only running ends it.
				e.printStackTrace();
			}
		}
	}
}
