/*
 * Drives a serial scan module through two channels: a misc device that sets power, trigger, wake
 * and RTS pins, and a tty that carries command packets built by UE966Util. Each command clears
 * stale input, writes one packet, sleeps a fixed wait and makes a single read, so every call
 * blocks for at least that wait. Parameter getters and setters sit on two helpers: a request
 * helper that returns the raw reply, and an ack helper that returns 0 or -1. The class tracks
 * whether the module is powered, whether the port is open, and the rate and blocking mode last
 * given to the port. deviceEnable powers the module and then probes its rate, which leaves the
 * port open at the matching rate.
 */
package com.cydaza.ue966;

import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

public class UE966Device {

	private static final String TAG = "UE966Device";
    private static final boolean DEBUG = true;

    /**
     * Open state and serial settings shared by every method. The rate field holds a host-side rate
     * constant (the value passed to ttyInit), not the module's own baud code. It stays -1 until
     * deviceOpen or checkBaudRate sets it.
     */
    private int mFd = -1;

    private boolean mEnabled = false;
    private boolean mOpened = false;
    private boolean mReadBlock = false;
    private int mBaudRate = -1;

    /**
     * Pins 0, 1, 2, 4, 5 and 6 are driven here: all six by power on and off, pin 4 by the trigger
     * pulse, pins 4 and 5 by wake-up, and pin 6 by the RTS helpers.
     */
    private MiscDevice mMiscDevice = new MiscDevice("/dev/SE955_MISC", 0xA3);
    /**
     * Assigned once in the constructor, and every read, write, open and close goes through it.
     */
    private TtyDevice mTtyDev;
    
    /**
     * hw init delay of UE966 after setting PD pin to high.
     */
    private static final int HW_INIT_MILLIS = 100;
    /* RS232_PD: min time 10 ms */
    private static final int RS232_PD_INIT_MILLIS = 10;

    /* RS232_TDBT: min time 1 ms */
    private static final int time_tdbt = 1;

    /* RS232_TF: max time 1 ms */
    /* RS232_Tvlvl: max time 120 ms */
    /* RS232_TrHrH: max time 1 ms */
    private static final int general_tf = 1;
    private static final int general_tr = 1;
    /**
     * Used by setRts, which waits 25 ms after pin 6 goes low, and by clearRts, which waits 1 ms
     * after pin 6 goes high.
     */
    private static final int serial_io_trlcl = 25;
    private static final int serial_io_trhrh = 1;
    private static final int io_tvlvl = 120;

    /* Trigger signal timings */
    /* Trigger_TglwL: min time 10 ms */
    /* Trigger_TghtW: min time 30 ms */
    /* Trigger_TdBT: min time 1 ms */
    private static final int trigger_tglwl = 10;
    /**
     * doHwTrigger holds pin 4 high this long at its end, so a back-to-back call cannot start its
     * next low pulse sooner.
     */
    private static final int trigger_tghtw = 30;
    private static final int trigger_tdbt = 1;

    /* RS232 Power up timings */
    /* RS232_tEHPM: max time 10 ms */
    private static final int powerup_tehpm = 10;

    /* Beeper timings */
    /* RS232_tBTW: max time 120 ms */
    private static final int beeper_fblht = 1220;
    private static final int beeper_tbtw = 120;

    /* Wake-Up timings */
    /* RS232 Wake-Up_tAlDL: min time 8 ms */
    /* RS232 Wake-Up_tDlgL: min time 10 ms */
    private static final int wakeup_taldl = 8;
    /**
     * wakeUp waits this long after pin 5 returns high, before it releases pin 4.
     */
    private static final int wakeup_tdlgl = 10;

    /**
     * Only stores the tty wrapper, with no I/O. The module stays unpowered and the port closed
     * until deviceEnable or deviceOpen is called.
     */
    public UE966Device(String ttyDev) {
    	mTtyDev = new TtyDevice(ttyDev);
    }

    public boolean isEnabled() {
    	return mEnabled;
    }

    public boolean isOpened() {
    	return mOpened;
    }

    public boolean isReadBlock() {
    	return mReadBlock;
    }

    /**
     * Acts only when the module is not yet enabled, so a second call returns false because ret
     * stays -1. The power-on ack wait runs even when powering fails. On success the rate probe
     * runs, and enable still reports true when the probe finds no rate and stores -1.
     */
    public boolean deviceEnable() {
    	int ret = -1;
    	if (!mEnabled) {
    		ret = powerOn();
    		OdmUtil.delayms(UE966Util.POWER_ON_ACK_WAIT);
    		
    		if (ret == 0) {
    			mEnabled = true;
    			mBaudRate = checkBaudRate();
    		}
    	}
        return (ret == 0);
    }

    /**
     * Only drops the power pins. The open flag and the tty are left as they were, so callers close
     * the port themselves.
     */
    public boolean deviceDisable() {
    	int ret = -1;
    	if (mEnabled) {
    		ret = powerOff();
    		if(ret == 0){
    			mEnabled = false;
    		}
    	}
        return (ret == 0);
    }

    /**
     * Reopens whenever the requested rate or blocking mode differs from the stored one. Example:
     * open at B9600 blocking, then a call with B9600 non-blocking closes the port and opens it
     * again.
     */
    public int deviceOpen(int rate, boolean readblock) {
        int fd = -1;

        /* if we already had enabled device, and opened it, just return the fd.
         * else to opene the device again.
         */
        if (mBaudRate == rate
                && mReadBlock == readblock
                && isOpened()) {
        	return mTtyDev.getFd();
        }

        if (isOpened()) {
            closeIfOpen();
        }

        // The new settings are stored before the open, so a failed open still changes what
        // getCurrentBaudRate and the no-argument overloads use.
        if (mBaudRate != rate) {
            mBaudRate = rate;
        }

        if (mReadBlock != readblock) {
            mReadBlock = readblock;
        }

        fd = mTtyDev.ttyOpen();

        // Only a positive fd marks the port open and applies the settings, with the fixed framing
        // arguments 8, 2 and 0. On failure the caller gets the raw fd and the open flag stays
        // false.
        if (fd > 0) {
        	mTtyDev.ttyInit(rate, 8, 2, 0, readblock);
            mOpened = true;
        }        

        return fd;
    }

    /**
     * The shorter overloads fill the missing setting from the stored value, so deviceOpen()
     * repeats the last rate and mode.
     */
    public int deviceOpen(boolean readblock) {
    	return deviceOpen(mBaudRate, readblock);
    }

    public int deviceOpen(int rate) {
    	return deviceOpen(rate, mReadBlock);
    }

    public int deviceOpen() {
    	return deviceOpen(mBaudRate, mReadBlock);
    }

    private void closeIfOpen() {
        if (isOpened()) {
            deviceClose();
        }
    }

    /**
     * Returns -1 when nothing is open, otherwise the ttyClose result. The open flag is cleared
     * even if the close reports an error.
     */
    public int deviceClose() {
        int ret = -1;

        if (mOpened) {
        	ret = mTtyDev.ttyClose();
        	mOpened = false;
        }

        return ret;
    }

    /**
     * The read and write wrappers pass straight to the tty without checking the open flag.
     */
    public int deviceRead(byte[] readBuf) {
    	return mTtyDev.ttyRead(readBuf);
    }

    public int deviceRead(byte[] readBuf, int bufLen) {
    	return mTtyDev.ttyRead(readBuf, bufLen);
    }

    public int deviceRead(byte[] readBuf, int offset, int bufLen) {
    	return mTtyDev.ttyRead(readBuf, offset, bufLen);
    }

    /**
     * Writes the whole array, and the length is taken from data itself.
     */
    public int deviceWrite(byte[] data) {
        return deviceWrite(data, 0, data.length);
    }

    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data, 0, dataLen);
    }

    /**
     * Returns the tty's count or error unchanged. sendACK compares it with the packet length.
     */
    public int deviceWrite(byte[] data, int offset, int dataLen) {
    	int ret = -1;
        ret = mTtyDev.ttyWrite(data, offset, dataLen);
        return ret;
    }

    /**
     * Host-side value: the last rate given to deviceOpen, or the result of the probe. getBaudRate
     * is the call that asks the module.
     */
    public int getCurrentBaudRate() {
    	return mBaudRate;
    }

    /**
     * Because the port is closed first, deviceOpen never takes its reuse path here and always
     * reopens. Only the host rate changes; the module is not told.
     */
    public boolean setSerialRate(int rate) {
    	closeIfOpen();

        int fd = deviceOpen(rate);

        if (fd > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the module's baud parameter code to the host rate constant. Only these six codes map;
     * any other code, including -1 from a failed read, gives -1.
     */
    public int convertRate(int ue966BaudRate) {
        switch (ue966BaudRate) {
        case UE966Util.BaudRate_1200:
        	return UE966Util.B1200;
        case UE966Util.BaudRate_2400:
        	return UE966Util.B2400;
        case UE966Util.BaudRate_4800:
        	return UE966Util.B4800;
        case UE966Util.BaudRate_9600:
        	return UE966Util.B9600;
        case UE966Util.BaudRate_19200:
        	return UE966Util.B19200;
        case UE966Util.BaudRate_38400:
        	return UE966Util.B38400;

        default:
        	return -1;
        }
    }

    /**
     * Tries host rates in the order B38400, B9600, B19200. At each rate it asks the module for its
     * baud code up to three times, 100 ms apart, and a match means the converted code equals the
     * rate tried. Example: a module at 9600 gives no matching reply at B38400, so three reads
     * fail. At B9600 the first read returns BaudRate_9600, which converts to B9600, so the probe
     * stops and returns B9600. With no match the result is -1 and the port is left closed.
     */
    public int checkBaudRate() {
    	int[] baudRate = {UE966Util.B38400, UE966Util.B9600, UE966Util.B19200};
    	int deviceBaudRate = -1;

    	final int delayBetweenReadMsec = 100;
        final int checkBaudRateRetry = 3;

    	for (int i = 0; i < baudRate.length; i++) {
    		if (deviceOpen(baudRate[i]) > 0){
    			for(int j = 0; j < checkBaudRateRetry; j++){
    				// A failed read returns -1, which converts to -1 and never equals a real rate.
    				int rate = getBaudRate();
    				if ( (baudRate[i]) == convertRate(rate)){
                        deviceBaudRate = baudRate[i];
                        break;
                    }

                    // Reached only after a mismatch, because the break skips it.
                    OdmUtil.delayms(delayBetweenReadMsec);
    			}
                // Closed after every rate tried, including the matching one, which is reopened
                // just below.
                deviceClose();
            }

            // Checked after each rate so the search stops at the first match. A rate whose open
            // fails is passed over without any read.
            if (deviceBaudRate > 0) {
            	deviceOpen(deviceBaudRate);
            	break;
            }
    	}

        Log.d(TAG, "checkBaudRate, get rate: " + deviceBaudRate);

    	return deviceBaudRate;
    }

    /**
     * Raises the pins in the order 0, 1, 2, 4, 5, 6 and returns only pin 1's result, so that pin
     * alone decides whether deviceEnable succeeds. Pin 3 is never touched.
     */
    private int powerOn() {
    	int ret = -1;
        mMiscDevice.setPinHigh(0);
        ret = mMiscDevice.setPinHigh(1);

        mMiscDevice.setPinHigh(2);

        mMiscDevice.setPinHigh(4);
        mMiscDevice.setPinHigh(5);
        mMiscDevice.setPinHigh(6);

        return ret;
    }

    /**
     * Lowers the same pins in the same order as powerOn, and again only pin 1's result is
     * returned.
     */
    private int powerOff() {
        int ret = -1;
        mMiscDevice.setPinLow(0);
        ret = mMiscDevice.setPinLow(1);

        mMiscDevice.setPinLow(2);

        mMiscDevice.setPinLow(4);
        mMiscDevice.setPinLow(5);
        mMiscDevice.setPinLow(6);

        return ret;
    }

    /**
     * Makes one 10 ms low pulse on pin 4, framed by 1 ms high before it and 30 ms high after. The
     * call blocks about 41 ms and leaves pin 4 high.
     */
    public void doHwTrigger(){
        mMiscDevice.setPinHigh(4);
        OdmUtil.delayms(time_tdbt);

        mMiscDevice.setPinLow(4);
        OdmUtil.delayms(trigger_tglwl);

        mMiscDevice.setPinHigh(4);
        OdmUtil.delayms(trigger_tghtw);
    }

    /**
     * Holds pin 4 high while pin 5 drops low for 8 ms and then returns high. After a further 10 ms
     * pin 4 is released low. The call blocks about 19 ms and, unlike the trigger, ends with pin 4
     * low.
     */
    public void wakeUp(){
        mMiscDevice.setPinHigh(5);
        mMiscDevice.setPinHigh(4);
        OdmUtil.delayms(time_tdbt);

        mMiscDevice.setPinLow(5);
        OdmUtil.delayms(wakeup_taldl);

        mMiscDevice.setPinHigh(5);
        OdmUtil.delayms(wakeup_tdlgl);

        mMiscDevice.setPinLow(4);
    }

    /**
     * Asserting is done by driving pin 6 low, and clearRts drives it high, the level powerOn
     * leaves it at.
     */
    private void setRts(){
        mMiscDevice.setPinLow(6);
        OdmUtil.delayms(serial_io_trlcl);

    }

    public void clearRts(){
        mMiscDevice.setPinHigh(6);
        OdmUtil.delayms(serial_io_trhrh);

    }

    /**
     * Keeps reading only while a read fills the whole buffer, so it stops at the first short,
     * empty or negative read. Example: with buffer size N, reads of N, N and 5 bytes stop after
     * the third read.
     */
    public void cleanReadCache(){
        int readRet = 0;
        byte[] readBuf = new byte[UE966Util.READ_BUF_LENGTH];

        // clean read cache
        do{
            readRet = deviceRead( readBuf );
            if( readRet > 0 ){
                Log.w( TAG, "skip read cache data, length: " + readRet );
            }
        } while (readRet == readBuf.length);
    }

    /**
     * Makes one read after the wait, so reply bytes that arrive later stay queued for the next
     * clean. The write result is not checked. Returns null when the read gives 0 or less.
     */
    public byte[] sendRequestCmd(int cmd, int status, byte[] data, int ackWaitMillis){
        int readRet = 0;
        byte[] cmdPacket = null;
        byte[] readBuf = null;
        byte[] dataBuf = null;

        cleanReadCache();

        // Commands with no payload pass null data straight into the packet builder.
        cmdPacket = UE966Util.getCmdPacket( cmd, UE966Util.TYPE_HOST, status, data);
        Log.d(TAG, "send cmd " + UE966Util.getOpcodeString(cmd));

        deviceWrite(cmdPacket);

        OdmUtil.delayms(ackWaitMillis);

        readBuf = new byte[UE966Util.READ_BUF_LENGTH];
        readRet = deviceRead(readBuf);
        if (readRet > 0) {
            // The copy is trimmed to the bytes actually read, so the reply length equals the
            // received length.
            dataBuf = new byte[readRet];
            System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
        }

        return dataBuf;
    }

    /**
     * Reads at most CMD_ACK_LENGTH bytes after the fixed wait. Returns 0 only when the packet
     * carries CMD_ACK. Anything else, including no data, gives -1.
     */
    public int sendNeedAckCmd(int cmd, int status, byte[] data, int ackWaitMillis){
        int readRet = 0;
        byte[] cmdPacket = null;

        cleanReadCache();

        cmdPacket = UE966Util.getCmdPacket(cmd, UE966Util.TYPE_HOST, status, data);
        Log.d(TAG, "send cmd " + UE966Util.getOpcodeString(cmd));

        deviceWrite(cmdPacket);

        OdmUtil.delayms(ackWaitMillis);

        // The buffer holds exactly one ack's length, so any longer reply leaves its tail in the
        // driver until the next clean.
        byte[] cmdAck = new byte[UE966Util.CMD_ACK_LENGTH];
        readRet = deviceRead(cmdAck);
        if (readRet > 0) {
            // Only the opcode is tested here, with no call to isValidPacket.
            if (UE966Util.getPacketOpcode(cmdAck) == UE966Util.CMD_ACK)
                return 0;
            else
                return -1;
        } else {
            return -1;
        }
    }

    public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
        return sendRequestCmd(UE966Util.PARAM_REQUEST, 0, paramNumData, ackWaitMillis);
    }

    public byte[] getParam(byte[] paramNumData) {
        return getParam(paramNumData, UE966Util.GET_PARAM_ACK_WAIT);
    }

    /**
     * The cast sends only the low 8 bits of paramNum. Numbers needing two bytes use the byte-array
     * forms.
     */
    public byte[] getParam(int paramNum, int ackWaitMillis) {
        return getParam(new byte[]{(byte)paramNum}, ackWaitMillis);
    }

    public byte[] getParam(int paramNum) {
        return getParam(paramNum, UE966Util.GET_PARAM_ACK_WAIT);
    }

    /**
     * Reply layout: byte 5 echoes the parameter number and byte 6 holds the value, read unsigned
     * as 0..255. Returns -1 when there is no reply, the packet is invalid, the opcode is other
     * than PARAM_SEND, or the echo does not match. Because 0 is a real value, callers must test
     * for -1.
     */
    public int getSingleParam(int paramNum) {
        int value = -1;
        byte[] paramData = null;

        //limit to 100 ms for response
        paramData = getParam(paramNum, UE966Util.GET_PARAM_ACK_WAIT);

        if (paramData != null) {
            if (UE966Util.isValidPacket(paramData)) {
                 // The echo is compared as a byte, matching the byte sent. Example: paramNum 0x8A
                 // is sent as (byte)0x8A = -118, and a reply byte of -118 matches.
                 if ((UE966Util.getPacketOpcode(paramData) == UE966Util.PARAM_SEND)
                        && (paramData[5] == (byte)paramNum)) {
                    value = paramData[6] & 0xFF;
                }
            }
        }

        return value;
    }

    /**
     * Two-byte parameter numbers: the reply echoes both bytes at offsets 5 and 6 and carries the
     * value at offset 7. The array must hold at least two bytes; any extra bytes are sent but not
     * checked.
     */
    public int getSingleParam(byte[] paramNumData) {
        int value = -1;
        byte[] paramData = null;

        //limit to 100 ms for response
        paramData = getParam(paramNumData, UE966Util.GET_PARAM_ACK_WAIT);

        if (paramData != null) {
            if (UE966Util.isValidPacket(paramData)) {
                 if ((UE966Util.getPacketOpcode(paramData) == UE966Util.PARAM_SEND)
                        && (paramData[5] == paramNumData[0])
                        && (paramData[6] == paramNumData[1])) {
                    value = paramData[7] & 0xFF;
                }
            }
        }

        return value;
    }

    /**
     * Set a single parameter
     * @param paramNum parameter number
     * @param value new value
     * @return 0 if parameter was set correctly, else < 0 if failed
     */
    public int setSingleParam(int paramNum, int value) {
        // The value is cast to one byte, so only 0..255 survive. Example: the laser setter's
        // largest value, 255, is sent whole. The setting is stored with STATUS_PERMANENT.
        return sendNeedAckCmd(UE966Util.PARAM_SEND, UE966Util.STATUS_PERMANENT,
                new byte[]{(byte)UE966Util.NO_BEEP_REQUIRED, (byte)paramNum, (byte)value},
                UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Packet data is NO_BEEP_REQUIRED (0xFF), then the number bytes, then the value. For example
     * {0xF0, 0x10} with value 3 gives {0xFF, 0xF0, 0x10, 3}, length 4. An empty array gives
     * {0xFF, value}.
     */
    public int setSingleParam(byte[] paramNumData, int value) {
        // Two slots beyond the number bytes: one for the no-beep marker and one for the value.
        int len = 2 + paramNumData.length;
        byte[] data = new byte[len];

        data[0] = (byte)UE966Util.NO_BEEP_REQUIRED;

        if (paramNumData.length > 0) {
            System.arraycopy(paramNumData, 0, data, 1, paramNumData.length);
        }
        data[len - 1] = (byte)value;

        return sendNeedAckCmd(UE966Util.PARAM_SEND, UE966Util.STATUS_PERMANENT, data,
                UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Uses its own ack wait constant but still makes only one read of at most READ_BUF_LENGTH
     * bytes. The raw reply is returned without packet checks.
     */
    public byte[] getAllParam(){
        if (DEBUG) {
            Log.d(TAG, "getAllParam");
        }
        return getParam(UE966Util.PARAM_NUM_ALL, UE966Util.GET_ALL_PARAM_ACK_WAIT);
    }

    /**
     * The beep code is sent as a single byte with status 0, and success means an ACK opcode in the
     * reply.
     */
    public int setBeepCode(int beepCode){
        if (DEBUG) {
            Log.d(TAG, "setBeepCode to: " + beepCode);
        }
        return sendNeedAckCmd(UE966Util.BEEP, 0, new byte[]{(byte)beepCode},
                UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Same packet as setSingleParam(0x38, 0).
     */
    public int disableBeep(){
        if(DEBUG){
            Log.d(TAG, "disableBeep");
        }
        // parameter 0x38, beep after a good decode, set to 0
        return sendNeedAckCmd(UE966Util.PARAM_SEND, UE966Util.STATUS_PERMANENT,
                new byte[]{(byte)UE966Util.NO_BEEP_REQUIRED, 0x38, 0x00},
                UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Returns the raw parameter byte, or -1 when the read or reply check fails.
     */
    public int getPowerMode() {
        int powerMode = getSingleParam(UE966Util.ParamNumPowerMode);
        if (DEBUG) {
            Log.d(TAG, "getPowerMode ret: " + powerMode);
        }
        return powerMode;
    }

    /**
     * Any value other than the two modes sends nothing and returns -1. That is the same result as
     * a missing ack, so callers cannot tell the two apart.
     */
    public int setPowerMode( int powerMode ) {
        int ret = -1;
        if (DEBUG) {
            Log.d(TAG, "setPowerMode to: " + powerMode);
        }
        if( ( UE966Util.PowerMode_Continuous == powerMode )
            || ( UE966Util.PowerMode_Low == powerMode ) ){
            ret = setSingleParam(UE966Util.ParamNumPowerMode, powerMode);
        } else {
            Log.e(TAG, "Invalid powerMode : " + powerMode);
        }
        return ret;
    }

    public int getTriggerMode() {
        int triggerMode = getSingleParam(UE966Util.ParamNumTiggerMode);
        if (DEBUG) {
            Log.d(TAG, "getTriggerMode ret: " + triggerMode);
        }
        return triggerMode;
    }

    /**
     * Accepts the five trigger modes listed, and any other value sends nothing and returns -1.
     */
    public int setTriggerMode( int triggerMode ) {
        int ret = -1;
        if (DEBUG) {
            Log.d(TAG, "setTriggerMode to: " + triggerMode);
        }
        if((UE966Util.TiggerMode_Level == triggerMode )
            || ( UE966Util.TiggerMode_Pulse == triggerMode)
            || ( UE966Util.TiggerMode_Continuous == triggerMode)
            || ( UE966Util.TiggerMode_Blinking == triggerMode)
                || ( UE966Util.TiggerMode_Host == triggerMode)){
                ret = setSingleParam(UE966Util.ParamNumTiggerMode, triggerMode);
        } else {
                Log.e(TAG, "Invalid triggerMode : " + triggerMode);
        }
        return ret;
        }

    /**
     * Returns the module's baud code, not a host rate. convertRate maps the code, and
     * checkBaudRate relies on that.
     */
    public int getBaudRate() {
        int rate = getSingleParam(UE966Util.ParamNumBaudRate);
        if (DEBUG) {
            Log.d(TAG, "getBaudRate rate: " + rate);
        }
        return rate;
    }

    /**
     * Any code from BaudRate_300 to BaudRate_38400 inclusive is sent. The host port keeps its
     * current rate; setSerialRate changes it.
     */
    public int setBaudRate(int baudRate) {
        int ret = -1;
        if (DEBUG) {
            Log.d(TAG, "setBaudRate to: " + baudRate);
        }
        if (baudRate >= UE966Util.BaudRate_300 && baudRate <= UE966Util.BaudRate_38400) {
            ret = setSingleParam(UE966Util.ParamNumBaudRate, baudRate);
        } else{
                Log.e(TAG, "Invalid baudRate : " + baudRate);
        }
        return ret;
    }

    /**
     * The module stores the time in 100 ms units. Example: raw 30 gives 3000 ms. A raw 0 stays 0
     * and -1 is passed through unscaled.
     */
    public int getLaserOnTime() {
        int onTimeMillis = -1;

        onTimeMillis = getSingleParam(UE966Util.ParamNumLaserOnTime);

        if (onTimeMillis > 0) {
            onTimeMillis *= 100;
        }

        if (DEBUG) {
            Log.d(TAG, "getLaserOnTime ret: " + onTimeMillis);
        }

        return onTimeMillis;
    }

    /**
     * The range maps to raw values 5..255, which fits one unsigned byte. Example: 1500 ms is sent
     * as 15, while 1550 ms fails the multiple-of-100 test and sends nothing.
     */
    public int setLaserOnTime(int onTimeMillis) {
        int ret = -1;

        if (DEBUG) {
            Log.d(TAG, "setLaserOnTime to: " + onTimeMillis + " ms");
        }

        if (   onTimeMillis >= 500
            && onTimeMillis <= 25500
            && onTimeMillis % 100 == 0 ){
                ret = setSingleParam(UE966Util.ParamNumLaserOnTime, onTimeMillis / 100);
        } else {
                Log.e(TAG, "Invalid onTimeMillis : " + onTimeMillis);
        }
        return ret;
        }

    /**
     * Same 100 ms scaling as the laser time, and -1 stays -1.
     */
    public int getAimDuration() {
        int aimDuration = -1;

        aimDuration = getSingleParam(UE966Util.ParamNumAimDuration);

        if (aimDuration > 0) {
            aimDuration = aimDuration * 100;
        }

        if (DEBUG) {
            Log.d(TAG, "getAimDuration ret: " + aimDuration);
        }

        return aimDuration;
    }

    /**
     * 100..9900 ms maps to raw values 1..99. Example: 2500 ms is sent as 25.
     */
    public int setAimDuration(int aimDuraMillis) {
        int ret = -1;

        if (DEBUG) {
            Log.d(TAG, "setAimDuration to: " + aimDuraMillis + " ms");
        }

        if (   aimDuraMillis >= 100
            && aimDuraMillis <= 9900
            && aimDuraMillis % 100 == 0) {
                ret = setSingleParam(UE966Util.ParamNumAimDuration, aimDuraMillis / 100);
        } else{
            Log.e(TAG, "Invalid aimDuraMillis : " + aimDuraMillis);
        }
        return ret;
    }

    /**
     * Raw units of 100 ms, scaled like the other timing getters.
     */
    public int getSameSymbolTimeOut() {
        int timeOutMills = -1;

        timeOutMills = getSingleParam(UE966Util.ParamNumSameSymbolTimeOut);

        if (timeOutMills > 0) {
            timeOutMills *= 100;
        }

        if (DEBUG) {
            Log.d(TAG, "getSameSymbolTimeOut ret: " + timeOutMills);
        }

        return timeOutMills;
    }

    /**
     * Unlike the other timing setters, 0 is accepted here, so the raw range is 0..99.
     */
    public int setSameSymbolTimeOut(int timeOutMillis) {
        int ret = -1;

        if (DEBUG) {
            Log.d(TAG, "setSameSymbolTimeOut to: " + timeOutMillis + " ms");
        }
        if (   timeOutMillis >= 0
            && timeOutMillis <= 9900
            && timeOutMillis % 100 == 0 ){
                ret = setSingleParam(UE966Util.ParamNumSameSymbolTimeOut, timeOutMillis / 100);
        } else {
                Log.e(TAG, "Invalid timeOutMillis : " + timeOutMillis);
            }
        return ret;
    }

    public int getDecodeFormat() {
        int decodeFormat = getSingleParam(UE966Util.ParamNumDecodeDataPacketFormat);
        if (DEBUG) {
            Log.d(TAG, "getDecodeFormat ret: " + decodeFormat);
        }
        return decodeFormat;
    }

    /**
     * Only the raw and packeted formats are accepted, and anything else returns -1 with nothing
     * sent.
     */
    public int setDecodeFormat(int decodeFormat) {
        int ret = -1;

        if (DEBUG) {
            Log.d(TAG, "setDecodeFormat to: " + decodeFormat);
        }
        if ((UE966Util.PacketFormat_RawDecodeData == decodeFormat)
                || (UE966Util.PacketFormat_PacketedDecodeData == decodeFormat)) {
            ret = setSingleParam(UE966Util.ParamNumDecodeDataPacketFormat, decodeFormat);
        } else {
            Log.e(TAG, "Invalid decodeFormat : " + decodeFormat);
        }
        return ret;
    }

    /**
     * Like the other payload-free commands below, sends status 0 with null data and returns 0 only
     * when the reply opcode is ACK.
     */
    public int aimOn(){
        if (DEBUG) {
            Log.d(TAG, "AimOn");
        }
        return sendNeedAckCmd(UE966Util.AIM_ON, 0, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int aimOff(){
        if (DEBUG) {
            Log.d(TAG, "AimOff");
        }
        return sendNeedAckCmd(UE966Util.AIM_OFF, 0, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int scanEnable(){
        if (DEBUG) {
            Log.d(TAG, "scanEnable");
        }
        return sendNeedAckCmd(UE966Util.SCAN_ENABLE, 0, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int scanDisable(){
        if (DEBUG) {
            Log.d(TAG, "scanDisable");
        }
        return sendNeedAckCmd(UE966Util.SCAN_DISABLE, 0, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int startDecode(){
        if (DEBUG) {
            Log.d(TAG, "startDecode");
        }
        return sendNeedAckCmd(UE966Util.START_DECODE, 0, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    public int stopDecode(){
        if (DEBUG) {
            Log.d(TAG, "stopDecode");
        }
        return sendNeedAckCmd(UE966Util.STOP_DECODE, 0, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Host-side acknowledgement: no cache clean and no read. The result is 0 only when the full
     * packet length was written, and -1 for a short or negative write.
     */
    public int sendACK(){
        int ret = 0;

        if (DEBUG) {
            Log.d(TAG, "sendACK");
        }

        byte[] cmdAck = UE966Util.getCmdPacket(UE966Util.CMD_ACK, UE966Util.TYPE_HOST, 0, null);
        ret = deviceWrite(cmdAck);

        return (ret == cmdAck.length) ? 0 : -1;
    }

    /**
     * Sends the whole INIT_PARAMS table as the payload of a single permanent PARAM_SEND,
     * acknowledged as one command.
     */
    public int deviceInit() {
    	if (DEBUG) {
    		Log.d(TAG, "deviceInit");
    	}
    	return sendNeedAckCmd(UE966Util.PARAM_SEND, UE966Util.STATUS_PERMANENT,
    			UE966Util.INIT_PARAMS, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Returns the raw revision reply, or null when nothing was read.
     */
    public byte[] getRevision() {
        if (DEBUG) {
        	Log.d(TAG, "getRevision");
        }

        return sendRequestCmd( UE966Util.REQUEST_REVISION, 0, null, UE966Util.NORMAL_CMD_ACK_WAIT);
    }

    /**
     * Each revision getter makes its own request, so calling all four costs four round trips. A
     * field is taken only when the parsed reply has exactly ReplyRevisionCount parts, otherwise
     * the result is null.
     */
    public String getSwRevision() {
        String swRevision = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if(replyRvsnData != null){
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null) {
            if (UE966Util.ReplyRevisionCount == replyRevision.length) {
                swRevision = replyRevision[0];
            }
        }

        if (DEBUG) {
            Log.d(TAG, "getSwRevision: " + swRevision);
        }

        return swRevision;
    }

    /**
     * Second field of the parsed revision reply, with the same null rules.
     */
    public String getBoardType() {
        String boardType = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if(replyRvsnData != null){
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null) {
            if (UE966Util.ReplyRevisionCount == replyRevision.length) {
                boardType = replyRevision[1];
            }
        }

        if (DEBUG) {
            Log.d(TAG, "getBoardType: " + boardType);
        }

        return boardType;
    }

    /**
     * Third field of the parsed revision reply.
     */
    public String getScannerId() {
        String scannerId = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if(replyRvsnData != null){
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null) {
            if (UE966Util.ReplyRevisionCount == replyRevision.length) {
                scannerId = replyRevision[2];
            }
        }

        if (DEBUG) {
            Log.d(TAG, "getScannerId: " + scannerId);
        }

        return scannerId;
    }

    /**
     * Fourth field of the parsed revision reply.
     */
    public String getPgmChksum() {
        String pgmChksum = null;
        String[] replyRevision = null;
        byte[] replyRvsnData = null;

        replyRvsnData = getRevision();
        if(replyRvsnData != null){
            replyRevision = UE966Util.parseReplyRevision(replyRvsnData);
        }

        if (replyRevision != null) {
            if (UE966Util.ReplyRevisionCount == replyRevision.length) {
                pgmChksum = replyRevision[3];
            }
        }

        if (DEBUG) {
            Log.d(TAG, "getPgmChksum: " + pgmChksum);
        }

        return pgmChksum;
    }
}
