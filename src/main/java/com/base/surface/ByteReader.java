/*
 * Reads one array element as an unsigned value from 0 to 255.
 */
package com.base.surface;

public class ByteReader
{
	public static int unsignedByteAt(byte[] data, int offset)
	{
		return data[offset] & 0xFF;
	};
}
