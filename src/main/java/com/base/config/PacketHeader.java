package com.base.config;

/**
 * Plain mutable fields of a video frame header: messageType is the frame type, compressed marks a
 * key frame, bodyLength holds the 16-bit frame counter, sequence the media timestamp in ms, and
 * width and height the frame size.
 */
public class PacketHeader {
    public byte messageType;

    public boolean compressed;

    public short    height;

    public int      bodyLength;

    public int      sequence;

    public short    width;
}
