/*
 * Sends one command given its code, length and data buffer.
 */
package com.ralsaren.callback;

public interface PduSender {
	int send(int cmd,int len,byte[] data);
}
