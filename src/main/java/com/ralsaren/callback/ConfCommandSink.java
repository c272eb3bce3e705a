/*
 * Command sink taking a connection, a connection plus flag, or raw bytes.
 */
package com.ralsaren.callback;

import com.net.api.NetConnection;

public interface ConfCommandSink {
   int handleCommand(NetConnection conn);
   int handleCommandWithFlag(NetConnection conn,int flag);
   int handleRaw(short timestampstamp,short connid,byte[] data, int datalen);
}
