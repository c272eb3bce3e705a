/*
 * Holds one packet's fragments while PackageHandler reassembles them under one packetid.
 */
package com.net.nio;

class ReassemblyBuffer {
	int	packetid;
	short	cmd;
	byte	total;
	byte	index;
	int	datalen;
	byte[]	buf;
	final NetNioTcpManager owner;
			
	ReassemblyBuffer (NetNioTcpManager owner) {
		this.owner = owner;
	}
	
}
