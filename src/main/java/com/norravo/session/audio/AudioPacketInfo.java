/*
 * Header fields that AudioPumpTask fills before each audio send.
 */
package com.norravo.session.audio;

public class AudioPacketInfo {
	public byte payloadType;
	public short sequence;
	public int timestamp;
}
