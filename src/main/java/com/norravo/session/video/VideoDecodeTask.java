package com.norravo.session.video;

import com.norvira.H264Decoder;

/**
 * Decode worker. Works through the keys in sessionOrder at startIndex, startIndex +
 * decodeThreadCount and so on until getOrderedKey returns 0.
 */
class VideoDecodeTask implements Runnable {
	final VideoPipeline owner;
	int startIndex;
	int idleCount;

	VideoDecodeTask(VideoPipeline paramVideoPipeline, int paramInt) {
		this.owner = paramVideoPipeline;
		this.startIndex = -1;
		this.idleCount = 0;
		this.startIndex = paramInt;
	}

	@Override
	public void run() {
		long l1 = 0L;
		int i = 0;
		while (this.owner.running)
			try {
				if (this.startIndex == -1) {
					Thread.sleep(30L);
					continue;
				}
				i = 0;
				int j = this.startIndex;

				// each worker handles every decodeThreadCount-th session
				while (true) {
					// With two threads, worker 0 visits positions 0, 2, 4 and worker 1 visits 1,
					// 3, 5.
					l1 = this.owner.getOrderedKey(j);

					if (0L == l1)
						break;

					H264Decoder localH264Decoder = this.owner.getDecoder(l1, "decodethread");

					if ((null != localH264Decoder)
							&& (0 != localH264Decoder.decode()))
						i = 1;
					this.owner.releaseDecoder(l1, "decodethread");

					j += this.owner.decodeThreadCount;
				}
				// A pass that decoded nothing resets the busy count and sleeps before scanning
				// again.
				if (0 == i) {
					this.idleCount = 0;

					if (0L == l1)
						Thread.sleep(10L);
					else
						Thread.sleep(5L);
				}
				else if (this.idleCount++ > 20)
				{
					// Reached on every 22nd busy pass in a row. The 1 ms sleep yields without
					// slowing steady decoding.
					this.idleCount = 0;

					Thread.sleep(1L);
				}
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
			}
	}
}
