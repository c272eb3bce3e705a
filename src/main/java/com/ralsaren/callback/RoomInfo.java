package com.ralsaren.callback;

/**
 * Defaults: type, port and secondPort are 0, and host is empty rather than null.
 */
public class RoomInfo {
	public int type = 0;
	public String host = "";
	public int port = 0;
	public int secondPort = 0;
}
