package com.base.config;

/**
 * Plain mutable fields of a video frame header: messageType is the frame type, keyFrame marks a
 * key frame, frameNumber holds the 16-bit frame counter, timestamp the media timestamp in ms, and
 * width and height the frame size.
 */
public class PacketHeader {
    public byte messageType;

    public boolean keyFrame;

    public short    height;

    public int      frameNumber;

    public int      timestamp;

    public short    width;
}
