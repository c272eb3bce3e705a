/*
 * Contract for messages that serialize themselves into, and restore themselves from, a ProtoBuffer
 * cursor.
 */
package com.base.surface;

public abstract class Codable 
{
	public abstract void writeTo(ProtoBuffer stream);
	public abstract void readFrom(ProtoBuffer stream);
}
