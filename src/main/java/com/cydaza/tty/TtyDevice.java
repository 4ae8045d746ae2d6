/*
 * Wraps one serial node in native calls. ttyOpen stores the descriptor in mFd, and ttyInit, the
 * reads, the writes and ttyClose all pass that descriptor on, so ttyOpen must come first. The
 * overloads of ttyRead and ttyWrite fill in offset 0 and either the whole buffer or the given
 * length.
 */
package com.cydaza.tty;

import android.util.Log;

/**
 * A serial port (tty) in raw mode. The port is opened by ttyOpen and set up by ttyInit; a
 * non-blocking port answers a read at once with 0 when no data is there.
 */
public class TtyDevice {
    private static final String TAG = "TtyDevice";

    private String mName;
    /**
     * Holds -1 while no port is open; ttyClose sets it back to -1.
     */
    private int mFd = -1;

    static {
        try {
            System.loadLibrary("ttyjni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "WARNING: Could not load libttyjni.so");
        }
    }

    public TtyDevice(String path) {
        mName = path;
    }

    public String getName() {
        return mName;
    }

    public int getFd() {
        return mFd;
    }

    /**
     * Returns the descriptor; only a value above 0 means the port is open.
     */
    public int ttyOpen() {
        // The result is stored even when it signals failure, so later calls pass that value on.
        mFd = nativeOpen(mName);
        return mFd;
    }

    /**
     * @param parity 0 none, 1 odd, 2 even
     * @param block  whether a read waits for data
     */
    public int ttyInit(int rate, int dataBits, int stopBits, int parity, boolean block) {
        return nativeInit(mFd, rate, dataBits, stopBits, parity, block);
    }

    /**
     * 8 data bits, 1 stop bit, no parity.
     */
    public int ttyInit(int rate, boolean block) {
        return ttyInit(rate, 8, 1, 0, block);
    }

    public int ttyRead(byte[] buf) {
        return ttyRead(buf, 0, buf.length);
    }

    /**
     * Reads up to len bytes into the start of buf.
     */
    public int ttyRead(byte[] buf, int len) {
        return ttyRead(buf, 0, len);
    }

    public int ttyRead(byte[] buf, int offset, int len) {
        return nativeRead(mFd, buf, offset, len);
    }

    public int ttyWrite(byte[] buf) {
        return ttyWrite(buf, 0, buf.length);
    }

    public int ttyWrite(byte[] buf, int offset, int len) {
        return nativeWrite(mFd, buf, offset, len);
    }

    public int ttyClose() {
        int ret = nativeClose(mFd);
        // Reset whatever the close returned, so a second close passes -1 instead of the old
        // descriptor.
        mFd = -1;
        return ret;
    }

    private static native int nativeOpen(String path);

    private static native int nativeInit(int fd, int rate, int dataBits, int stopBits, int parity, boolean block);

    private static native int nativeRead(int fd, byte[] buf, int offset, int len);

    private static native int nativeWrite(int fd, byte[] buf, int offset, int len);

    private static native int nativeClose(int fd);
}
