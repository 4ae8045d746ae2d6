/*
 * Drives the M3CCD driver against a scanner simulated on a socat pty pair, checking both the
 * serial frames it writes and the misc pins it sets. setUp makes an empty pin file, links the pair
 * to /dev/ttyMSM2, then enables the device and opens it at 9600; no frames are sent before a
 * test's own calls. answer runs on the pair's reader thread. It records every 9-byte frame in
 * mFrames and keeps mSettings as the scanner's settings table, which setParam frames write and a
 * get-settings frame sends back whole. Tests read the shared frame list through frames() once that
 * thread has caught up.
 */
package com.cydaza.m3ccd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class M3CCDDeviceTest {
    /**
     * Sized READ_BUF_LENGTH so that answer can send the whole table as its reply to a get-settings
     * frame.
     */
    private final byte[] mSettings = new byte[M3CCDUtil.READ_BUF_LENGTH];
    /**
     * The pair's reader thread adds to this list and the test thread reads it, so both sides lock
     * on it.
     */
    private final List<byte[]> mFrames = new ArrayList<>();
    private Board.TtyPair mPort;
    private File mPins;
    /**
     * A fresh device for each test, since JUnit builds a new test instance for every test method.
     */
    private M3CCDDevice mDevice = new M3CCDDevice();

    /** The scanner's side: 9-byte frames; setParam frames change its settings table, which it sends when asked. */
    private int answer(byte[] data, int length, OutputStream toDevice) throws IOException {
        // With fewer than CMD_LENGTH bytes, returning 0 tells TtyPair to keep them pending and
        // call again once more bytes arrive.
        if (length < M3CCDUtil.CMD_LENGTH) {
            return 0;
        }
        // Only the first CMD_LENGTH bytes form this frame; any bytes after it stay pending for the
        // next call.
        byte[] frame = Arrays.copyOf(data, M3CCDUtil.CMD_LENGTH);
        synchronized (mFrames) {
            mFrames.add(frame);
        }
        // A get-settings request is answered with the whole table, and no other frame gets a
        // reply.
        if (Arrays.equals(frame, M3CCDUtil.M3CCD_CMD_GET_CURRENT_SETTINGS)) {
            toDevice.write(mSettings);
        } else if (Arrays.equals(Arrays.copyOf(frame, 4), M3CCDUtil.CMD_HEADER)) {
            // Any other frame that starts with CMD_HEADER sets one entry. Its index byte is masked
            // to 0..255, so 0xef gives 239 rather than -17, and its value byte is stored there.
            mSettings[frame[M3CCDUtil.CMD_INDEX_OFFSET] & 0xff] = frame[M3CCDUtil.CMD_VALUE_OFFSET];
        }
        // Every complete frame is consumed, known or not, so an unmatched frame never holds back
        // the ones behind it.
        return M3CCDUtil.CMD_LENGTH;
    }

    private List<byte[]> frames() throws InterruptedException {
        // Gives the reader thread time to take in what the driver wrote; the copy is a snapshot,
        // so later frames are not in it.
        Thread.sleep(50);
        synchronized (mFrames) {
            return new ArrayList<>(mFrames);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The pin file and the /dev/ttyMSM2 link must both exist before deviceEnable and
        // deviceOpen, which use those nodes.
        mPins = Board.pins("/dev/SE955_MISC");
        mPort = new Board.TtyPair().linkAs("/dev/ttyMSM2").answerWith(this::answer);
        assertTrue(mDevice.deviceEnable());
        assertTrue(mDevice.deviceOpen(9600, false) > 0);
    }

    @After
    public void tearDown() throws Exception {
        // Also runs after tests that already disabled the device; a second disable only reports
        // false, as powerOnAndOffDriveThePins shows.
        mDevice.deviceDisable();
        mDevice.deviceClose();
        mPort.close();
    }

    @Test
    public void powerOnAndOffDriveThePins() throws Exception {
        // After setUp's enable, pins 0, 1, 4 and 6 read high and pin 2 stays low; disable drops
        // all four.
        for (int pin : new int[] {0, 1, 4, 6}) {
            assertEquals(1, Board.pin(mPins, pin));
        }
        assertEquals(0, Board.pin(mPins, 2));
        assertTrue(mDevice.deviceDisable());
        for (int pin : new int[] {0, 1, 4, 6}) {
            assertEquals(0, Board.pin(mPins, pin));
        }
        assertFalse(mDevice.deviceDisable());
    }

    @Test
    public void writeIsRefusedWhileCtsIsHigh() throws Exception {
        // Pin 7 high refuses the write with -1, and nothing reaches the scanner, while pin 6 keeps
        // the high level enable gave it.
        Board.setPin(mPins, 7, 1);
        assertEquals(-1, mDevice.deviceWrite(M3CCDUtil.M3CCD_CMD_SOFTWARE_TRIGGER));
        assertEquals(1, Board.pin(mPins, 6));
        assertEquals(0, frames().size());
        // getParam also answers -1 in this state.
        assertEquals(-1, mDevice.getParam(M3CCDUtil.ScanMode));
    }

    @Test
    public void parametersAndScanModesAreFrames() throws Exception {
        mDevice.setParam(M3CCDUtil.GoodReadBeep, 0x146);
        mDevice.setScanHwTrigMode();
        mDevice.setScanGoodReadOffMode();
        mDevice.setScanContnuousMode();
        mDevice.setScanSwTrigHwSleepMode();
        mDevice.setScanSwTrigAutoSleepMode();
        mDevice.setScanMode(M3CCDUtil.ScanMode_Continuous_TrigOff);

        List<byte[]> frames = frames();
        // The value 0x146 is wider than a byte, and only its low byte 0x46 appears in the frame
        // after the 4-byte header.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x55, 0x55, (byte) 0x98, 0x17, 0x46, 0x11, 0x22, 0x33}, frames.get(0));
        // The six mode calls, in order, put 0, 1, 2, 8, 10 and 2 at the ScanMode index, so
        // setScanMode(ScanMode_Continuous_TrigOff) sends the same 2 as setScanContnuousMode.
        int[] modes = {0, 1, 2, 8, 10, 2};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(M3CCDUtil.ScanMode, frames.get(i + 1)[M3CCDUtil.CMD_INDEX_OFFSET]);
            assertEquals(modes[i], frames.get(i + 1)[M3CCDUtil.CMD_VALUE_OFFSET]);
        }
    }

    @Test
    public void deviceInitAndSoftwareTrigger() throws Exception {
        mDevice.deviceInit();
        mDevice.doSwTrigger();

        List<byte[]> frames = frames();
        // deviceInit's frames plus the one trigger frame come to 46, so the trigger is last, at
        // index 45.
        assertEquals(46, frames.size());
        assertEquals(26, mSettings[M3CCDUtil.ScanMode]);
        assertEquals(0x53, mSettings[M3CCDUtil.C32Ident]);
        assertArrayEquals(M3CCDUtil.M3CCD_CMD_SOFTWARE_TRIGGER, frames.get(45));
    }

    @Test
    public void getParamReadsTheSettingsTable() throws Exception {
        // Planted straight into the table rather than set with setParam, so the 0xc8 read for
        // G2InsertCode_L can only come from the table the scanner sends. getParam gives it as 200,
        // unsigned.
        mSettings[0xef] = (byte) 0xc8;
        mDevice.setParam(M3CCDUtil.UAIdent, 0x46);
        assertEquals(0x46, mDevice.getParam(M3CCDUtil.UAIdent));
        assertEquals(0xc8, mDevice.getParam(M3CCDUtil.G2InsertCode_L));
        // An index of -1 is answered with -1.
        assertEquals(-1, mDevice.getParam(-1));
        // Setting the same index again overwrites the entry, and the next read sees the new value.
        mDevice.setParam(M3CCDUtil.UAIdent, 0x2c);
        assertEquals(0x2c, mDevice.getParam(M3CCDUtil.UAIdent));
        assertEquals(0, mDevice.getCurrentSettings());
        // The get-settings frame from getCurrentSettings is at index 6, after the frames of the
        // six calls before it.
        assertArrayEquals(M3CCDUtil.M3CCD_CMD_GET_CURRENT_SETTINGS, frames().get(6));
    }

    @Test
    public void hardwareTriggerAndBeeperRequest() throws Exception {
        mDevice.doHwTrigger();
        assertEquals(1, Board.pin(mPins, 4));
        // isBeeperRequest follows pin 3: false while it reads 0, true once the test raises it.
        assertFalse(mDevice.isBeeperRequest());
        Board.setPin(mPins, 3, 1);
        assertTrue(mDevice.isBeeperRequest());
    }

    @Test
    public void serialRateChangeReopensThePort() {
        // The rate change reopens the port. It gives a positive result, reports the new rate and
        // keeps the blocking flag from the second argument, and setParam and getParam still
        // round-trip afterwards.
        assertTrue(mDevice.setSerialRate(115200, true) > 0);
        assertEquals(115200, mDevice.getCurrentBaudRate());
        assertTrue(mDevice.isReadBlock());
        mDevice.setParam(M3CCDUtil.UAIdent, 0x33);
        assertEquals(0x33, mDevice.getParam(M3CCDUtil.UAIdent));
    }
}
