package com.base.config;

/**
 * Plain mutable fields; nothing here checks bodyLength against a body.
 */
public class PacketHeader {
    public byte messageType;

    public boolean compressed;

    public short    flags;

    public int      bodyLength;

    public short    sequence;

    public short    checksum;
}
