/*
 * Widens ints and shorts to their unsigned values, so -1 gives 4294967295 or 65535.
 */
package com.base.surface;

public class Unsigned
{
	public static long unsignedInt(int i)
	{
		return i & 0xFFFFFFFFL;
	}
	
	public static int unsignedShort(short s)
	{
		return s & 0xFFFF;
	}
}
