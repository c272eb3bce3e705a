/*
 * Callback that receives a frame as an index, a key and a Packet.
 */
package com.norvira;

import com.base.config.Packet;

public interface FrameCallback {

	int onFrame(int index,long key,Packet packet);
	
}
