/*
 * Converts between primitive integers and little-endian byte arrays, lowest byte first, so each
 * short, int and long pair of methods undo each other. ProtoBuffer builds its fixed-width reads
 * and writes on these methods.
 */
package com.base.surface;

public class ByteConverter
{
	
	
    /**
     * byte数组转换成short <br>
     * 
     */
    public static short bytesToShort(byte[] bytes) {
     // Masking with 0xff stops sign extension, so a byte 0xFF adds 255 rather than -1. {0x34,
     // 0x12} gives 0x1234, and only the first two elements are read.
     short s0 = (short) (bytes[0] & 0xff);// 最低位 
     short s1 = (short) (bytes[1] & 0xff);
     s1 <<= 8;
     
     return (short) (s0 | s1);
    }

    /**
     * short转换成byte数组
     */
    public static byte[] shortToBytes(short i) {
 	   byte[] targets = new byte[2];  
        targets[0] = (byte) (i & 0xFF);    
        targets[1] = (byte) (i >> 8 & 0xFF);  
        return targets;
    }

    
    /** 
     * byte数组转换成int 
     */  
    public static int bytesToInt(byte[] bytes) {  
 	   // The int is assembled low byte first, so {0x78, 0x56, 0x34, 0x12} yields 0x12345678. An
 	   // array shorter than four elements throws ArrayIndexOutOfBoundsException.
 	   return bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
    }  
    
    /** 
     * int转换成byte数组 
     */  
    public static byte[] intToBytes(int i)
    {
        byte[] targets = new byte[4];  
        targets[3] = (byte) (i >> 24 & 0xFF);  
        targets[2] = (byte) (i >> 16 & 0xFF);  
        targets[1] = (byte) (i >> 8 & 0xFF);  
        targets[0] = (byte) (i & 0xFF);  
        return targets;
    }  
    
    

    /**
     * byte数组转换成long
     * @param bytes byte数组
     */
    public static long bytesToLong(byte[] bytes) { 
      // The 0xFFL mask makes each term a long, so shifts of 32 and more keep their bits instead of
      // wrapping as an int shift would.
      return (bytes[0] & 0xFFL) << (0 * 8) 
           | (bytes[1] & 0xFFL) << (1 * 8) 
           | (bytes[2] & 0xFFL) << (2 * 8) 
           | (bytes[3] & 0xFFL) << (3 * 8) 
           | (bytes[4] & 0xFFL) << (4 * 8) 
           | (bytes[5] & 0xFFL) << (5 * 8) 
           | (bytes[6] & 0xFFL) << (6 * 8) 
           | (bytes[7] & 0xFFL) << (7 * 8);
    }

    /**
     * long转换成byte数组
     * @param l long数值
     */
    public static byte[] longToBytes(long l)
    {
        byte[] result = new byte[8];
        result[0] = (byte) (l >> 0 & 0xFF);
        result[1] = (byte) (l >> 8 & 0xFF);
        result[2] = (byte) (l >> 16 & 0xFF);
        result[3] = (byte) (l >> 24 & 0xFF);
        result[4] = (byte) (l >> 32 & 0xFF);
        result[5] = (byte) (l >> 40 & 0xFF);
        result[6] = (byte) (l >> 48 & 0xFF);
        result[7] = (byte) (l >> 56 & 0xFF);
        return result;
    }
}
