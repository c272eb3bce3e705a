/*
 * Queue entry that pairs a received payload with its valid length.
 */
package com.renvanix;

class FramePdu
{
    final ScreenShareManager owner;

    int length;
    byte[] data;

    FramePdu(ScreenShareManager ref)
    {
        owner = ref;

        length = 0;
        data = null;
    }
}
