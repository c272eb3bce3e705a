/*
 * Decode worker started by VideoPipeline.start. On each pass it calls decode on the decoder of
 * every session it reaches in sessionOrder, stopping when getOrderedKey returns 0. A pass with no
 * decoded frame resets idleCount and sleeps. Busy passes sleep 1 ms on every 22nd pass in a row:
 * idleCount counts 0 to 21 before it resets.
 */
package com.norravo.session.video;

import com.norvira.H264Decoder;

class VideoDecodeTask implements Runnable {
	final VideoPipeline owner;
	int startIndex;
	int idleCount;

	VideoDecodeTask(VideoPipeline owner, int startIndex) {
		this.owner = owner;
		this.startIndex = -1;
		this.idleCount = 0;
		this.startIndex = startIndex;
	}

	@Override
	public void run() {
		long key = 0L;
		int decoded = 0;
		while (this.owner.running)
			try {
				// A startIndex of -1 parks the worker, which checks running every 30 ms.
				if (this.startIndex == -1) {
					Thread.sleep(30L);
					continue;
				}
				decoded = 0;
				int position = this.startIndex;

				// each worker handles every decodeThreadCount-th session
				while (true) {
					key = this.owner.getOrderedKey(position);

					if (0L == key)
						break;

					H264Decoder decoder = this.owner.getDecoder(key, "decodethread");

					if ((null != decoder)
							&& (0 != decoder.decode()))
						decoded = 1;
					this.owner.releaseDecoder(key, "decodethread");

					position += this.owner.decodeThreadCount;
				}
				if (0 == decoded) {
					this.idleCount = 0;

					if (0L == key)
						Thread.sleep(10L);
					else
						Thread.sleep(5L);
				}
				else if (this.idleCount++ > 20)
				{
					this.idleCount = 0;

					Thread.sleep(1L);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}
}
