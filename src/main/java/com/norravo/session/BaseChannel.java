/*
 * Base type for a session channel: it holds the connection, a nonzero id, a 4-bit type and channel
 * number, the owning manager and a key packed from id, type and number. Its event, data, open,
 * ready, release and close hooks do nothing, and the data and event hooks return 0, so subclasses
 * override the ones they need.
 */
package com.norravo.session;

import com.base.surface.DeviceUtil;
import com.ralsaren.callback.ConfMediaCodec;

public class BaseChannel {
    long key;
    MediaManager owner = null;
    ConfMediaCodec connection;
    long id;
    byte type;
    byte channelNumber;
    byte flags;

    public BaseChannel(ConfMediaCodec connection, long id, byte type, byte channelNumber, MediaManager owner) {
        this.connection = connection;
        assert (null != this.connection);

        this.id = id;
        assert (0 != this.id);

        this.type = type;
        // Assertions run only when enabled, so out-of-range values pass silently otherwise; type
        // and number must fit 0 to 15.
        assert (this.type >= 0x00 && this.type <= 0x0f);

        this.channelNumber = channelNumber;
        assert (this.channelNumber >= 0x00 && this.channelNumber <= 0x0f);

        this.flags = 0;

        // key combines the id, type and channel number
        this.key = DeviceUtil.pack(this.id, type, channelNumber);

        this.owner = owner;
    }

    public int handleEvent(short event) {
        return 0;
    }

    public int handleData(byte[] data, int size) {
        return 0;
    }

    public void open() {

    }

    /**
     * Changes flags only on type 0 channels. Example: bit 3 turns 0x00 into 0x08; the compound
     * assignment narrows to byte, so bits 8 and above are dropped.
     */
    public void setFlagBit(byte bit) {
        if (type == 0) {
            flags |= (1 << bit);
        }
    }

    public void setReady(boolean enable) {
    }

    void release() {
    }

    /**
     * Mirror of setFlagBit, also limited to type 0. Example: bit 3 turns 0x0F into 0x07.
     */
    public void clearFlagBit(byte bit) {
        if (type == 0) {
            flags &= ~(1 << bit);
        }
    }

    public void close() {

    }

    public byte getFlags() {
        return flags;
    }

    public byte getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public long getKey() {
        return key;
    }
}
