/*
 * Groups a length, a PacketHeader and body bytes, with header and body null until assigned.
 */
package com.base.config;

public class Packet {
    public int length;
    public PacketHeader header = null;
    public byte[] body = null;
}
