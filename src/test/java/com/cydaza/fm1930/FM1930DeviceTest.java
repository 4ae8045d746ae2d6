/*
 * Runs FM1930Device over a TtyPair linked as /dev/ttyMSM1, with the control pins in the file made
 * by Board.pins. The pair's far side answers each known command byte with a fixed ack. setUp
 * enables and opens the device, and tearDown closes and disables it. Some tests swap in a silent
 * answerer to check raw reads and writes and the ack timeout.
 */
package com.cydaza.fm1930;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydaza.board.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class FM1930DeviceTest {
    /** command byte to the length of its ack */
    private static final int[] ACK_LENGTHS = {0, FM1930Util.RetLen_Reset, FM1930Util.RetLen_GetVersion,
            FM1930Util.RetLen_GetCrc, FM1930Util.RetLen_BackToBoot, FM1930Util.RetLen_BootGetAppCrc,
            FM1930Util.RetLen_V1BootRunApp, FM1930Util.RetLen_V2BootRunApp, FM1930Util.RetLen_V2BootReset};

    private Board.TtyPair mPort;
    private File mPins;
    private FM1930Device mDevice;

    /** The chip's side: a known command byte gets an ack of its length, the command byte first. */
    private static int answer(byte[] data, int length, OutputStream toDevice) throws IOException {
        // data[0] is a signed byte, so values above 0x7F are negative and get no ack.
        int cmd = data[0];
        if (cmd > 0 && cmd < ACK_LENGTHS.length && ACK_LENGTHS[cmd] > 0) {
            toDevice.write(ack(cmd));
        }
        return 1;
    }

    private static byte[] ack(int cmd) {
        byte[] ack = new byte[ACK_LENGTHS[cmd]];
        for (int i = 0; i < ack.length; i++) {
            // Byte i is cmd + 0x10 * i, so command 2's ack starts 0x02, 0x12, 0x22, and each
            // command's ack differs from the others.
            ack[i] = (byte) (cmd + 0x10 * i);
        }
        return ack;
    }

    @Before
    public void setUp() throws Exception {
        mPins = Board.pins("/dev/fm1930");
        mPort = new Board.TtyPair().linkAs("/dev/ttyMSM1").answerWith(FM1930DeviceTest::answer);
        mDevice = new FM1930Device();
        assertEquals(0, mDevice.deviceEnable());
        // deviceEnable reports success as 0, deviceOpen as a value above 0.
        assertTrue(mDevice.deviceOpen() > 0);
    }

    @After
    public void tearDown() throws Exception {
        mDevice.deviceClose();
        mDevice.deviceDisable();
        mPort.close();
    }

    @Test
    public void powerOnAndOff() throws Exception {
        assertTrue(mDevice.isEnabled());
        assertEquals(1, Board.pin(mPins, 0));
        // Enabled means pin 0 high and pin 1 low; disabling drops pin 0 too.
        assertEquals(0, Board.pin(mPins, 1));
        assertEquals(0, mDevice.deviceDisable());
        assertEquals(0, Board.pin(mPins, 0));
        assertEquals(0, Board.pin(mPins, 1));
    }

    @Test
    public void openReadWrite() throws Exception {
        // This answerer takes every byte and replies with nothing, so the line carries only what
        // the test writes or sends.
        mPort.answerWith((data, length, toDevice) -> length);
        byte[] data = {0x55, 0x66, 0x77};
        assertEquals(3, mDevice.deviceWrite(data));
        Thread.sleep(50);
        assertArrayEquals(data, mPort.received());

        mPort.send(new byte[] {0x12, 0x34});
        Thread.sleep(50);
        byte[] buf = new byte[8];
        // The two sent bytes land at offsets 1 and 2; the next read finds nothing and returns 0 at
        // once instead of waiting.
        assertEquals(2, mDevice.deviceRead(buf, 1, 7));
        assertEquals(0x34, buf[2]);
        assertEquals(0, mDevice.deviceRead(buf));
    }

    @Test
    public void eachCommandGetsItsAck() throws Exception {
        assertArrayEquals(ack(1), mDevice.sendSwReset());
        assertArrayEquals(ack(2), mDevice.sendGetVersion());
        assertArrayEquals(ack(3), mDevice.sendGetCrc());
        assertArrayEquals(ack(5), mDevice.sendBootGetAppCrc());
        assertArrayEquals(ack(6), mDevice.sendV1BootRunApp());
        assertArrayEquals(ack(7), mDevice.sendV2BootRunApp());
        assertArrayEquals(ack(8), mDevice.sendV2BootReset());

        mPort.clearReceived();
        // Back-to-boot returns 0 instead of an ack, and the line shows that Cmd_BackToBoot was
        // sent as it stands.
        assertEquals(0, mDevice.sendBackToBoot());
        Thread.sleep(50);
        assertArrayEquals(FM1930Util.Cmd_BackToBoot, mPort.received());
    }

    @Test
    public void missingAckGivesNull() {
        mPort.answerWith((data, length, toDevice) -> length);
        long start = System.currentTimeMillis();
        assertNull(mDevice.sendGetVersion());
        // With no reply, sendGetVersion gives null only after waiting at least
        // NORMAL_ACK_TIMEOUT_MILLIS.
        assertTrue(System.currentTimeMillis() - start >= FM1930Util.NORMAL_ACK_TIMEOUT_MILLIS);
    }
}
