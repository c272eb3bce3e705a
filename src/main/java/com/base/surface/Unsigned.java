package com.base.surface;

public class Unsigned
{
	public static int unsignedInt(int i)
	{
		return i & 0xFFFFFFFF;
	}
	
	public static int unsignedShort(short s)
	{
		return s & 0xFFFF;
	}
}
