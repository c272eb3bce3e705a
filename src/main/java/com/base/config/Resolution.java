/*
 * Mutable width and height pair, both zero until a caller sets them.
 */
package com.base.config;

public class Resolution
{
    public int width = 0;
	public int height = 0;
}
