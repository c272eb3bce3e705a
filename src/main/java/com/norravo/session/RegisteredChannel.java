/*
 * Type 0 channel that feeds received audio into the owner's audio pipeline. open registers a
 * pipeline node and stores its handle, handleData strips a fixed header and writes the rest under
 * that handle, and close releases the node with the same key and direction flag. Each step does
 * nothing when the owner has no pipeline, and handleData before open writes with handle -1.
 */
package com.norravo.session;

import com.base.surface.ProtoBuffer;
import com.base.surface.Unsigned;
import com.ralsaren.callback.ConfMediaCodec;
import com.norravo.session.audio.AudioPipeline;

public class RegisteredChannel extends BaseChannel {
    /**
     * Stays -1 until open obtains a node handle from the pipeline.
     */
    int handle = -1;

    public RegisteredChannel(ConfMediaCodec connection, long id, byte type, byte channelNumber, MediaManager owner) {
        super(connection, id, type, channelNumber, owner);
        assert 0 == type;
    }

    @Override
    public int handleData(byte[] data, int size) {
        AudioPipeline audioPipeline = owner.getAudioPipeline();

        if (null == audioPipeline) {
            return 0;
        }

        // Header is int, long, byte, short sequence, int; only the sequence is kept, and each read
        // advances the position past its field.
        ProtoBuffer dis = new ProtoBuffer(data, size, true);
        dis.readInt();
        dis.readLong();
        dis.readByte();
        short sequence = dis.readShort();
        dis.readInt();

        int offset = dis.getPosition();
        // Drops the packet when the header reads ran past size or size exceeds the array, so the
        // copy below stays in bounds.
        if (offset < 0 || offset > size || size > data.length) {
            return 0;
        }
        int decodedSize = size - offset;
        byte[] decoded = new byte[decodedSize];
        System.arraycopy(data, offset, decoded, 0, decodedSize);
        // The sequence goes out unsigned, e.g. a short of -1 becomes 65535.
        audioPipeline.writeNodeData(decoded, decodedSize, handle, Unsigned.unsignedShort(sequence));
        return 0;
    }

    @Override
    public void open() {
        // True when the channel id is this connection's own id; release computes it the same way
        // so removeNode matches the addNode call.
        boolean dataIsFromMe = id == connection.getSelfId();
        AudioPipeline audioPipeline = owner.getAudioPipeline();
        if (null != audioPipeline) {
            handle = audioPipeline.addNode(dataIsFromMe, key);
        }
    }

    @Override
    void release() {
        boolean dataIsFromMe = id == connection.getSelfId();
        AudioPipeline audioPipeline = owner.getAudioPipeline();
        if (null != audioPipeline) {
            audioPipeline.removeNode(handle, dataIsFromMe, key);
        }
    }

    @Override
    public void close() {
        release();
    }
}
