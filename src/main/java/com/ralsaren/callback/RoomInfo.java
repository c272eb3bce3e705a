package com.ralsaren.callback;

/**
 * Defaults: status, mode and count are 0, and name is empty rather than null.
 */
public class RoomInfo {
	public int status = 0;
	public String name = "";
	public int mode = 0;
	public int count = 0;
}
