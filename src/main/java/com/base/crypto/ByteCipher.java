/*
 * Encryption and decryption both go through crypt, so data only round-trips when both calls get
 * the same key and n. Each call builds a new Cipher. n must be an AES key length (16, 24 or 32)
 * that fits inside key, or building the key spec or init throws.
 */
package com.base.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the first n bytes of key as the AES key (n = 16: AES-128).
 * Encrypts the login bodies 262/266 (ClientNetMgr) and userinfo.txt (LoginActivity).
 */
public class ByteCipher
{
    public static byte[] encrypt(byte[] key, byte[] data, int n) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, key, data, n);
    }

    public static byte[] decrypt(byte[] key, byte[] data, int n) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, key, data, n);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data, int n) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, n, "AES"));
        // PKCS5 padding always adds between 1 and 16 bytes. So 20 bytes of data encrypt to 32, and
        // 16 bytes also encrypt to 32, because a full block gets a whole padding block.
        return cipher.doFinal(data);
    }
}
