/*
 * Checks the unsigned and bit-count helpers with worked values, and checks that ProtoBuffer
 * rejects a string that runs past its buffer.
 */
package com.base.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The base helpers that the wire code counts and sizes with. */
public class WireHelpersTest {

    @Test
    public void unsignedIntAndSetBitsGiveTheirNumbers() {
        // Read as unsigned, -1 is 2^32 − 1 and 0x80000000 is 2^31. Positive values are unchanged.
        assertEquals(4294967295L, Unsigned.unsignedInt(-1));
        assertEquals(2147483648L, Unsigned.unsignedInt(0x80000000));
        assertEquals(40L, Unsigned.unsignedInt(40));
        // Bit counts: 2 is 10 (1 bit), 6 is 110 (2), 5 is 101 (2), 7 is 111 (3).
        assertEquals(1, DeviceUtil.countSetBits(2));
        assertEquals(2, DeviceUtil.countSetBits(6));
        assertEquals(2, DeviceUtil.countSetBits(5));
        assertEquals(3, DeviceUtil.countSetBits(7));
    }

    @Test
    public void aStringTooLongForTheBufferIsAnError() {
        ProtoBuffer pb = new ProtoBuffer(new byte[8], 8, false);
        pb.writeString("abc", false);
        // "abc" takes one byte beyond its 3 characters, so only 4 of the 8 bytes remain. The 7
        // characters of "meeting" cannot fit in those 4.
        assertEquals(4, pb.getPosition());
        try {
            pb.writeString("meeting", false);
            fail("a string past the buffer's end was accepted");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
