package com.zalsabex.wanghuimeeting;

/**
 * Notified per video slot, which is identified by id and byte index.
 */
public interface VideoCallback {
	public void onVideoAttached(long id, byte index, int max_duration,
			VideoSlot browse_info);

	public void onVideoDetached(long id, byte index, int max_duration,
			VideoSlot browse_info);

	public void onVideoStateChanged(long id, byte index, int max_duration);
}
