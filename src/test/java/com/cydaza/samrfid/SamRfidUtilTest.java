/*
 * Builds a READ_OK packet in the reader's layout and checks three things. SamRfidUtil must read
 * the card fields and portrait back from it, a flipped bit must fail the checksum, and the fixed
 * replies must map to their response-code names. SamRfidDeviceTest also uses readPacket as the
 * simulated reader's answer to a read command.
 */
package com.cydaza.samrfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SamRfidUtilTest {

    /** A 1295-byte READ_OK packet: status, the 256-byte text block, the 1024-byte raw image, checksum. */
    static byte[] readPacket(byte[] rawImage) {
        // 1295 = 5-byte header + 2-byte length + 3 status bytes + two 2-byte block sizes + 256
        // text bytes + 1024 image bytes + 1 checksum byte; this assumes the 5-byte header that the
        // checksum loop skips.
        ByteBuffer packet = ByteBuffer.allocate(1295);
        // 1288 counts everything after the length field: 3 + 2 + 2 + 256 + 1024 + 1.
        packet.put(SamRfidUtil.PACKET_HEADER).putShort((short) 1288).put(new byte[] {0, 0, (byte) 0x90});
        packet.putShort((short) 256).putShort((short) 1024);
        // Fixed-width fields of 15+1+2+8+35+18+15+16+18 = 128 characters. UTF-16LE turns them into
        // exactly the 256 bytes the text size declares.
        String text = pad("张三", 15) + "1" + "01" + "19900102" + pad("北京市东城区", 35)
                + "110101199001021234" + pad("北京市公安局", 15) + "2020030420300405" + pad("", 18);
        packet.put(text.getBytes(StandardCharsets.UTF_16LE)).put(rawImage);
        byte checksum = 0;
        // XOR of every byte from the length field through the last image byte, that is, everything
        // after the header and before the checksum itself.
        for (int i = 5; i < 1294; i++) {
            checksum ^= packet.get(i);
        }
        return packet.put(checksum).array();
    }

    private static String pad(String text, int chars) {
        StringBuilder builder = new StringBuilder(text);
        // Only pads; text longer than chars is kept whole.
        while (builder.length() < chars) {
            builder.append(' ');
        }
        return builder.toString();
    }

    @Test
    public void parsesCardDetailsFromReadPacket() {
        byte[] image = new byte[1024];
        image[0] = 0x57;
        image[1023] = 0x7a;
        byte[] packet = readPacket(image);

        assertEquals(SamRfidUtil.RSP_CODE_READ_OK, SamRfidUtil.getRspCode(packet));
        SamRfidUtil.IDCardInfo info = SamRfidUtil.IDCardInfo.parseFromPacket(packet);
        // Name, address and agency keep their padding spaces, hence trim. Gender 1 and nation 01
        // come back as 男 and 汉, and the period string splits into a start and an end date, each as
        // year, month, day.
        assertEquals("张三", info.mName.trim());
        assertEquals("男", info.mGender);
        assertEquals("汉", info.mNation);
        assertEquals("1990", info.mBornYear);
        assertEquals("01", info.mBornMonth);
        assertEquals("02", info.mBornDay);
        assertEquals("北京市东城区", info.mAddress.trim());
        assertEquals("110101199001021234", info.mNumber);
        assertEquals("北京市公安局", info.mAgency.trim());
        assertEquals("2020", info.mPeriodStartYear);
        assertEquals("04", info.mPeriodStartDay);
        assertEquals("2030", info.mPeriodEndYear);
        assertEquals("05", info.mPeriodEndDay);
        assertArrayEquals(image, info.mRawPortrait);

        // Byte 100 lies in the text block, which spans offsets 14 to 269. Flipping one bit there
        // breaks the XOR checksum, so parsing gives null and the response code falls back to
        // UNKNOW.
        packet[100] ^= 1;
        assertNull(SamRfidUtil.IDCardInfo.parseFromPacket(packet));
        assertEquals(SamRfidUtil.RSP_CODE_UNKNOW, SamRfidUtil.getRspCode(packet));
    }

    @Test
    public void fixedAnswersGiveTheirResponseCodes() {
        assertEquals("SEARCH_OK", SamRfidUtil.getRspCodeStr(SamRfidUtil.getRspCode(SamRfidUtil.RSP_SEARCH_GET_IDCARD)));
        assertEquals("SEARCH_NOCARD", SamRfidUtil.getRspCodeStr(SamRfidUtil.getRspCode(SamRfidUtil.RSP_SEARCH_NO_IDCARD)));
        assertEquals("SELECT_OK", SamRfidUtil.getRspCodeStr(SamRfidUtil.getRspCode(SamRfidUtil.RSP_SELECT_GET_IDCARD)));
        assertEquals("SELECT_NOCARD", SamRfidUtil.getRspCodeStr(SamRfidUtil.getRspCode(SamRfidUtil.RSP_SELECT_NO_IDCARD)));
        assertEquals("READ_NOCARD", SamRfidUtil.getRspCodeStr(SamRfidUtil.getRspCode(SamRfidUtil.RSP_READ_NO_IDCARD)));
        // a command is a valid packet but no answer
        assertEquals("UNKNOW", SamRfidUtil.getRspCodeStr(SamRfidUtil.getRspCode(SamRfidUtil.CMD_SEARCH_IDCARD)));
    }
}
