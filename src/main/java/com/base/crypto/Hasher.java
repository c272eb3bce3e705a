/*
 * Stateless digest helper. Each call gets its own MessageDigest, so one Hasher can be shared
 * across threads.
 */
package com.base.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the first len bytes, as 32 lowercase hex digits.
 * Used for the login key and password (ClientNetMgr), the room password (SessionClient)
 * and the key of userinfo.txt (LoginActivity).
 */
public class Hasher
{
    public String hash(byte[] data, int len) {
        try {
            // copyOf shortens data when len is smaller and pads with zero bytes when len is
            // larger. So a len past the end hashes extra zeros.
            byte[] digest = MessageDigest.getInstance("MD5").digest(java.util.Arrays.copyOf(data, len));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives 0..255, so every byte becomes exactly two digits; for example,
                // byte -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
