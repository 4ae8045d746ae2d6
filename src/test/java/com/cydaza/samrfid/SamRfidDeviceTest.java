/*
 * Runs the SAM RFID driver against a card reader simulated on a socat pty pair. The tests cover
 * the power pins, then the search, select and read exchange, then the parsed card and its
 * portrait. The reader lambda cuts whole packets with SamRfidUtil.getPacketLength and answers the
 * three commands with fixed replies, or with a 1295-byte packet from SamRfidUtilTest.readPacket.
 * mCardThere, read at answer time, picks card or no-card replies. Tests enable and open the device
 * themselves, then use exchange, which writes one command and polls reads until a valid packet has
 * arrived.
 */
package com.cydaza.samrfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cydaza.board.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SamRfidDeviceTest {
    /**
     * The raw portrait put into every read packet; it is all zero except the three bytes setUp
     * writes first.
     */
    private final byte[] mImage = new byte[SamRfidUtil.RAW_IMAGE_MAX_LENGTH];
    /**
     * Read by the reader lambda each time a command arrives, so a test must set it before its
     * first exchange.
     */
    private boolean mCardThere = true;
    private Board.TtyPair mPort;
    private File mPins;
    private SamRfidDevice mDevice;

    @Before
    public void setUp() throws Exception {
        mImage[0] = (byte) 0xc0;
        mImage[1] = 0x10;
        mImage[2] = 0x40;
        mPins = Board.pins("/dev/rfidctl");
        // the reader's side: the fixed answers, and a read packet of a card
        mPort = new Board.TtyPair().answerWith((data, length, toDevice) -> {
            int packetLength = SamRfidUtil.getPacketLength(data, 0, length);
            // With no length known yet, or only part of the packet, return 0 so the bytes stay
            // pending until more arrive.
            if (packetLength == 0 || length < packetLength) {
                return 0;
            }
            byte[] cmd = Arrays.copyOf(data, packetLength);
            if (Arrays.equals(cmd, SamRfidUtil.CMD_SEARCH_IDCARD)) {
                toDevice.write(mCardThere ? SamRfidUtil.RSP_SEARCH_GET_IDCARD : SamRfidUtil.RSP_SEARCH_NO_IDCARD);
            } else if (Arrays.equals(cmd, SamRfidUtil.CMD_SELECT_IDCARD)) {
                toDevice.write(mCardThere ? SamRfidUtil.RSP_SELECT_GET_IDCARD : SamRfidUtil.RSP_SELECT_NO_IDCARD);
            } else if (Arrays.equals(cmd, SamRfidUtil.CMD_READ_IDCARD)) {
                toDevice.write(mCardThere ? SamRfidUtilTest.readPacket(mImage) : SamRfidUtil.RSP_READ_NO_IDCARD);
            }
            // The command is consumed even when it matches none of the three and gets no reply.
            return packetLength;
        });
        // The driver opens the pair's own path, so no /dev link is needed.
        mDevice = new SamRfidDevice(mPort.path);
    }

    @After
    public void tearDown() throws Exception {
        mDevice.deviceClose();
        mDevice.deviceDisable();
        mPort.close();
    }

    /** Writes a command and reads until a whole answer is there, as a caller does. */
    private byte[] exchange(byte[] cmd) {
        byte[] buf = new byte[SamRfidUtil.SAM_READ_BUF_LENGTH];
        int len = 0;
        // deviceWrite must report the whole command as written.
        assertEquals(cmd.length, mDevice.deviceWrite(cmd));
        // Up to 100 rounds of 10 ms, about a second. The loop stops as soon as the bytes so far
        // form a valid packet; on timeout it returns whatever came and leaves the caller's
        // assertions to fail.
        for (int i = 0; i < 100 && !SamRfidUtil.isValidPacket(buf, 0, len); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // A negative read result counts as nothing read, so len never moves back; each read
            // appends at len into the room left.
            len += Math.max(0, mDevice.deviceRead(buf, len, buf.length - len));
        }
        return Arrays.copyOf(buf, len);
    }

    @Test
    public void powerOnInNormalAndDownloadModeAndOff() throws Exception {
        // Success is 0 here, not true; normal power-on raises pins 0 to 3.
        assertEquals(0, mDevice.deviceEnable());
        for (int pin : new int[] {0, 1, 2, 3}) {
            assertEquals(1, Board.pin(mPins, pin));
        }
        assertEquals(0, mDevice.deviceDisable());
        for (int pin : new int[] {0, 1, 2, 3}) {
            assertEquals(0, Board.pin(mPins, pin));
        }
        // Download mode differs from normal power-on: pin 2 goes high but pin 3 stays low.
        assertEquals(0, mDevice.deviceEnableForDownload());
        assertEquals(1, Board.pin(mPins, 2));
        assertEquals(0, Board.pin(mPins, 3));
    }

    @Test
    public void readsTheCard() {
        assertEquals(0, mDevice.deviceEnable());
        assertTrue(mDevice.deviceOpen() > 0);

        assertEquals("SEARCH_OK", SamRfidUtil.getRspCodeStr(SamRfidUtil.getRspCode(exchange(SamRfidUtil.CMD_SEARCH_IDCARD))));
        assertEquals(SamRfidUtil.RSP_CODE_SELECT_OK, SamRfidUtil.getRspCode(exchange(SamRfidUtil.CMD_SELECT_IDCARD)));
        byte[] packet = exchange(SamRfidUtil.CMD_READ_IDCARD);
        // 1295 bytes is the whole packet readPacket builds, so exchange waited for every part of
        // it.
        assertEquals(1295, packet.length);
        assertEquals(SamRfidUtil.RSP_CODE_READ_OK, SamRfidUtil.getRspCode(packet));
        SamRfidUtil.IDCardInfo info = SamRfidUtil.IDCardInfo.parseFromPacket(packet);
        assertEquals("110101199001021234", info.mNumber);

        // the stand-in decoder repeats the raw bytes: the first pixel (bottom row of the BMP) is 0xc01040
        Bitmap portrait = PortraitUtil.getPortraitBitmap(info.mRawPortrait);
        assertEquals(SamRfidUtil.BMP_IMAGE_WIDTH, portrait.getWidth());
        assertEquals(SamRfidUtil.BMP_IMAGE_HEIGHT, portrait.getHeight());
        assertEquals(Color.rgb(0xc0, 0x10, 0x40), portrait.getPixel(0, SamRfidUtil.BMP_IMAGE_HEIGHT - 1));
        // An empty raw portrait gives no bitmap at all.
        assertNull(PortraitUtil.getPortraitBitmap(new byte[0]));
    }

    @Test
    public void noCard() {
        // Set before power-on so that the very first search already gets the no-card reply.
        mCardThere = false;
        assertEquals(0, mDevice.deviceEnable());
        assertTrue(mDevice.deviceOpen() > 0);
        assertEquals("SEARCH_NOCARD", SamRfidUtil.getRspCodeStr(SamRfidUtil.getRspCode(exchange(SamRfidUtil.CMD_SEARCH_IDCARD))));
    }
}
