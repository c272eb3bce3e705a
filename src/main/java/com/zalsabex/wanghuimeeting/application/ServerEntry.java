/*
 * Server record with flags for persistence to file, current selection, and selection before the
 * last selectServer call.
 */
package com.zalsabex.wanghuimeeting.application;

import com.ralsaren.callback.RoomInfo;

public class ServerEntry extends RoomInfo {
	final MeetingRoomApplication app;
	public boolean persistent = false;
	public boolean active = false;
	public boolean pendingActive = false;

	public ServerEntry(MeetingRoomApplication app) {
		this.app = app;
	}
}
