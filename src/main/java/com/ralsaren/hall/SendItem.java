/*
 * One queued message: MessageEventLoop dispatches on cmd and passes data and length to the
 * handler.
 */
package com.ralsaren.hall;

class SendItem {
    final SessionClient owner;

    int cmd;
    byte[] data;
    int length;

    SendItem(SessionClient client) {
        owner = client;
    }
}
