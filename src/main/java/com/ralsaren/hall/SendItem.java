package com.ralsaren.hall;

class SendItem {
    final SessionClient owner;

    int offset;
    byte[] data;
    int length;

    SendItem(SessionClient client) {
        owner = client;
    }
}
