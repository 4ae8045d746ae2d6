/*
 * Drives a serial printer. Pin 0 of a misc control device switches the power, and a TtyDevice
 * carries the byte commands. Each command is a JptcUtil prefix with its parameter bytes appended
 * and sent in one write. Three FileObservers watch sysfs switch files and report busy, printing
 * and paper state to a listener. The expected order is deviceEnable (power and watching), then
 * deviceOpen, then the print and setting calls, then deviceClose and deviceDisable. Senders return
 * 0 on a full write, -1 on a short one, or a JptcUtil error code when a parameter is rejected
 * before anything is sent.
 */
package com.cydaza.jptc;

import android.os.FileObserver;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Serial printer control library
 * 
 * JPTC protocol
 * 
 */
public class JptcPrinter {
    private static final String TAG = "JptcPrinter";
    private static final boolean DEBUG = true;

    /* Hardware init wait millis */
    private static final int HW_INIT_MILLIS = 100;

    /**
     * Each switch file is read only for its first character, '0' or '1'. Any other value or an
     * unreadable file produces no callback.
     */
    private static final String FILE_STATE_BUSY = "/sys/class/switch/printer_busy/state";
    private static final String FILE_STATE_PRINTING = "/sys/class/switch/printer_status/state";
    private static final String FILE_STATE_NOPAPER = "/sys/class/switch/printer_pape_status/state";

    /**
     * The callbacks run on the FileObserver event thread, not on the thread that called
     * deviceEnable. Each observer calls the listener without a null check, so a null listener
     * fails on the first event.
     */
    public interface OnStateChangeListener {
        void onBusyChange(boolean busy);

        void onPrintingChange(boolean printing);

        void onNoPaperChange(boolean noPaper);
    }

    private StateBusyObserver mStateBusyObserver;
    private StatePrintingObserver mStatePrintingObserver;
    private StateNoPaperObserver mStateNoPaperObserver;

    private MiscDevice mMiscDev;
    private TtyDevice mTtyDev;

    private boolean mEnabled = false;
    private boolean mOpened = false;
    /**
     * Default baud for the deviceOpen overloads without a rate. Every deviceOpen(rate, ...)
     * overwrites it, so later default opens reuse the last rate given.
     */
    private int mRate = 115200;

    public JptcPrinter(OnStateChangeListener listener) {
        this("/dev/ttyMSM1", listener);
    }

    public JptcPrinter(String ttyDev, OnStateChangeListener listener) {
        mStateBusyObserver = new StateBusyObserver(FILE_STATE_BUSY, listener);
        mStatePrintingObserver = new StatePrintingObserver(
                FILE_STATE_PRINTING, listener);
        mStateNoPaperObserver = new StateNoPaperObserver(FILE_STATE_NOPAPER,
                listener);

        mMiscDev = new MiscDevice("/dev/jptcctl", 0x54);
        mTtyDev = new TtyDevice(ttyDev);
    }

    /**
     * Is device enabled
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Is device opened
     */
    public boolean isOpened() {
        return mOpened;
    }

    /**
     * The 100 ms wait runs even when setting the pin fails, so the caller always pays the init
     * delay.
     */
    private int powerOn() {
        int ret = -1;
        ret = mMiscDev.setPinHigh(0);
        OdmUtil.delayms(HW_INIT_MILLIS);
        return ret;
    }

    private int powerOff() {
        int ret = -1;
        ret = mMiscDev.setPinLow(0);
        return ret;
    }

    /**
     * Enable device
     * 
     * Power on device
     */
    public int deviceEnable() {
        // Returns -1 without doing anything if already enabled. The observers start even when
        // powerOn fails; mEnabled then stays false, so a later call retries power-on.
        int ret = -1;

        if (!mEnabled) {
            ret = powerOn();
            mEnabled = (ret == 0);
            mStateBusyObserver.startWatching();
            mStatePrintingObserver.startWatching();
            mStateNoPaperObserver.startWatching();
        }

        return ret;
    }

    /**
     * Disable device
     * 
     * Power off device
     */
    public int deviceDisable() {
        // mEnabled stays true if powerOff fails, so the call can be repeated. The observers stop
        // whatever the power result.
        int ret = -1;

        if (mEnabled) {
            ret = powerOff();
            mEnabled = (ret != 0);
            mStateBusyObserver.stopWatching();
            mStatePrintingObserver.stopWatching();
            mStateNoPaperObserver.stopWatching();
        }

        return ret;
    }

    /**
     * Open device with default settings
     * 
     */
    public int deviceOpen() {
        return deviceOpen(mRate, false);
    }

    /**
     * Open device with default settings
     * 
     * @param readBlock
     *            read in block or not
     */
    public int deviceOpen(boolean readBlock) {
        return deviceOpen(mRate, readBlock);
    }

    /**
     * Open device and initialize
     * 
     * @param rate
     *            baud rate
     * @param readBlock
     *            read in block or not
     */
    public int deviceOpen(int rate, boolean readBlock) {
        // mRate is stored before the open attempt, so it changes even when the open fails. Only a
        // descriptor greater than 0 counts as opened and leads to line setup. Otherwise that value
        // is returned and mOpened is left unchanged.
        int fd = -1;

        mRate = rate;
        fd = mTtyDev.ttyOpen();
        if (fd > 0) {
            mTtyDev.ttyInit(rate, 8, 1, 0, readBlock);
            mOpened = true;
        }

        return fd;
    }

    /**
     * Close device if opened
     */
    public int deviceClose() {
        // mOpened is cleared whatever ttyClose returns, so a failed close cannot be retried
        // through this method.
        int ret = -1;
        if (mOpened) {
            ret = mTtyDev.ttyClose();
            mOpened = false;
        }

        return ret;
    }

    /**
     * Read data
     * 
     * @param readBuf
     *            data buffer
     */
    public int deviceRead(byte[] readBuf) {
        return deviceRead(readBuf, 0, readBuf.length);
    }

    /**
     * Read data
     * 
     * @param readBuf
     *            data buffer
     * @param bufLen
     *            length
     */
    public int deviceRead(byte[] readBuf, int bufLen) {
        return deviceRead(readBuf, 0, bufLen);
    }

    /**
     * Read data
     * 
     * @param readBuf
     *            data buffer
     * @param offset
     *            buffer offset
     * @param bufLen
     *            length
     */
    public int deviceRead(byte[] readBuf, int offset, int bufLen) {
        int ret = -1;
        ret = mTtyDev.ttyRead(readBuf, offset, bufLen);
        return ret;
    }

    /**
     * Write data
     * 
     * @param data
     *            data to write
     */
    public int deviceWrite(byte[] data) {
        return deviceWrite(data, 0, data.length);
    }

    /**
     * Write data
     * 
     * @param data
     *            data to write
     * @param dataLen
     *            length
     */
    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data, 0, dataLen);
    }

    /**
     * Write data
     * 
     * @param data
     *            data to write
     * @param offset
     *            buffer offset
     * @param dataLen
     *            length
     */
    public int deviceWrite(byte[] data, int offset, int dataLen) {
        int ret = -1;
        ret = mTtyDev.ttyWrite(data, offset, dataLen);
        return ret;
    }

    /**
     * Send command
     * 
     * @param cmd
     *            command data
     */
    public int sendCmd(byte[] cmd) {
        // Success means the byte count written equals the command length. A short write returns
        // -1, even though some bytes have already reached the printer.
        int ret = -1;

        if (cmd.length == mTtyDev.ttyWrite(cmd)) {
            ret = 0;
        }

        return ret;
    }

    /**
     * Builds one contiguous frame so that prefix and parameter go out in a single write. For
     * example, prefix {A, B} with param {5} gives the array {A, B, 5}, sized exactly to the sum of
     * the lengths.
     */
    public int sendCmd(byte[] cmd, byte[] param) {
        int length = cmd.length + param.length;
        ByteBuffer cmdBuf = ByteBuffer.allocate(length);
        cmdBuf.put(cmd);
        cmdBuf.put(param);
        return sendCmd(cmdBuf.array());
    }

    public int sendCmd(byte[] cmd, byte[] param1, byte[] param2) {
        int length = cmd.length + param1.length + param2.length;
        ByteBuffer cmdBuf = ByteBuffer.allocate(length);
        cmdBuf.put(cmd);
        cmdBuf.put(param1);
        cmdBuf.put(param2);
        return sendCmd(cmdBuf.array());
    }

    public int sendCmd(byte[] cmd, byte[] param1, byte[] param2, byte[] param3) {
        int length = cmd.length + param1.length + param2.length + param3.length;
        ByteBuffer cmdBuf = ByteBuffer.allocate(length);
        cmdBuf.put(cmd);
        cmdBuf.put(param1);
        cmdBuf.put(param2);
        cmdBuf.put(param3);
        return sendCmd(cmdBuf.array());
    }

    /**
     * Initialize printer
     */
    public int doInitPrinter() {
        return sendCmd(JptcUtil.CMD_ESC_AT);
    }

    /**
     * Feed paper to tear-off position
     */
    public int doToTearOff() {
        return sendCmd(JptcUtil.CMD_FF);
    }

    /**
     * Feed paper to lower edge
     */
    public int doToLowerEdge() {
        return sendCmd(JptcUtil.CMD_SO);
    }

    /**
     * Line feed
     */
    public int doLineFeed() {
        return sendCmd(JptcUtil.CMD_LF);
    }

    /**
     * Carriage return
     */
    public int doCarriageReturn() {
        return sendCmd(JptcUtil.CMD_CR);
    }

    /**
     * Paper movement by n dots
     * 
     * @param n
     *            dots
     */
    public int doPaperGoPrints(int n) {
        // The parameter is one unsigned byte, so 0..255 is enforced here. For example, 200 is sent
        // as the bit pattern 0xC8 even though the Java byte reads -56.
        if (n < 0 || n > 0xff) {
            return JptcUtil.ERR_PARAM_INVALID;
        }
        return sendCmd(JptcUtil.CMD_ESC_J_n, new byte[] { (byte) (n & 0xff) });
    }

    /**
     * Paper forward by n row
     * 
     * @param n
     *            line
     */
    public int doPaperGoLines(int n) {
        if (n < 0 || n > 0xff) {
            return JptcUtil.ERR_PARAM_INVALID;
        }
        return sendCmd(JptcUtil.CMD_ESC_d_n, new byte[] { (byte) (n & 0xff) });
    }

    /**
     * Paper movement to next table
     */
    public int doToNextTable() {
        return sendCmd(JptcUtil.CMD_HT);
    }

    /**
     * Produces the parameter bytes for a count field of 1, 2 or 4 bytes. Only the low bits that
     * fit are kept; for example, 70000 with 2 bytes becomes 70000 & 0xffff = 4464. Any other width
     * returns null, and sendCmd would then fail when it reads the parameter's length, so callers
     * here pass only 2.
     */
    private byte[] convertLength(int length, int outBytes) {
        byte[] ret = null;
        switch (outBytes) {
        case 1:
            ret = new byte[] { (byte) (length & 0xff) };
            break;
        case 2:
            ret = OdmUtil.shortToBytesLe((short) (length & 0xffff));
            break;
        case 4:
            ret = OdmUtil.intToBytesLe(length);
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Rejects null or any text with a non-ASCII character. The frame is the raw text bytes
     * followed by FS_END. Android's default charset is UTF-8, so each ASCII character becomes
     * exactly one byte.
     */
    private int sendAsciiText(String text) {
        if (text == null || !OdmUtil.isAscii(text)) {
            return JptcUtil.ERR_PARAM_INVALID;
        }
        return sendCmd(text.getBytes(), JptcUtil.FS_END);
    }

    /**
     * Accepts only text with no ASCII character at all. The frame is the prefix, a 2-byte count of
     * UTF-16 code units, two bytes per unit in UTF-16LE, and then FS_END. For example, a
     * two-character Chinese string gives a count of 2 and 4 text bytes. UTF-16LE is a standard
     * Java charset, so the catch branch is not expected in practice.
     */
    private int sendUnicodeText(String text) {
        if (text == null || OdmUtil.hasAsciiChar(text)) {
            return JptcUtil.ERR_PARAM_INVALID;
        }
        try {
            return sendCmd(JptcUtil.CMD_FS_U_nL_nH,
                    convertLength(text.length(), 2), text.getBytes("UTF-16LE"),
                    JptcUtil.FS_END);
        } catch (UnsupportedEncodingException ex) {
            return JptcUtil.ERR_TEXT_INVALID;
        }
    }

    /**
     * Simple print.
     * 
     * ASCII and non-ASCII runs of the text are sent separately. Returns 0 when every run was
     * sent, else the result of the send that failed.
     */
    public int doPrintText(String text) {
        // The 65535 limit matches the largest value the 2-byte count in a Unicode frame can hold.
        if (text == null || text.length() <= 0 || text.length() > 65535) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        // Text that is all ASCII or entirely non-ASCII goes out as a single frame. Only mixed text
        // reaches the run-splitting loop below.
        if (OdmUtil.isAscii(text)) {
            return sendAsciiText(text);
        } else if (!OdmUtil.hasAsciiChar(text)) {
            return sendUnicodeText(text);
        }

        int pos = 0;
        boolean isAscii = OdmUtil.isAscii(text.charAt(0));
        boolean isAsciiNew;
        int ret = 0;

        // Splits the text into runs of ASCII and non-ASCII characters. For "ab中c": at i=2 the type
        // changes, so "ab" is sent and pos becomes 2; at i=3 "中" is sent and pos becomes 3; i=3 is
        // also the last index, so "c" is sent. The loop stops at the first non-zero result.
        for (int i = 0; i < text.length() && ret == 0; i++) {
            isAsciiNew = OdmUtil.isAscii(text.charAt(i));
            if (isAscii != isAsciiNew) {
                if (isAscii) {
                    ret = sendAsciiText(text.substring(pos, i));
                } else {
                    ret = sendUnicodeText(text.substring(pos, i));
                }
                pos = i;
                isAscii = isAsciiNew;
            }
            // The final run is flushed only at the last index and after the type-change check. A
            // run that starts on the last character, such as "c" above, is therefore still sent.
            if (ret == 0 && i == (text.length() - 1)) {
                if (isAscii) {
                    ret = sendAsciiText(text.substring(pos, text.length()));
                } else {
                    ret = sendUnicodeText(text.substring(pos, text.length()));
                }
            }
        }

        return ret;
    }

    /**
     * Set print mode
     */
    public int setPrintMode(int mode) {
        if (mode < 0 || mode > 0xff) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_ESC_EXCLN_n, new byte[] { (byte) (mode & 0xff) });
    }

    /**
     * mode starts at 0, so the clearing branches change nothing; only the chosen flags end up set.
     * The result is masked to one byte and passed through the range-checked setPrintMode(int). For
     * example, smallFont with underline sends MODE_FONT_SMALL_MARK | MODE_UNDERLINE_MARK.
     */
    public int setPrintMode(boolean smallFont, boolean blodEn,
            boolean doubleHeight, boolean doubleWidth, boolean underlineEn) {
        int mode = 0;
        if (smallFont) {
            mode |= JptcUtil.MODE_FONT_SMALL_MARK;
        } else {
            mode &= ~JptcUtil.MODE_FONT_SMALL_MARK;
        }
        if (blodEn) {
            mode |= JptcUtil.MODE_FONT_BLOD_MARK;
        } else {
            mode &= ~JptcUtil.MODE_FONT_BLOD_MARK;
        }
        if (doubleHeight) {
            mode |= JptcUtil.MODE_DOUBLE_HEIGHT_MARK;
        } else {
            mode &= ~JptcUtil.MODE_DOUBLE_HEIGHT_MARK;
        }
        if (doubleWidth) {
            mode |= JptcUtil.MODE_DOUBLE_WIDTH_MARK;
        } else {
            mode &= ~JptcUtil.MODE_DOUBLE_WIDTH_MARK;
        }
        if (underlineEn) {
            mode |= JptcUtil.MODE_UNDERLINE_MARK;
        } else {
            mode &= ~JptcUtil.MODE_UNDERLINE_MARK;
        }
        mode = mode & 0xff;

        return setPrintMode(mode);
    }

    /**
     * Set text enlarge N times
     * 
     * @param multiple
     *            width & height.
     */
    public int setEnlarge(int multiple) {
        // Only the four enlarge constants are accepted; any other width and height combination is
        // rejected before sending.
        if (multiple != JptcUtil.ENLARGE_w1_h1 && multiple != JptcUtil.ENLARGE_w1_h2
                && multiple != JptcUtil.ENLARGE_w2_h1 && multiple != JptcUtil.ENLARGE_w2_h2) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_GS_EXCLN_n,
                new byte[] { (byte) (multiple & 0xff) });
    }

    /**
     * Set font
     * 
     * @param font
     *            [0, 1, 0x10, 0x11, 0x12, 0x13].
     */
    public int setFont(int font) {
        // Only the six listed font codes pass; they are then sent as a single byte.
        if (font != JptcUtil.FONT_ASCII_12x24 && font != JptcUtil.FONT_ASCII_8x24
                && font != JptcUtil.FONT_GB_24x24 && font != JptcUtil.FONT_GB_16x16
                && font != JptcUtil.FONT_BIG5_24x24 && font != JptcUtil.FONT_BIG5_16x16) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_ESC_M_n, new byte[] { (byte) (font & 0xff) });
    }

    /**
     * Set underline
     * 
     * @param mode
     *            [0, 1, 2].
     */
    public int setUnderline(int mode) {
        if (mode != JptcUtil.UNDERLINE_NONE && mode != JptcUtil.UNDERLINE_1_POINT
                && mode != JptcUtil.UNDERLINE_2_POINTS) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_ESC_SUB_n,
                new byte[] { (byte) (mode & 0xff) });
    }

    /**
     * Set bold or not
     */
    public int setBold(boolean enable) {
        // The flag is sent as one parameter byte, 1 to enable or 0 to disable. setOverlap and
        // setInverse follow the same pattern.
        if (enable) {
            return sendCmd(JptcUtil.CMD_ESC_E_n, new byte[] { 1 });
        } else {
            return sendCmd(JptcUtil.CMD_ESC_E_n, new byte[] { 0 });
        }
    }

    /**
     * Set double strike or not
     */
    public int setOverlap(boolean enable) {
        if (enable) {
            return sendCmd(JptcUtil.CMD_ESC_G_n, new byte[] { 1 });
        } else {
            return sendCmd(JptcUtil.CMD_ESC_G_n, new byte[] { 0 });
        }
    }

    /**
     * Set white/black inverse
     */
    public int setInverse(boolean enable) {
        if (enable) {
            return sendCmd(JptcUtil.CMD_ESC_B_n, new byte[] { 1 });
        } else {
            return sendCmd(JptcUtil.CMD_ESC_B_n, new byte[] { 0 });
        }
    }

    /**
     * Set rotate
     * 
     * @param rotate
     *            [0, 1, 2, 3].
     */
    public int setRotate(int rotate) {
        // Any value between ROTATE_0 and ROTATE_270 inclusive is accepted, so the check depends on
        // those constants bounding a contiguous range.
        if (rotate < JptcUtil.ROTATE_0 || rotate > JptcUtil.ROTATE_270) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_ESC_V_n,
                new byte[] { (byte) (rotate & 0xff) });
    }

    /**
     * Set distance from the printer sequence to the start position
     * 
     * @param pos
     *            Dots.
     */
    public int setStartPos(int pos) {
        // The position is limited to what the 2-byte parameter from convertLength can carry,
        // 0..65535.
        if (pos < 0 || pos > 0xffff) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_ESC_$_nl_nH, convertLength(pos, 2));
    }

    /**
     * Set tab position
     * 
     * @param n
     *            [0 - 255]
     * @param k
     *            [0 - 8], column
     */
    public int setTablePos(int n, int k) {
        // n is the spacing between stops and k is the number of stops. For example, n=8 and k=3
        // sends stops 8, 16 and 24 followed by NUL.
        if (n < 0 || n > 255 || k < 0 || k > 8) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        // the stops n, 2n .. kn, then NUL
        byte[] stops = new byte[k + 1];
        // With k=0 the loop does not run and only the NUL terminator is sent, giving the same
        // bytes as deleteTablePos.
        for (int i = 1; i <= k; i++) {
            stops[i - 1] = (byte) (n * i);
        }
        stops[k] = JptcUtil.ESC_NULL;
        return sendCmd(JptcUtil.CMD_ESC_D_n1_nK, stops);
    }

    /**
     * Delete tab position
     */
    public int deleteTablePos() {
        // A lone NUL with no stops before it clears every tab position.
        return sendCmd(JptcUtil.CMD_ESC_D_n1_nK, new byte[] { JptcUtil.ESC_NULL });
    }

    /**
     * Set default line spacing
     */
    public int setDefaultVerticalSpacing() {
        return sendCmd(JptcUtil.CMD_ESC_2);
    }

    /**
     * Set line spacing
     * 
     * @param n
     *            dots
     */
    public int setVerticalSpacing(int n) {
        if (n < 0 || n > 255) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_ESC_3_n, new byte[] { (byte) (n & 0xff) });
    }

    /**
     * Set character spacing
     * 
     * @param n
     *            dots
     */
    public int setCharSpacing(int n) {
        if (n < 0 || n > 255) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_ESC_SP_n, new byte[] { (byte) (n & 0xff) });
    }

    /**
     * Set align mode
     * 
     * @param mode
     *            [0 - 2]
     */
    public int setAlign(int mode) {
        // Accepts any value from ALIGN_LEFT to ALIGN_RIGHT inclusive, relying on those constants
        // bounding the range.
        if (mode < JptcUtil.ALIGN_LEFT || mode > JptcUtil.ALIGN_RIGHT) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_ESC_a_n, new byte[] { (byte) (mode & 0xff) });
    }

    /**
     * Set distance from the left printer sequence to the start position
     * 
     * @param n
     *            Dots.
     */
    public int setLeftSpacing(int n) {
        if (n < 0 || n > 0xffff) {
            return JptcUtil.ERR_PARAM_INVALID;
        }

        return sendCmd(JptcUtil.CMD_GS_L_nL_nH, convertLength(n, 2));
    }

    /**
     * Watches one sysfs file for MODIFY events and re-reads its first character on each event.
     * Here '0' reports busy and '1' reports not busy.
     */
    private static class StateBusyObserver extends FileObserver {
        private String mPath;
        private OnStateChangeListener mListener;

        StateBusyObserver(String path, OnStateChangeListener listener) {
            super(path, FileObserver.MODIFY);
            mPath = path;
            mListener = listener;
        }

        @Override
        public void onEvent(int event, String path) {
            synchronized (this) {
                Character charRead = readChar(mPath);
                if (new Character('0').equals(charRead)) {
                    mListener.onBusyChange(true);
                } else if (new Character('1').equals(charRead)) {
                    mListener.onBusyChange(false);
                }
                // Wakes any thread waiting on this observer's monitor once the new state has been
                // delivered.
                notify();
            }
        }
    }

    /**
     * Same mechanism as the busy observer, but here '1' means printing and '0' means not printing.
     */
    private static class StatePrintingObserver extends FileObserver {
        private String mPath;
        private OnStateChangeListener mListener;

        StatePrintingObserver(String path, OnStateChangeListener listener) {
            super(path, FileObserver.MODIFY);
            mPath = path;
            mListener = listener;
        }

        @Override
        public void onEvent(int event, String path) {
            synchronized (this) {
                Character charRead = readChar(mPath);
                if (new Character('0').equals(charRead)) {
                    mListener.onPrintingChange(false);
                } else if (new Character('1').equals(charRead)) {
                    mListener.onPrintingChange(true);
                }
                notify();
            }
        }
    }

    /**
     * Same mechanism, with '1' reporting that paper is out and '0' that paper is present.
     */
    private static class StateNoPaperObserver extends FileObserver {
        private String mPath;
        private OnStateChangeListener mListener;

        StateNoPaperObserver(String path, OnStateChangeListener listener) {
            super(path, FileObserver.MODIFY);
            mPath = path;
            mListener = listener;
        }

        @Override
        public void onEvent(int event, String path) {
            synchronized (this) {
                Character charRead = readChar(mPath);
                if (new Character('0').equals(charRead)) {
                    mListener.onNoPaperChange(false);
                } else if (new Character('1').equals(charRead)) {
                    mListener.onNoPaperChange(true);
                }
                notify();
            }
        }
    }

    /**
     * Returns null when the file is missing or empty, or when opening or reading it throws; those
     * exceptions are swallowed, so the observers simply skip the callback.
     */
    private static Character readChar(String path) {
        Character ret = null;
        File file = new File(path);
        if (file.exists()) {
            FileReader reader;
            try {
                reader = new FileReader(file);
                char[] buf = new char[1];
                if (reader.read(buf) > 0) {
                    ret = new Character(buf[0]);
                }
                reader.close();
            } catch (FileNotFoundException fnex) {
            } catch (IOException ex) {
            }
        }
        return ret;
    }
}
