/*
 * Receives one command as its code, length and data bytes.
 */
package com.ralsaren.callback;

public interface PduHandler {
	int receive(int cmd,int len,byte[] data);
}
