/*
 * Polls every 2 ms after a touch at startTime to sort it into double tap, single tap or long
 * press. It reads the state and the cancel flag, which other code sets through setState and cancel
 * under stateLock. A double tap must arrive within 300 ms, a single tap is acted on only after 300
 * ms, and at 800 ms the touch counts as a long press. Unless the last read showed a cancel, the
 * run ends with postFlagRefresh.
 */
package com.zalsabex.wanghuimeeting;

import java.util.concurrent.locks.ReentrantLock;

public class GestureTimer implements Runnable {

	long startTime;
	float startX;
	float startY;
	boolean cancelled;
	ReentrantLock stateLock;
	int state;// 0--idle,1--one click,2--double click,3 and above--stop waiting
	final MenuActivity activity;

	public GestureTimer(MenuActivity activity, long startTime, float startX,
			float startY) {
		this.activity = activity;
		this.startTime = 0;
		this.startX = 0;
		this.startY = 0;
		this.cancelled = false;
		this.stateLock = new ReentrantLock();
		this.state = 0;
		this.startTime = startTime;
		this.startX = startX;
		this.startY = startY;
	}

	public void cancel() {
		this.stateLock.lock();
		try {
			this.cancelled = true;
		} finally {

			this.stateLock.unlock();
		}
	}

	public void setState(int state) {
		this.stateLock.lock();
		try {
			this.state = state;
		} finally {

			this.stateLock.unlock();
		}

	}

	@Override
	public void run() {
		long elapsed;
		int s;
		boolean longPress;
		longPress = false;
		boolean isCancelled = false;
		try {

			while (true) {
				elapsed = System.currentTimeMillis() - startTime;
				// Checked before the cancel flag, so once 800 ms have passed the long press is
				// handled even if cancel came in the last poll.
				if (elapsed >= 800) {
					longPress = true;
					break;
				}
				stateLock.lock();
				try {
					s = state;
					isCancelled = cancelled;
				} finally {
					stateLock.unlock();
				}

				if (isCancelled) {
					break;
				}

				if (System.currentTimeMillis() - startTime < 300) {
					// 双击检测，0～300ms
					if (s == 2) {// 双击
						activity.forwardGesture(startX, startY);
						break;
					}
				} else {
					// 非双击检测,>300ms
					if (s == 1) {// 单击
						activity.postVideoRefresh();
						break;
					}
				}
				// exit the timer
				if (s >= 3) {
					break;
				}

				Thread.sleep(2);
			}

			// handle a long press
			if (longPress) {
				if (activity.videoController != null) {
					activity.videoController.postTouchMove(startX, startY);
				}
			}
			if (!isCancelled) {
				activity.postFlagRefresh();
			}
		} catch (Exception e) {

		}
	}

}
