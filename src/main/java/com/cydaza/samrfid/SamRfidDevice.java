/*
 * Powers a reader module on and off through pins of a misc control device, and carries its data
 * over a tty. mEnabled tracks power and mOpened tracks the port. mEnabled is checked only in the
 * enable and disable methods, and mOpened only in deviceClose, so nothing ties opening the port to
 * the power state. Enable, disable and close return -1 when their flag shows there is nothing to
 * do.
 */
package com.cydaza.samrfid;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

public class SamRfidDevice {
    private static final String TAG   = "SamRfidDevice";

    private static final int RESET_MILLIS = 50;
    
    private boolean     mEnabled = false;
    private boolean     mOpened  = false;

    private MiscDevice  mMiscDev = null;  //C: For powercontrol
    private TtyDevice   mTtyDev  = null;

    public SamRfidDevice(String ttyDevPath) {
        mMiscDev  = new MiscDevice("/dev/rfidctl", 77);
        mTtyDev   = new TtyDevice(ttyDevPath);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * When the device is already enabled this returns -1 without touching the pins. mEnabled
     * becomes true only when every checked power step returned 0.
     */
    public int deviceEnable() {
        int ret = -1;

        if(!mEnabled) {
            ret = powerOn(false);
            mEnabled = (0 == ret);
        }

        return ret;
    }

    public int deviceEnableForDownload() {
        int ret = -1;

        if(!mEnabled) {
            ret = powerOn(true);
            mEnabled = (0 == ret);
        }

        return ret;
    }

    public int deviceDisable() {
        int ret = -1;

        if(mEnabled) {
            // If powering off fails, mEnabled stays true so the call can be repeated.
            ret = powerOff();
            mEnabled = !(0 == ret);
        }

        return ret;
    }

    public int deviceOpen() {
        return deviceOpen(115200, false);
    }
    
    public int deviceOpen(boolean block) {
        return deviceOpen(115200, block);
    }

    /**
     * Only a positive descriptor counts as opened, and the port is then set to the given speed
     * with 8 data bits and 1 stop bit. The descriptor is returned in either case.
     */
    public int deviceOpen(int speed, boolean block) {
        int fd = -1;

        fd = mTtyDev.ttyOpen();
        if(fd > 0) {
            mTtyDev.ttyInit(speed, 8, 1, 0, block);
            mOpened = true;
        }

        return fd;
    }

    public int deviceClose() {
        int ret = -1;

        if(mOpened) {
            ret = mTtyDev.ttyClose();
            // mOpened is cleared even when ttyClose reports a failure.
            mOpened = false;
        }

        return ret;
    }

    public int deviceRead(byte[] readBuf) {
        return deviceRead(readBuf, 0, readBuf.length);
    }

    public int deviceRead(byte[] readBuf, int readLen) {
        return deviceRead(readBuf, 0, readLen);
    }

    /**
     * Goes straight to the tty without checking mOpened; deviceWrite does the same.
     */
    public int deviceRead(byte[] readBuf, int offset, int readLen) {
        int ret = -1;

        ret = mTtyDev.ttyRead(readBuf, offset, readLen);

        return ret;
    }

    public int deviceWrite(byte[] data) {
        return deviceWrite(data, 0, data.length);
    }

    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data, 0, dataLen);
    }

    public int deviceWrite(byte[] data, int offset, int dataLen) {
        int ret = -1;

        ret = mTtyDev.ttyWrite(data, offset, dataLen);
        
        return ret;
    }

    /*------------------------------------------------------------------*/
    /*C: Hardware operations                                            */
    /*------------------------------------------------------------------*/
    private int powerOn(boolean bIsFlash) {
        int ret = -1;

        //C: Pin 3 low selects download mode
        if (bIsFlash == true) {
            mMiscDev.setPinLow(3);
        } else {
            mMiscDev.setPinHigh(3);
        }

        // The pin 3 result is ignored. Pins 0, 1 and 2 are raised in that order, and the chain
        // stops at the first nonzero result, which is returned.
        ret = mMiscDev.setPinHigh(0);
        if(0 == ret) ret = mMiscDev.setPinHigh(1);
        if(0 == ret) ret = mMiscDev.setPinHigh(2);
        OdmUtil.delayms(1);
        //C: Pulse pin 2 low
        if(0 == ret) ret = mMiscDev.setPinLow(2);
        // The delays run even after a failure. Pin 2 stays low for RESET_MILLIS (50 ms) before it
        // is raised again.
        OdmUtil.delayms(RESET_MILLIS);
        if(0 == ret) ret = mMiscDev.setPinHigh(2);

        return ret;
    }

    private int powerOff() {
        int ret = -1;

        ret = mMiscDev.setPinLow(0);
        if(0 == ret) ret = mMiscDev.setPinLow(1);
        if(0 == ret) ret = mMiscDev.setPinLow(2);

        // Pin 3 is lowered whatever happened above, and its result never reaches the return value.
        mMiscDev.setPinLow(3);

        return ret;
    }
}
