/*
 * Drains recvQueue on its own thread and passes each packet to the ClientCallback's onPdu,
 * rebuilding packets that sendBytes split into cmd 254 fragments. Fragments of one packet are
 * collected in a ReassemblyBuffer kept in manager.partials under partialsLock, and must arrive in
 * index order. The loop runs until manager.running is false.
 */
package com.net.nio;

import android.util.Log;

import com.base.surface.ProtoBuffer;

import java.util.Iterator;

class PackageHandler implements Runnable {
	final NetNioTcpManager manager;
	int burstCount;

	PackageHandler(NetNioTcpManager manager) {
		this.manager = manager;
		burstCount = 0;
	}

	@Override
	public void run() {
		while (manager.running) {
			try {
				manager.recvLock.lock();

				QueuedPdu packet = null;
				try {
					if (manager.recvQueue.size() > 0)
						packet = (QueuedPdu) manager.recvQueue.removeFirst();
				} finally {
					manager.recvLock.unlock();
				}

				if (packet == null) {
					burstCount = 0;
					Thread.sleep(3);
				} else {
					try {
						// cmd 254 carries one fragment of a larger packet
						if (254 == packet.cmd) {

							ProtoBuffer pbuf = new ProtoBuffer(packet.data,
									packet.length, true);

							int packetid = pbuf.readInt();
							short cmd = pbuf.readShort();
							byte total = pbuf.readByte();
							byte index = pbuf.readByte();
							int totalCount = total & 0xFF;
							int indexCount = index & 0xFF;
							// The fragment header read above is 8 bytes, and only the last
							// fragment may be shorter than 65521.
							int fragLen = packet.length - pbuf.getPosition();
							boolean valid = totalCount > 0
									&& indexCount < totalCount
									&& fragLen >= 0
									&& fragLen <= 65521
									&& (indexCount == totalCount - 1 || fragLen == 65521);
							boolean exist = false;
							if (valid) {
							manager.partialsLock.lock();
							try {
								Iterator it = manager.partials.iterator();

								while (it.hasNext()) {
									ReassemblyBuffer buff = (ReassemblyBuffer) it
											.next();
									if ((buff != null)
											&& (buff.packetid == packetid)) {
										// A fragment extends a buffer only when cmd and count
										// match and its index is exactly one past the last one
										// stored.
										if ((buff.cmd == cmd)
												&& (buff.total == total)
												&& ((buff.index & 0xFF) + 1 == indexCount)) {
											exist = true;
											buff.index = index;
											System.arraycopy(packet.data, pbuf
													.getPosition(), buff.buf,
													65521 * indexCount, fragLen);
											if (indexCount == totalCount - 1) {
												if (manager.listener != null) {
													System.currentTimeMillis();
													// onPdu runs while partialsLock is still held.
													manager.listener
															.onPdu(
																	packet.sessionId,
																	cmd,
																	buff.buf,
																	(totalCount - 1)
																			* 65521
																			+ fragLen);

												}
												// The loop must end right after this remove: the
												// list itself, not the iterator, was changed, so
												// another it.next() would throw
												// ConcurrentModificationException.
												manager.partials.remove(buff);
												break;
											}
											continue;
										}

										// out-of-order fragment: drop the partial packet
										manager.partials.remove(buff);
										break;
									}
								}
								// Only index 0 starts a buffer, so a stray later fragment is
								// dropped; a repeated first fragment for an id in progress removes
								// the old buffer above and starts over.
								if ((!exist) && (index == 0)) {
									ReassemblyBuffer buff = new ReassemblyBuffer(manager);
									buff.packetid = packetid;
									buff.cmd = cmd;
									buff.total = total;
									buff.index = index;
									buff.datalen = 0;
									buff.buf = new byte[65531 * totalCount + 128];
									System.arraycopy(packet.data,
											pbuf.getPosition(), buff.buf, 0,
											fragLen);
									// a single fragment is the whole packet
									if (totalCount == 1) {
										if (manager.listener != null)
											manager.listener.onPdu(packet.sessionId, cmd, buff.buf, fragLen);
									} else {
										manager.partials.add(buff);
									}
								}
							} finally {
								manager.partialsLock.unlock();
							}
							}
						}
						else if(manager.listener !=null)
						{
						   manager.listener.onPdu(packet.sessionId, packet.cmd, packet.data, packet.length); 	
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("NetNioTcpMgr", String.format(
								"PackageHandlerThread exception cmd=%d",
								new Object[] { Short.valueOf(packet.cmd) }));
					}
					// Pauses 1 ms after every 102 consecutive packets.
					if (burstCount++ > 100) {
						burstCount = 0;
						Thread.sleep(1);
					}
				}
			} catch (Exception e) {
				// InterruptedException from the sleeps lands here too, so only running ends the
				// loop.
				e.printStackTrace();
			}
		}
	}
}
