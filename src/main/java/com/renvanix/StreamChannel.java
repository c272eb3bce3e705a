/*
 * Screen-share channel that accepts frames in order and reports its receive state back. handleData
 * skips an int and long prefix, reads a frame header, and passes the payload to the manager's
 * display only for key frames or the frame one past lastReceived. handleEvent sends the event with
 * remoteSeq and lastReceived, so the sender learns which key frame and in-order frame were last
 * seen.
 */
package com.renvanix;

import com.base.surface.ProtoBuffer;
import com.ralsaren.callback.ConfMediaCodec;

/**
 * Handles type 3 channels, keeping the width and height from the latest first frame and the last
 * in-order sequence number received.
 */
public class StreamChannel extends ShareSession {

    /**
     * Not changed in this class, so decodeFrame always receives -1 here.
     */
    int sequence = -1;
    long startTime;
    /**
     * Frame number of the latest key frame, -1 until one arrives.
     */
    short remoteSeq;
    /**
     * Starting at -1 means frame 0 counts as in order without a key frame, since (short)(-1 + 1)
     * is 0.
     */
    short lastReceived;
    short peerWidth;
    short peerHeight;
    int counter;

    StreamChannel(ConfMediaCodec connection, long id, byte type, byte slot, ScreenShareManager manager) {
        super(connection, id, type, slot, manager);
        assert (3 == type);
        remoteSeq = -1;
        lastReceived = -1;
        peerWidth = 0;
        peerHeight = 0;
        startTime = System.currentTimeMillis();
        counter = 0;
    }

    @Override
    public int handleEvent(short event) {

        if (null != connection) {
            // The fields written fill 26 bytes (4+8+8+2+2+2); only getPosition bytes are sent.
            byte[] controlData = new byte[128];

            ProtoBuffer dis = new ProtoBuffer(controlData, controlData.length, false);
            dis.writeInt(connection.getRoomId());
            dis.writeLong(getEncodedId());

            dis.writeLong(connection.getSelfId());
            dis.writeShort(event);
            dis.writeShort(remoteSeq);
            dis.writeShort(lastReceived);

            connection.sendOnChannel('\0', (short) 0, (short) 5003, controlData, dis.getPosition(), true);
        }
        return 0;
    }

    @Override
    public int handleData(byte[] data, int size) {
        ProtoBuffer dis = new ProtoBuffer(data, size, true);
        dis.readInt();
        dis.readLong();

        ShareFrameHeader header = new ShareFrameHeader();

        long headerStart = dis.getPosition();
        header.messageType = dis.readByte();
        header.keyFrame = dis.readBoolean();
        header.frameNumber = dis.readShort();
        header.timestamp = dis.readInt();

        if (header.keyFrame) {
            // a first frame carries the width and height for the frames that follow
            header.width = dis.readShort();
            header.height = dis.readShort();
            peerWidth = header.width;
            peerHeight = header.height;
            remoteSeq = (short) header.frameNumber;
        } else {
            // Non-key frames reuse the size from the last key frame, or 0 by 0 before any.
            header.width = peerWidth;
            header.height = peerHeight;
        }

        // sequence numbers are 16 bits and wrap around
        if (header.keyFrame || (short) (lastReceived + 1) == header.frameNumber) {
            int offset = dis.getPosition();
            if (offset < 0 || offset > size || size > data.length) {
                return 0;
            }
            // Set only after the bounds check, so a malformed packet does not move the in-order
            // position.
            lastReceived = (short) header.frameNumber;

            // With no display the frame is still counted as received.
            ShareDisplay display = manager.getDisplay();
            if (null != display) {
                int decodedSize = size - offset;
                byte[] decoded = new byte[decodedSize];
                System.arraycopy(data, offset, decoded, 0, decodedSize);
                display.decodeFrame(decoded, decodedSize, sequence, encodedId, header);
            }
        }

        return 0;
    }
}
