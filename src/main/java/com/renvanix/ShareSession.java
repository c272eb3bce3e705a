/*
 * Holds one sharer's id, channel and slot together with the packed id built from them; handleEvent
 * and handleData do nothing and return 0.
 */
package com.renvanix;

import com.base.surface.DeviceUtil;
import com.ralsaren.callback.ConfMediaCodec;

public class ShareSession
{
    long id;
    byte channel;
    byte slot;
    byte state;
    long encodedId;   ///< = DeviceUtil.pack(id, channel, slot)

    ConfMediaCodec connection;
    ScreenShareManager manager = null;

    ShareSession(ConfMediaCodec connection, long id, byte channel, byte slot, ScreenShareManager manager)
    {
        // Requires a connection, a non-zero id, and channel and slot in 0 to 15; these checks run
        // only when assertions are enabled.
        assert (null != connection);
        assert (0 != id);
        assert (0 <= channel && 15 >= channel);
        assert (0 <= slot && 15 >= slot);

        this.connection = connection;
        this.id = id;
        this.channel = channel;
        this.slot = slot;
        this.state = 0;
        this.encodedId = DeviceUtil.pack(id, channel, slot);
        this.manager = manager;
    }

    public long getEncodedId()
    {
        return encodedId;
    }

    public int handleEvent(short event)
    {
        return 0;
    }

    public int handleData(byte[] data, int len)
    {
        return 0;
    }

    public long getId()
    {
        return id;
    }
}
