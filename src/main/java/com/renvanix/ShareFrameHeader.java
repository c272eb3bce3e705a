/*
 * Header type passed with each encoded frame; adds nothing to PacketHeader.
 */
package com.renvanix;

import com.base.config.PacketHeader;

public class ShareFrameHeader extends PacketHeader{
}
