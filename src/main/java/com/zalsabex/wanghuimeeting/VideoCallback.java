/*
 * Receives per-slot video events keyed by user id and slot index; attach and detach also pass the
 * VideoSlot.
 */
package com.zalsabex.wanghuimeeting;

public interface VideoCallback {
	public void onVideoAttached(long userId, byte index, int result,
			VideoSlot slot);

	public void onVideoDetached(long userId, byte index, int result,
			VideoSlot slot);

	public void onVideoStateChanged(long userId, byte index, int result);
}
