/*
 * Sets and reads single GPIO pins of a module by handing the node path, the magic number and the
 * pin to native code on each call, so nothing stays open between calls.
 */
package com.cydaza.misc;

import android.util.Log;

/**
 * The GPIO pins of a module, driven through ioctl on its misc device node with the module's magic
 * number. The node is opened for each call.
 */
public class MiscDevice {
    private static final String TAG = "MiscDevice";

    private String mName;
    private int mMagic;

    static {
        try {
            System.loadLibrary("miscjni");
        } catch (UnsatisfiedLinkError ule) {
            // The failure is only logged, so the class still loads, but each native call then
            // throws UnsatisfiedLinkError.
            Log.e(TAG, "WARNING: Could not load libmiscjni.so");
        }
    }

    /**
     * No node is touched until a pin call.
     */
    public MiscDevice(String path, int magic) {
        mName = path;
        mMagic = magic;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns 0 on success.
     */
    public int setPinHigh(int pin) {
        return nativeSetPin(mName, mMagic, pin, 1);
    }

    public int setPinLow(int pin) {
        return nativeSetPin(mName, mMagic, pin, 0);
    }

    /**
     * Returns 0 or 1, or -1 on failure.
     */
    public int getPinState(int pin) {
        return nativeGetPin(mName, mMagic, pin);
    }

    private static native int nativeSetPin(String path, int magic, int pin, int level);

    private static native int nativeGetPin(String path, int magic, int pin);
}
