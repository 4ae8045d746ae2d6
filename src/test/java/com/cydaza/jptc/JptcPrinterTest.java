/*
 * Runs JptcPrinter over a TtyPair, with the printer's pins and state files made by Board, and
 * compares the bytes each call puts on the line with the expected command bytes. Listener calls
 * become strings in a blocking queue, so a test can wait for a state change to be reported. Every
 * test starts with the printer enabled and opened, and received() takes and clears the bytes so
 * each check sees only its own.
 */
package com.cydaza.jptc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydaza.board.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JptcPrinterTest {
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private Board.TtyPair mPort;
    private File mPins;
    private JptcPrinter mPrinter;

    @Before
    public void setUp() throws Exception {
        mPins = Board.pins("/dev/jptcctl");
        Board.printerStates();
        mPort = new Board.TtyPair();
        mPrinter = new JptcPrinter(mPort.path, new JptcPrinter.OnStateChangeListener() {
            public void onBusyChange(boolean busy) {
                mEvents.add("busy " + busy);
            }

            public void onPrintingChange(boolean printing) {
                mEvents.add("printing " + printing);
            }

            public void onNoPaperChange(boolean noPaper) {
                mEvents.add("no paper " + noPaper);
            }
        });
        assertEquals(0, mPrinter.deviceEnable());
        assertTrue(mPrinter.deviceOpen() > 0);
    }

    @After
    public void tearDown() throws Exception {
        mPrinter.deviceClose();
        mPrinter.deviceDisable();
        mPort.close();
    }

    /**
     * The short sleep lets written bytes reach the pair; clearing afterwards keeps them out of the
     * next check.
     */
    private byte[] received() throws InterruptedException {
        Thread.sleep(50);
        byte[] bytes = mPort.received();
        mPort.clearReceived();
        return bytes;
    }

    /**
     * Takes ints so that values above 0x7F can be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void powerOnAndOff() throws Exception {
        assertEquals(1, Board.pin(mPins, 0));
        assertEquals(0, mPrinter.deviceDisable());
        assertEquals(0, Board.pin(mPins, 0));
    }

    @Test
    public void printsAsciiNonAsciiAndMixedText() throws Exception {
        assertEquals(0, mPrinter.doPrintText("Hi!"));
        // ASCII text goes out as it is, ended by 0.
        assertArrayEquals(bytes('H', 'i', '!', 0), received());
        assertEquals(0, mPrinter.doPrintText("中文"));
        // Non-ASCII text follows a header holding its character count as two bytes, low byte
        // first, then two bytes a character, low byte first, ended by 0: 中 is U+4E2D and is sent
        // as 0x2D 0x4E.
        assertArrayEquals(bytes(0x1c, 0x55, 2, 0, 0x2d, 0x4e, 0x87, 0x65, 0), received());
        assertEquals(0, mPrinter.doPrintText("ab中"));
        // Mixed text is split into runs: "ab" ends with its 0, then 中 gets a count of 1.
        assertArrayEquals(bytes('a', 'b', 0, 0x1c, 0x55, 1, 0, 0x2d, 0x4e, 0), received());
        // Empty text is refused with -2.
        assertEquals(-2, mPrinter.doPrintText(""));
    }

    @Test
    public void formatsText() throws Exception {
        mPrinter.setPrintMode(true, true, false, true, false);
        mPrinter.setEnlarge(JptcUtil.ENLARGE_w2_h2);
        mPrinter.setFont(JptcUtil.FONT_GB_16x16);
        mPrinter.setUnderline(JptcUtil.UNDERLINE_2_POINTS);
        mPrinter.setBold(true);
        mPrinter.setBold(false);
        mPrinter.setOverlap(true);
        mPrinter.setInverse(false);
        mPrinter.setRotate(JptcUtil.ROTATE_90);
        mPrinter.setCharSpacing(3);
        mPrinter.setVerticalSpacing(30);
        mPrinter.setDefaultVerticalSpacing();
        mPrinter.setAlign(JptcUtil.ALIGN_CENTER);
        mPrinter.setStartPos(0x0123);
        mPrinter.setLeftSpacing(0x0210);
        mPrinter.setTablePos(8, 3);
        mPrinter.deleteTablePos();
        // Each setter sends its own command even when it repeats a state, as the two bold calls
        // show. Two-byte values go low byte first, so 0x0123 is sent as 0x23 0x01. setTablePos(8,
        // 3) sends stops 8, 16, 24 and a closing 0, and deleteTablePos sends just the closing 0.
        assertArrayEquals(bytes(0x1b, 0x21, 0x29, 0x1d, 0x21, 0x11, 0x1b, 0x4d, 0x11, 0x1b, 0x2d, 2,
                0x1b, 0x45, 1, 0x1b, 0x45, 0, 0x1b, 0x47, 1, 0x1b, 0x42, 0, 0x1b, 0x56, 1,
                0x1b, 0x20, 3, 0x1b, 0x33, 30, 0x1b, 0x32, 0x1b, 0x61, 1, 0x1b, 0x24, 0x23, 0x01,
                0x1d, 0x4c, 0x10, 0x02, 0x1b, 0x44, 8, 16, 24, 0, 0x1b, 0x44, 0), received());
    }

    @Test
    public void movesPaper() throws Exception {
        mPrinter.doInitPrinter();
        mPrinter.doLineFeed();
        mPrinter.doCarriageReturn();
        mPrinter.doToTearOff();
        mPrinter.doToLowerEdge();
        mPrinter.doPaperGoPrints(24);
        mPrinter.doPaperGoLines(2);
        mPrinter.doToNextTable();
        // Every call adds its bytes in call order; the paper moves of 24 and 2 each fit in one
        // byte.
        assertArrayEquals(bytes(0x1b, 0x40, 10, 13, 12, 14, 0x1b, 0x4a, 24, 0x1b, 0x64, 2, 9), received());
    }

    @Test
    public void stateChangesReachTheListener() throws Exception {
        // A '0' in the busy file reports busy, a '1' in the status file reports printing, and a
        // '1' in the paper file reports no paper.
        Board.setPrinterState(Board.PRINTER_BUSY, '0');
        awaitEvent("busy true");
        Board.setPrinterState(Board.PRINTER_STATUS, '1');
        awaitEvent("printing true");
        Board.setPrinterState(Board.PRINTER_PAPER, '1');
        awaitEvent("no paper true");
        Board.setPrinterState(Board.PRINTER_BUSY, '1');
        awaitEvent("busy false");
    }

    /** A write may be seen as more than one change of the file: waits for the one expected. */
    private void awaitEvent(String expected) throws InterruptedException {
        String event;
        do {
            event = mEvents.poll(5, TimeUnit.SECONDS);
        } while (event != null && !event.equals(expected));
        assertEquals(expected, event);
    }

    @Test
    public void refusedValueSendsNothing() throws Exception {
        assertEquals(-2, mPrinter.setFont(5));
        // A font of 5 and a count of 256 lines, which would not fit the one byte used in
        // movesPaper, are refused with -2 and nothing is sent.
        assertEquals(-2, mPrinter.doPaperGoLines(256));
        assertArrayEquals(new byte[0], received());
    }
}
