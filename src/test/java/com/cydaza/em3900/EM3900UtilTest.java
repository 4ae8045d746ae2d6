/*
 * Checks that parseDecodeData turns the payload of a checksummed packet into upper-case hex, and
 * returns null once one byte is changed.
 */
package com.cydaza.em3900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EM3900UtilTest {

    @Test
    public void parsesDecodeData() {
        byte[] packet = EM3900Util.fillChecksum(new byte[] {0x02, 0, 0x00, 3, 0x12, (byte) 0xAB, 0x0F, 0, 0});

        assertEquals("12AB0F", EM3900Util.parseDecodeData(packet));
        // Flipping one payload bit breaks the checksum.
        packet[5] ^= 1;
        assertNull(EM3900Util.parseDecodeData(packet));
    }
}
