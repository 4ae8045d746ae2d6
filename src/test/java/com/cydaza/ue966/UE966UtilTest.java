/*
 * Checks that UE966Util.parseDecodeData takes the bar code text out of a DECODE_DATA packet with a
 * valid checksum, and gives null for a 4-byte packet without one.
 */
package com.cydaza.ue966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UE966UtilTest {

    @Test
    public void parsesDecodeData() {
        // length, DECODE_DATA, decoder, status, bar code type, "6901234", checksum
        byte[] packet = {11, (byte) 0xF3, 0, 0, 0x0B, '6', '9', '0', '1', '2', '3', '4', 0, 0};
        // The checksum is the two's complement of the byte sum of everything before it, high byte
        // first: the sum here is 626 (0x272), so the last two bytes become 0xFD and 0x8E.
        int sum = 0;
        for (int i = 0; i < packet.length - 2; i++) {
            sum += packet[i] & 0xFF;
        }
        packet[12] = (byte) ((0x10000 - sum) >> 8);
        packet[13] = (byte) (0x10000 - sum);

        assertEquals("6901234", UE966Util.parseDecodeData(packet));
        assertNull(UE966Util.parseDecodeData(new byte[] {4, (byte) 0xF3, 0, 0}));
    }
}
