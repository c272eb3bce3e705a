package com.net.nio;

/**
 * 用于数据送队列
 */
class Packet {
    /**
     * Bytes of data to write; after a partial channel write, the bytes still unsent.
     */
    int length = 0;
    byte[] data = null;
    final NioPoint owner;

    Packet(NioPoint owner) {
        this.owner = owner;
    }
}
