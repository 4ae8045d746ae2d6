/*
 * Drives a serial barcode scan engine through a JNI library, whose native calls set and read GPIO
 * lines and open, read, write and close a serial descriptor. deviceEnable powers the engine up,
 * waits, and then finds its rate by opening the port at candidate speeds and asking the engine for
 * its baud-rate parameter. Each write asserts RTS, polls CTS and then releases RTS. Commands are
 * framed by UE966Util and sent through sendRequestCmd, which returns the raw reply, or through
 * sendNeedAckCmd, which expects CMD_ACK. The typed getters and setters check their values first
 * and then map onto single-parameter reads and writes.
 */
package com.cydaza.se955;

import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.ue966.UE966Util;

public class SE955Device {
    private static final String TAG = "SE955Device";
    /**
     * Gates the Log.d traces in the command paths; checkBaudRate and the invalid-value errors log
     * regardless.
     */
    private static final boolean DEBUG = true;

    /*** BAUD RATES ***/
    public static final int B1200 = 1200;
    /**
     * Plain bits-per-second values; these are what nativeDeviceOpen receives and what convertRate
     * turns the engine's own rate codes into.
     */
    public static final int B2400 = 2400;
    public static final int B4800 = 4800;
    public static final int B9600 = 9600;
    public static final int B19200 = 19200;
    public static final int B38400 = 38400;
    public static final int B57600 = 57600;
    public static final int B115200 = 115200;

    /*** GPIO ***/
    private static final int AP_1D_PD_EN = 0; // 0: power down, 1: normal
    /**
     * Pin indices passed to nativeSetPinState and nativeGetPinState; the host drives every pin
     * except CTS and the beeper line, which it only reads.
     */
    private static final int BP_POWER_EN = 1;
    private static final int AP_1D_FLASH = 2;
    private static final int AP_1D_BEEPER = 3; // 0: request, 1: idle
    private static final int AP_1D_TRIG = 4;
    private static final int AP_1D_AIM = 5;
    /**
     * RTS is driven by the host and CTS is read from the engine; setRts, clearRts and isCtsReady
     * treat both as low active.
     */
    private static final int AP_SW_RTS = 6;
    private static final int AP_SW_CTS = 7;
    private static final int IO_STATE_HIGH = 1;
    private static final int IO_STATE_LOW = 0;

    /*** SCANNER TIMING ***/
    // Laser Beam Motion Timing
    private static final int time_tdbt = 1;
    // Serial Communication Interface Command Timing
    private static final int general_tf = 1; // the fall time of a signal from 90% to 10%
    private static final int general_tr = 1; // the rise time of a signal from 10% to 90%
    /**
     * Wait after asserting RTS in setRts before CTS is polled; serial_io_trhrh is the wait after
     * releasing it in clearRts.
     */
    private static final int serial_io_trlcl = 25;
    private static final int serial_io_trhrh = 1;
    // Scanner IO Signal Timing
    private static final int io_tvlvl = 120;
    // Trigger Timing
    private static final int trigger_tglwl = 10;
    /**
     * Rest time after doHwTrigger returns the trigger high, so that back-to-back triggers stay
     * apart.
     */
    private static final int trigger_tghtw = 30;
    private static final int trigger_tdbt = 1;
    // Power up Timing
    private static final int powerup_tehpm = 10;
    // Beeper
    private static final int beeper_fblht = 1220;
    private static final int beeper_tbtw = 120;
    // Wakeup Timing
    private static final int wakeup_taldl = 8;
    private static final int wakeup_tdlgl = 10;
    // Init Timing
    private static final int HW_INIT_MILLIS = 100;
    private static final int RS232_PD_INIT_MILLIS = 10;

    static {
        // A failed load is only logged, so the class still initialises; a later call to any native
        // method would then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("se955jni");
        }
        catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "WARNING: Could not load libse955jni.so");
        }
    }

    private static native boolean nativeDeviceEnable();

    private static native boolean nativeDeviceDisable();

    private static native int nativeDeviceOpen(int baudRate);

    private static native int nativeDeviceClose(int fd);

    private static native int nativeDeviceRead(int fd, byte[] readBuf);

    private static native int nativeDeviceWrite(int fd, byte[] data, int dataLen);

    private static native boolean nativeSetPinState(int pin, int state);

    private static native int nativeGetPinState(int pin);

    /******************** Begin Standard Section ********************/
    private int mFd = -1;
    /**
     * mFd holds -1 while closed, and every open check tests mFd > 0; mOpened mirrors that state
     * for closeDeviceIfOpen.
     */
    private boolean mEnabled = false;
    private boolean mOpened = false;
    /**
     * Set by deviceOpen(rate) and overwritten by the probe result in deviceEnable, so it is -1
     * after a failed probe and deviceOpen() would then pass -1.
     */
    private int mBaudRate = -1;

    /* Commonly Used Functions. i.e.
     * deviceOpen,deviceEnable
     */
    public int getFd() {
        return mFd;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Runs power-up, the wait and the rate probe once; later calls while enabled return true
     * without probing. The wait and probe still run when powerUp reports failure.
     */
    public boolean deviceEnable() {
        if (!mEnabled) {
            mEnabled = powerUp();
            OdmUtil.delayms(UE966Util.POWER_ON_ACK_WAIT); // initialize will take some time
            // checkBaudRate leaves the port open at the rate it found, so a successful enable also
            // opens the serial interface.
            mBaudRate = checkBaudRate();
        }
        return mEnabled;
    }

    /**
     * mEnabled is cleared only when nativeDeviceDisable succeeds; the serial port is not closed
     * here.
     */
    public boolean deviceDisable() {
        if (mEnabled) {
            boolean ret = powerDown();
            mEnabled = !ret;
            return ret;
        }
        return true;
    }

    /**
     * Open Scanner Interface
     */
    public int deviceOpen(int rate) {
        // An already-open port is kept and its descriptor returned with the requested rate
        // ignored, so changing speed goes through setSerialRate or a close first.
        if (mFd <= 0) {
            // Recorded before the open attempt, so a failed open still leaves this rate in
            // mBaudRate.
            mBaudRate = rate;
            mFd = nativeDeviceOpen(rate);

            if (mFd > 0) {
                mOpened = true;
            }
        }
        return mFd;
    }

    public int deviceOpen() {
        return deviceOpen(mBaudRate);
    }

    private void closeDeviceIfOpen() {
        if (isOpened()) {
            deviceClose();
        }
    }

    /**
     * Close Scanner Interface
     */
    public int deviceClose() {
        // Returns -1 when nothing is open; otherwise the descriptor is dropped whatever the native
        // close returns.
        if (mFd > 0) {
            int ret = nativeDeviceClose(mFd);
            mOpened = false;
            mFd = -1;
            return ret;
        }
        return -1;
    }

    /**
     * Read Data From Scanner Interface
     */
    public int deviceRead(byte[] readBuf) {
        // Passes mFd as it stands, so a read on a closed interface goes to the native layer with
        // -1.
        return nativeDeviceRead(mFd, readBuf);
    }

    /**
     * Write Data To Scanner Interface
     */
    public int deviceWrite(byte[] data) {
        return deviceWrite(data, data.length);
    }

    /**
     * Handshake order is assert RTS, wait for CTS, write, release RTS; the worst case waits about
     * 25 + 3 × 25 + 1 before giving up.
     */
    public int deviceWrite(byte[] data, int dataLen) {
        int ret = -1;
        setRts();

        // wait for CTS a few times before giving up
        for (int i = 0; i < 3; i++) {
            // CTS is polled up to three times with 25 between polls; if it never goes low nothing
            // is written and -1 is returned.
            if (isCtsReady()) { // check before send
                ret = nativeDeviceWrite(mFd, data, dataLen);
                break;
            }
            OdmUtil.delayms(25);
        }

        // Runs on both the sent and the timed-out paths, so RTS is never left asserted.
        clearRts(); // send over packages
        return ret;
    }

    public int getCurrentBaudRate() {
        return mBaudRate;
    }

    /**
     * Reopens only the host side at the new speed; the engine's own rate parameter is not touched.
     */
    public boolean setSerialRate(int rate) {
        closeDeviceIfOpen();
        deviceOpen(rate);
        return getFd() > 0;
    }

    /**
     * Maps the six engine rate codes listed to bits per second; any other code, including the -1
     * from a failed getSingleParam, gives -1.
     */
    public int convertRate(int se955BaudRate) {
        switch(se955BaudRate) {
            case UE966Util.BaudRate_1200:
                return B1200;
            case UE966Util.BaudRate_2400:
                return B2400;
            case UE966Util.BaudRate_4800:
                return B4800;
            case UE966Util.BaudRate_9600:
                return B9600;
            case UE966Util.BaudRate_19200:
                return B19200;
            case UE966Util.BaudRate_38400:
                return B38400;
            default:
                return -1;
        }
    }

    /**
     * For each candidate, opens the port, asks the engine for its rate up to three times with 100
     * between tries, and accepts the first candidate whose reply converts to itself. With the
     * engine at 9600, the queries at 38400 never yield 38400, the port closes, then at 9600 the
     * reply converts to 9600, so the port is reopened at 9600 and 9600 is returned. If no
     * candidate matches, the port is left closed and -1 is returned.
     */
    public int checkBaudRate() {
        // candidate rates, probed in this order
        int[] baudRate = {B38400, B9600, B19200};
        int deviceBaudRate = -1;

        for (int i = 0; i < baudRate.length; i++) {
            // Needed because deviceOpen keeps an existing descriptor and would otherwise ignore
            // the new candidate rate.
            closeDeviceIfOpen();
            if (deviceOpen(baudRate[i]) > 0) {
                // query the scanner's rate a few times
                for (int j = 0; j < 3; j++) {
                    int rate = getBaudRate();
                    if (baudRate[i] == convertRate(rate)) {
                        deviceBaudRate = baudRate[i];
                        break;
                    }
                    OdmUtil.delayms(100);
                }
                // Closed after the queries whether or not they matched; a match is reopened just
                // below.
                deviceClose();
            }
            // if get rate is ok, reopen it and break
            if (deviceBaudRate > 0) {
                deviceOpen(deviceBaudRate);
                break;
            }
        }

        Log.d(TAG, "checkBaudRate, get rate: " + deviceBaudRate);
        return deviceBaudRate;
    }

    /**
     * Idles flash, trigger and aim high and releases RTS before enabling power, then raises the
     * power-down enable pin after the init wait. Only the nativeDeviceEnable result is returned;
     * the pin-set results are ignored.
     */
    private boolean powerUp() {
        boolean ret = false;
        nativeSetPinState(AP_1D_FLASH, IO_STATE_HIGH);
        nativeSetPinState(AP_1D_TRIG, IO_STATE_HIGH);
        nativeSetPinState(AP_1D_AIM, IO_STATE_HIGH);
        nativeSetPinState(AP_SW_RTS, IO_STATE_HIGH);
        ret = nativeDeviceEnable();
        OdmUtil.delayms(HW_INIT_MILLIS); // init and power up
        nativeSetPinState(AP_1D_PD_EN, IO_STATE_HIGH);
        OdmUtil.delayms(powerup_tehpm);
        return ret;
    }

    /**
     * Disables power first and then drives every output low, the reverse of powerUp.
     */
    private boolean powerDown() {
        boolean ret = false;
        ret = nativeDeviceDisable();
        nativeSetPinState(AP_1D_PD_EN, IO_STATE_LOW);
        nativeSetPinState(AP_SW_RTS, IO_STATE_LOW);
        nativeSetPinState(AP_1D_FLASH, IO_STATE_LOW);
        nativeSetPinState(AP_1D_TRIG, IO_STATE_LOW);
        nativeSetPinState(AP_1D_AIM, IO_STATE_LOW);
        return ret;
    }

    /**
     * Pulses the trigger low for trigger_tglwl between two high states, taking at least 1 + 10 +
     * 30 = 41 in all.
     */
    public void doHwTrigger() {
        nativeSetPinState(AP_1D_TRIG, IO_STATE_HIGH); // default high
        OdmUtil.delayms(time_tdbt); // wait >= time_tdbt
        nativeSetPinState(AP_1D_TRIG, IO_STATE_LOW);
        OdmUtil.delayms(trigger_tglwl);  // wait >= trigger_tglwl
        nativeSetPinState(AP_1D_TRIG, IO_STATE_HIGH); // return to normal
        OdmUtil.delayms(trigger_tghtw); // wait >= trigger_tghtw if trig again
    }

    /**
     * Pulses AIM low for wakeup_taldl while TRIG is held high, then drives TRIG low and leaves it
     * there on return.
     */
    public void wakeUp() {
        nativeSetPinState(AP_1D_AIM, IO_STATE_HIGH);
        nativeSetPinState(AP_1D_TRIG, IO_STATE_HIGH);

        OdmUtil.delayms(time_tdbt); // wait >= time_tdbt
        nativeSetPinState(AP_1D_AIM, IO_STATE_LOW);
        OdmUtil.delayms(wakeup_taldl); // wait >= wakeup_taldl
        nativeSetPinState(AP_1D_AIM, IO_STATE_HIGH);
        OdmUtil.delayms(wakeup_tdlgl); // wait >= wakeup_tdlgl
        nativeSetPinState(AP_1D_TRIG, IO_STATE_LOW);
    }

    // assert RTS (low active) and wait before sending
    private void setRts() {
        nativeSetPinState(AP_SW_RTS, IO_STATE_LOW);
        OdmUtil.delayms(serial_io_trlcl);
    }

    // release RTS after sending
    public void clearRts() {
        nativeSetPinState(AP_SW_RTS, IO_STATE_HIGH);
        OdmUtil.delayms(serial_io_trhrh);
    }

    // get cts state, low active
    public boolean isCtsReady() {
        // Any value other than LOW, including a native error code, counts as not ready.
        int ret = nativeGetPinState(AP_SW_CTS);
        return (IO_STATE_LOW == ret);
    }

    // get beeper state, low active
    public boolean isBeeperRequest() {
        int ret = nativeGetPinState(AP_1D_BEEPER);
        return (IO_STATE_LOW == ret);
    }

    // get power mode
    public boolean isLowPwrMode() {
        // Each call sends a parameter request over the serial link, so it needs an open port.
        return getPowerMode() == UE966Util.PowerMode_Low;
    }

    // read buff and drop it
    public void cleanReadCache() {
        // Reads and discards until a read returns zero or less, so stale bytes such as unsolicited
        // decode data are not taken as the next reply.
        int readRet = 0;
        byte[] readBuf = new byte[UE966Util.READ_BUF_LENGTH];

        do {
            readRet = deviceRead(readBuf);
            if (readRet > 0) {
                Log.w(TAG, "read cache clean data length: " + readRet);
            }
        } while (readRet > 0);
    }

    /*
     * Basic Send Command Function
     *  @para: cmd is request OpCode
     *         status is request Status
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        // Clears stale input, writes the packet, waits a fixed time and reads once. A reply that
        // arrives after the wait or is longer than the buffer is not fully captured, the write
        // result is ignored, and null is returned when the read gives zero or an error.
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();
        cmdPacket = UE966Util.getCmdPacket(cmd, UE966Util.TYPE_HOST, status, data);
        if (DEBUG) Log.d(TAG, "send cmd " + UE966Util.getOpcodeString(cmd));

        deviceWrite(cmdPacket);
        OdmUtil.delayms(ackWaitMillis);

        readBuf = new byte[UE966Util.READ_BUF_LENGTH];
        readRet = deviceRead(readBuf);
        if (readRet > 0) {
            // Trimmed copy, so the caller's array length equals the number of bytes read.
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }
        return dataBuf;
    }

    /*
     * Basic Send Command Function for cmd need CMD_ACK
     */
    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis) {
        int readRet = 0;
        cleanReadCache();

        byte[] cmdPacket = UE966Util.getCmdPacket(cmd, UE966Util.TYPE_HOST, status, data);
        if (DEBUG) Log.d(TAG, "send cmd " + UE966Util.getOpcodeString(cmd));

        deviceWrite(cmdPacket);
        OdmUtil.delayms(ackWaitMillis);

        // Sized for an ACK only; any longer reply is partly left in the input for the next
        // cleanReadCache.
        byte[] cmdAck = new byte[UE966Util.CMD_ACK_LENGTH];
        readRet = deviceRead(cmdAck);
        // Success needs at least one byte read and CMD_ACK, the same opcode sendACK sends. A
        // reply of any other type counts as failure, and the write result is not checked.
        if (readRet > 0 && UE966Util.getPacketOpcode(cmdAck) == UE966Util.CMD_ACK) {
            return 0;
        }
        return -1;
    }

    /**
     * Every getParam overload sends PARAM_REQUEST with status 0 and returns the raw reply from
     * sendRequestCmd.
     */
    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        return sendRequestCmd(UE966Util.PARAM_REQUEST, 0x00, paramNumData, ackWaitMillis);
    }

    public byte[] getParam(byte[] paramNumData) {
        return getParam(paramNumData, UE966Util.GET_PARAM_ACK_WAIT);
    }

    // NOTE: the paramNum is byte type, e.g. 0xa0 is signed type
    public byte[] getParam(int paramNum, int ackWaitMillis) {
        // The cast keeps the low 8 bits, so 0xa0 is stored as -96 but sent as the same byte.
        return getParam(new byte[]{(byte)paramNum}, ackWaitMillis);
    }

    public byte[] getParam(int paramNum) {
        return getParam(paramNum, UE966Util.GET_PARAM_ACK_WAIT);
    }

    // get single param; the reply data holds the param number followed by its value
    public int getSingleParam(int paramNum) {
        // The reply must pass isValidPacket, carry PARAM_SEND and echo the number at index 5; the
        // value at index 6 is masked to 0..255. For 0xa0, index 5 is compared with (byte)0xa0,
        // which is -96, and a value byte 0xC8 yields 200 rather than -56.
        int value = -1;
        byte[] paramData = null;
        paramData = getParam(paramNum, UE966Util.GET_PARAM_ACK_WAIT);
        if (paramData != null && UE966Util.isValidPacket(paramData)
                && UE966Util.getPacketOpcode(paramData) == UE966Util.PARAM_SEND
                && paramData[5] == (byte)paramNum) {
            // Any failed or mismatched reply gives -1.
            value = paramData[6] & 0xFF;
        }
        return value;
    }

    // get single param with a two byte param number
    public int getSingleParam(byte[] paramNumData) {
        // paramNumData must hold at least two bytes; both are matched against the echo at indexes
        // 5 and 6, and the value is read from index 7.
        int value = -1;
        byte[] paramData = null;
        paramData = getParam(paramNumData, UE966Util.GET_PARAM_ACK_WAIT);
        if (paramData != null && UE966Util.isValidPacket(paramData)
                && UE966Util.getPacketOpcode(paramData) == UE966Util.PARAM_SEND
                && paramData[5]== paramNumData[0]
                && paramData[6] == paramNumData[1]) {
            value = paramData[7] & 0xFF;
        }
        return value;
    }

    // set Single Param with length 1
    public int setSingleParam(int paramNum, int value) {
        // The payload is NO_BEEP_REQUIRED, the param number, then the value. Both are narrowed to
        // a byte, so 300 is sent as 44.
        return sendNeedAckCmd(UE966Util.PARAM_SEND, UE966Util.STATUS_PERMANENT,
                new byte[] {(byte)UE966Util.NO_BEEP_REQUIRED, (byte)paramNum, (byte)value},
                UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int setSingleParam(byte[] paramNumData, int value) {
        // Layout is NO_BEEP_REQUIRED (0xFF), every param number byte, then the value. An empty
        // paramNumData gives the two bytes {0xFF, value}.
        int len = 2 + paramNumData.length;
        byte[] data = new byte[len];
        data[0] = (byte)UE966Util.NO_BEEP_REQUIRED;
        if (paramNumData.length > 0) {
            System.arraycopy(paramNumData, 0, data, 1, paramNumData.length);
        }
        data[len - 1] = (byte)value;

        // Returns 0 when the engine answers with CMD_ACK and -1 otherwise, as every sendNeedAckCmd
        // caller does.
        return sendNeedAckCmd(UE966Util.PARAM_SEND, UE966Util.STATUS_PERMANENT, data,
                UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    // get all param
    public byte[] getAllParam() {
        if (DEBUG) Log.d(TAG, "getAllParam");
        // The whole reply is returned unparsed and is capped at 258 bytes.
        return getParam(UE966Util.PARAM_NUM_ALL, UE966Util.GET_ALL_PARAM_ACK_WAIT);
    }

    /*** Extended API with logic ***/
    public int setBeepCode(int beepCode) {
        // The code is narrowed to one byte and sent with the BEEP opcode and status 0.
        if (DEBUG) Log.d(TAG, "setBeepCode to: " + beepCode);
        byte[] beepData = {(byte)beepCode};
        return sendNeedAckCmd(UE966Util.BEEP, 0x00, beepData, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int disableBeep() {
        if (DEBUG) Log.d(TAG, "disableBeep");
        // parameter 0x38, beep after a good decode, set to 0
        return sendNeedAckCmd(UE966Util.PARAM_SEND, UE966Util.STATUS_PERMANENT,
                new byte[]{(byte)UE966Util.NO_BEEP_REQUIRED, 0x38, 0x00},
                UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int getPowerMode() {
        int powerMode = getSingleParam(UE966Util.ParamNumPowerMode);
        if (DEBUG) Log.d(TAG, "getPowerMode ret: " + powerMode);
        return powerMode;
    }

    public int setPowerMode(int powerMode) {
        if (DEBUG) Log.d(TAG, "setPowerMode to: " + powerMode);

        // Only the two listed modes are sent; anything else returns -1 with no serial traffic.
        if (powerMode != UE966Util.PowerMode_Continuous
                && powerMode != UE966Util.PowerMode_Low) {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
            return -1;
        }

        return setSingleParam(UE966Util.ParamNumPowerMode, powerMode);
    }

    public int getTriggerMode() {
        int triggerMode = getSingleParam(UE966Util.ParamNumTiggerMode);
        if (DEBUG) Log.d(TAG, "getTriggerMode ret: " + triggerMode);
        return triggerMode;
    }

    public int setTriggerMode(int triggerMode) {
        if (DEBUG) Log.d(TAG, "setTriggerMode to: " + triggerMode);

        // Only the five listed trigger modes are sent; anything else returns -1 with no serial
        // traffic.
        if (triggerMode != UE966Util.TiggerMode_Level
                && triggerMode != UE966Util.TiggerMode_Pulse
                && triggerMode != UE966Util.TiggerMode_Continuous
                && triggerMode != UE966Util.TiggerMode_Blinking
                && triggerMode != UE966Util.TiggerMode_Host) {
            Log.e(TAG, "Invalid triggerMode : " + triggerMode);
            return -1;
        }

        return setSingleParam(UE966Util.ParamNumTiggerMode, triggerMode);
    }

    public int getBaudRate() {
        int rate = getSingleParam(UE966Util.ParamNumBaudRate);
        if (DEBUG) Log.d(TAG, "getBaudRate rate: " + rate);
        return rate;
    }

    public int setBaudRate(int baudRate) {
        if (DEBUG) Log.d(TAG, "setBaudRate to: " + baudRate);

        // Checks the engine rate code, not bits per second. Only the engine parameter is written;
        // the host port stays at its current speed until setSerialRate is called.
        if (baudRate < UE966Util.BaudRate_300 || baudRate > UE966Util.BaudRate_38400) {
            Log.e(TAG, "Invalid baudRate : " + baudRate);
            return -1;
        }

        return setSingleParam(UE966Util.ParamNumBaudRate, baudRate);
    }

    public int getLaserOnTime() {
        int onTimeMillis = -1;
        onTimeMillis = getSingleParam(UE966Util.ParamNumLaserOnTime);
        // Stored in units of 100 ms, so a raw 5 becomes 500; 0 and the -1 failure value pass
        // through unscaled.
        if (onTimeMillis > 0) onTimeMillis *= 100;
        if (DEBUG) Log.d(TAG, "getLaserOnTime ret: " + onTimeMillis);
        return onTimeMillis;
    }

    public int setLaserOnTime(int onTimeMillis) {
        if (DEBUG) Log.d(TAG, "setLaserOnTime to: " + onTimeMillis + " ms");

        // Accepts multiples of 100 from 500 to 25500: 2500 is sent as 25, 2550 is rejected for its
        // remainder, and 25500 becomes 255, which still fits the one value byte.
        if (onTimeMillis < 500 || onTimeMillis > 25500 || onTimeMillis % 100 != 0) {
            Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
            return -1;
        }

        return setSingleParam(UE966Util.ParamNumLaserOnTime, onTimeMillis/100);
    }

    public int getAimDuration() {
        int aimDuration = -1;
        aimDuration = getSingleParam(UE966Util.ParamNumAimDuration);
        // Same 100 ms scaling as getLaserOnTime; a raw 3 gives 300.
        if (aimDuration > 0) aimDuration *= 100;
        if (DEBUG) Log.d(TAG, "getAimDuration ret: " + aimDuration);
        return aimDuration;
    }

    public int setAimDuration(int aimDuraMillis) {
        if (DEBUG) Log.d(TAG, "setAimDuration to: " + aimDuraMillis + " ms");

        // Accepts multiples of 100 from 100 to 9900, sent as 1 to 99.
        if (aimDuraMillis < 100 || aimDuraMillis > 9900 || aimDuraMillis % 100 != 0) {
            Log.e(TAG, "Invalid aimDuraMillis : " + aimDuraMillis);
            return -1;
        }

        return setSingleParam(UE966Util.ParamNumAimDuration, aimDuraMillis/100);
    }

    // same symbol timeout in ms: 0 disables, otherwise 100~9900 in steps of 100
    public int getSameSymbolTimeOut() {
        int timeOutMills = -1;
        timeOutMills = getSingleParam(UE966Util.ParamNumSameSymbolTimeOut);
        if (timeOutMills > 0) timeOutMills *= 100;
        if (DEBUG) Log.d(TAG, "getSameSymbolTimeOut ret: " + timeOutMills);
        return timeOutMills;
    }

    public int setSameSymbolTimeOut(int timeOutMillis) {
        if (DEBUG) Log.d(TAG, "setSameSymbolTimeOut to: " + timeOutMillis + " ms");

        // Unlike the other timing setters, 0 passes the check and is sent as 0.
        if (timeOutMillis < 0 || timeOutMillis > 9900 || timeOutMillis % 100 != 0) {
            Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            return -1;
        }

        return setSingleParam(UE966Util.ParamNumSameSymbolTimeOut, timeOutMillis/100);
    }

    public int getDecodeFormat() {
        int decodeFormat = getSingleParam(UE966Util.ParamNumDecodeDataPacketFormat);
        if (DEBUG) Log.d(TAG, "getDecodeFormat ret: " + decodeFormat);
        return decodeFormat;
    }

    public int setDecodeFormat(int decodeFormat) {
        if (DEBUG) Log.d(TAG, "setDecodeFormat to: " + decodeFormat);

        // Only the raw and packeted formats are sent; anything else returns -1 with no serial
        // traffic.
        if (decodeFormat != UE966Util.PacketFormat_RawDecodeData
                && decodeFormat != UE966Util.PacketFormat_PacketedDecodeData) {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
            return -1;
        }

        return setSingleParam(UE966Util.ParamNumDecodeDataPacketFormat, decodeFormat);
    }

    /**
     * AIM_ON, AIM_OFF, SCAN_ENABLE, SCAN_DISABLE, START_DECODE and STOP_DECODE all carry no data
     * and return 0 only on CMD_ACK.
     */
    public int aimOn() {
        if (DEBUG) Log.d(TAG, "AimOn");
        return sendNeedAckCmd(UE966Util.AIM_ON, 0x00, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int aimOff() {
        if (DEBUG) Log.d(TAG, "AimOff");
        return sendNeedAckCmd(UE966Util.AIM_OFF, 0x00, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int scanEnable() {
        if (DEBUG) Log.d(TAG, "scanEnable");
        return sendNeedAckCmd(UE966Util.SCAN_ENABLE, 0x00, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int scanDisable() {
        if (DEBUG) Log.d(TAG, "scanDisable");
        return sendNeedAckCmd(UE966Util.SCAN_DISABLE, 0x00, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int startDecode() {
        if (DEBUG) Log.d(TAG, "startDecode");
        return sendNeedAckCmd(UE966Util.START_DECODE, 0x00, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int stopDecode() {
        if (DEBUG) Log.d(TAG, "stopDecode");
        return sendNeedAckCmd(UE966Util.STOP_DECODE, 0x00, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Writes CMD_ACK with no wait and no read; success means the native write returned the full
     * packet length, so a CTS timeout, which makes deviceWrite return -1, also gives -1.
     */
    public int sendACK() {
        int ret = 0;
        if (DEBUG) Log.d(TAG, "sendACK");
        byte[] cmdAck = UE966Util.getCmdPacket(UE966Util.CMD_ACK, UE966Util.TYPE_HOST, 0, null);
        ret = deviceWrite(cmdAck);
        if (ret == cmdAck.length) return 0;
        else return -1;
    }

    /**
     * Sends the whole INIT_PARAMS array as one permanent PARAM_SEND, so every parameter in it is
     * acknowledged or rejected together.
     */
    public int deviceInit() {
        if (DEBUG) Log.d(TAG, "deviceInit");
        return sendNeedAckCmd(UE966Util.PARAM_SEND, UE966Util.STATUS_PERMANENT,
                UE966Util.INIT_PARAMS, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Returns the raw revision reply, or null when the read produced nothing.
     */
    public byte[] getRevision() {
        if (DEBUG) Log.d(TAG, "getRevision");
        return sendRequestCmd(UE966Util.REQUEST_REVISION, 0, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Each of the four revision getters calls getRevision itself, so each does its own round trip.
     * A field is taken only when the parsed reply has exactly ReplyRevisionCount entries;
     * otherwise null is returned. This one takes entry 0.
     */
    public String getSwRevision() {
        String swRevision = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        if (replyRevision != null && UE966Util.ReplyRevisionCount == replyRevision.length) {
            swRevision = replyRevision[0];
        }

        if (DEBUG) Log.d(TAG, "getSwRevision: " + swRevision);
        return swRevision;
    }

    /**
     * Same path as getSwRevision, taking entry 1 of the parsed reply.
     */
    public String getBoardType() {
        String boardType = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        if (replyRevision != null && UE966Util.ReplyRevisionCount == replyRevision.length) {
            boardType = replyRevision[1];
        }

        if (DEBUG) Log.d(TAG, "getBoardType: " + boardType);
        return boardType;
    }

    /**
     * Same path as getSwRevision, taking entry 2 of the parsed reply.
     */
    public String getScannerId() {
        String scannerId = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        if (replyRevision != null && UE966Util.ReplyRevisionCount == replyRevision.length) {
            scannerId = replyRevision[2];
        }

        if (DEBUG) Log.d(TAG, "getScannerId: " + scannerId);
        return scannerId;
    }

    /**
     * Same path as getSwRevision, taking entry 3 of the parsed reply.
     */
    public String getPgmChksum() {
        String pgmChksum = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if (replyRvsnData != null) replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        if (replyRevision != null && UE966Util.ReplyRevisionCount == replyRevision.length) {
            pgmChksum = replyRevision[3];
        }

        if (DEBUG) Log.d(TAG, "getPgmChksum: " + pgmChksum);
        return pgmChksum;
    }

    /******************** End Standard Section ********************/
}
