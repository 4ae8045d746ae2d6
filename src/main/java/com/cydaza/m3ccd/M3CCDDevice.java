/*
 * Controls a scanner module over two channels: MiscDevice pin calls for power, trigger and RTS
 * plus the CTS and beeper inputs, and a TtyDevice serial port that carries command frames and scan
 * data. deviceEnable and deviceDisable run the power pin sequence and track it in mEnabled, while
 * deviceOpen and deviceClose manage the port and track it in mOpened. Every write goes through
 * deviceWrite, which wraps it in an RTS/CTS handshake. setParam, getParam and the scan-mode
 * helpers build their frames from the M3CCDUtil constants. Most command methods return 0 whatever
 * the write produced, so only deviceWrite and getParam report device results.
 */
package com.cydaza.m3ccd;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

public class M3CCDDevice {
	private static final String TAG = "M3CCDDevice";

	private MiscDevice mM3MiscDev;
	private TtyDevice mM3TtyDev;

	private boolean mEnabled = false;
	private boolean mOpened = false;
	/**
	 * Stored by every deviceOpen call, even one whose open fails, and reused by
	 * deviceOpen(boolean); stays 9600 until a rate is passed in.
	 */
	private int mBaudRate = 9600;
	private boolean mReadBlock = false;

	/**
	 * Delays in milliseconds passed to OdmUtil.delayms: trigger pulse edge, settle after power-on,
	 * RTS settle, CTS poll interval, hardware trigger low time, and wait before reading back the
	 * settings table.
	 */
	private static final int time_tdbt = 1;
	private static final int power_on_tdbt = 100;
	private static final int io_rts_tdbt = 10;
	private static final int io_cts_tdbt = 10;
	private static final int hw_trigger_tdbt = 10;
	private static final int settings_tdbt = 300;

	public M3CCDDevice() {
		mM3MiscDev = new MiscDevice("/dev/SE955_MISC", 163);
		mM3TtyDev = new TtyDevice("/dev/ttyMSM2");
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
	 * Returns true only when this call powered the module; calling it while already enabled skips
	 * powerOn and returns false.
	 */
	public boolean deviceEnable() {
		int ret = -1;
		if (!mEnabled) {
			ret = powerOn();
			mEnabled = (ret == 0);
		}
		return ret == 0;
	}

	/**
	 * On a failed powerOff mEnabled stays true, so a later call tries again; calling while already
	 * disabled returns false.
	 */
	public boolean deviceDisable() {
		int ret = -1;
		if (mEnabled) {
			ret = powerOff();
			mEnabled = (ret != 0);
		}
		return ret == 0;
	}

	/**
	 * Only an fd above 0 counts as success, and only then is the port configured and mOpened set;
	 * the fd is returned either way.
	 */
	public int deviceOpen(int rate, boolean readblock) {
		int fd = -1;
		mBaudRate = rate;
		mReadBlock = readblock;
		fd = mM3TtyDev.ttyOpen();
		if (fd > 0) {
			mM3TtyDev.ttyInit(rate, readblock);
			mOpened = true;
		}
		return fd;
	}

	public int deviceOpen(boolean readblock) {
		return deviceOpen(mBaudRate, readblock);
	}

	private void closeIfOpen() {
		if (isOpened()) {
			deviceClose();
		}
	}

	/**
	 * Returns -1 when the port was not open; otherwise returns the close result, and mOpened is
	 * cleared even if closing failed.
	 */
	public int deviceClose() {
		int ret = -1;
		if (mOpened) {
			ret = mM3TtyDev.ttyClose();
			mOpened = false;
		}
		return ret;
	}

	public int deviceRead(byte[] readBuf) {
		return mM3TtyDev.ttyRead(readBuf);
	}

	public int deviceRead(byte[] readBuf, int bufLen) {
		return mM3TtyDev.ttyRead(readBuf, bufLen);
	}

	public int deviceRead(byte[] readBuf, int offset, int bufLen) {
		return mM3TtyDev.ttyRead(readBuf, offset, bufLen);
	}

	public int deviceWrite(byte[] data) {
		return deviceWrite(data, 0, data.length);
	}

	public int deviceWrite(byte[] data, int dataLen) {
		return deviceWrite(data, 0, dataLen);
	}

	/**
	 * RTS is lowered before CTS is polled and raised again afterwards, whether or not the write
	 * happened. If CTS never reads ready, nothing is written and -1 is returned, after about 10 ms
	 * RTS settle, three 10 ms polls and 10 ms release, 50 ms in all.
	 */
	public int deviceWrite(byte[] data, int offset, int dataLen) {
		int ret = -1;
		setRts();
		// wait up to three times for the scanner to signal CTS
		for (int i = 0; i < 3; i++) {
			if (isCtsReady()) {
				ret = mM3TtyDev.ttyWrite(data, offset, dataLen);
				break;
			}
			OdmUtil.delayms(io_cts_tdbt);
		}
		clearRts();
		return ret;
	}

	public int getCurrentBaudRate() {
		return mBaudRate;
	}

	/**
	 * Reopens only the local port at the new rate, closing it first if it is open, and returns the
	 * fd from deviceOpen.
	 */
	public int setSerialRate(int rate, boolean readBlock) {
		int ret = -1;
		closeIfOpen();
		ret = deviceOpen(rate, readBlock);
		return ret;
	}

	public boolean isCtsReady() {
		// CTS pin is active low
		int ret = mM3MiscDev.getPinState(7);
		return (0 == ret);
	}

	/**
	 * True only when pin 3 reads exactly 1; any other result gives false.
	 */
	public boolean isBeeperRequest() {
		int ret = mM3MiscDev.getPinState(3);
		return (1 == ret);
	}

	public int setTriggerHigh() {
		return mM3MiscDev.setPinHigh(4);
	}

	public int setTriggerLow() {
		return mM3MiscDev.setPinLow(4);
	}

	/**
	 * Drives pin 4 high for 1 ms, low for 10 ms, then high again, so the trigger sees a falling
	 * edge and then a rising edge; always returns 0.
	 */
	public int doHwTrigger() {
		int ret = 0;
		setTriggerHigh();
		OdmUtil.delayms(time_tdbt);
		setTriggerLow();
		OdmUtil.delayms(hw_trigger_tdbt);
		setTriggerHigh();
		return ret;
	}

	/**
	 * Raises pins 0, 1, 6 and 4 in that order and stops at the first call that does not return 0.
	 * Pins 2 and 5 are then lowered and a 100 ms wait follows whether or not that chain succeeded.
	 * Pin 6 high matches clearRts and pin 4 high matches the level doHwTrigger ends on.
	 */
	private int powerOn() {
		int ret = -1;

		ret = mM3MiscDev.setPinHigh(0);

		if (ret == 0) {
			ret = mM3MiscDev.setPinHigh(1);
		}
		if (ret == 0) {
			ret = mM3MiscDev.setPinHigh(6);
		}
		if (ret == 0) {
			ret = mM3MiscDev.setPinHigh(4);
		}

		mM3MiscDev.setPinLow(2);
		mM3MiscDev.setPinLow(5);

		OdmUtil.delayms(power_on_tdbt);

		return ret;
	}

	/**
	 * Lowers the same four pins with the same stop-at-first-failure chain; pins 2 and 5 are
	 * lowered in every case, and there is no settle delay.
	 */
	private int powerOff() {
		int ret = -1;

		ret = mM3MiscDev.setPinLow(0);

		if (ret == 0) {
			ret = mM3MiscDev.setPinLow(1);
		}
		if (ret == 0) {
			ret = mM3MiscDev.setPinLow(6);
		}
		if (ret == 0) {
			ret = mM3MiscDev.setPinLow(4);
		}

		mM3MiscDev.setPinLow(2);
		mM3MiscDev.setPinLow(5);

		return ret;
	}

	// RTS pin is active low
	private void setRts() {
		mM3MiscDev.setPinLow(6);
		OdmUtil.delayms(io_rts_tdbt);
	}

	private void clearRts() {
		mM3MiscDev.setPinHigh(6);
		OdmUtil.delayms(io_rts_tdbt);
	}
	
	/**
	 * The frame is CMD_HEADER, one index byte, one value byte and CMD_ENDER, 9 bytes in all. Both
	 * inputs are cut to their low 8 bits, so setParam(0x19, 26) puts 0x19 and 0x1a at offsets 4
	 * and 5, while a value of 256 would be sent as 0.
	 */
	public int setParam(int index, int value) {
		int ret = 0;

		byte[] cmd = new byte[M3CCDUtil.CMD_LENGTH];
		System.arraycopy(M3CCDUtil.CMD_HEADER, 0, cmd, 0, M3CCDUtil.CMD_HEADER.length);
		cmd[M3CCDUtil.CMD_INDEX_OFFSET] = (byte) (index & 0xff);
		cmd[M3CCDUtil.CMD_VALUE_OFFSET] = (byte) (value & 0xff);
		System.arraycopy(M3CCDUtil.CMD_ENDER, 0, cmd, M3CCDUtil.CMD_ENDER_OFFSET, M3CCDUtil.CMD_ENDER.length);
		deviceWrite(cmd);

		return ret;
	}

	/**
	 * Asks the scanner for its settings table and returns the byte at index, or -1 when no table
	 * or too short a one arrives.
	 */
	public int getParam(int index) {
		int value = -1;
		byte[] table = new byte[M3CCDUtil.READ_BUF_LENGTH];
		if (deviceWrite(M3CCDUtil.M3CCD_CMD_GET_CURRENT_SETTINGS) > 0) {
			// Gives the scanner 300 ms to send its table before the single read.
			OdmUtil.delayms(settings_tdbt);
			int length = deviceRead(table);
			// A read count at or below zero, or one shorter than index + 1, leaves value at -1.
			if (index >= 0 && index < length) {
				// Masking keeps the result in 0 to 255, so -1 can only mean no usable table.
				value = table[index] & 0xff;
			}
		}

		return value;
	}

	public int doSwTrigger() {
		int ret = 0;
		deviceWrite(M3CCDUtil.M3CCD_CMD_SOFTWARE_TRIGGER);

		return ret;
	}
	
	public int setScanMode(int scanMode) {
		int ret = 0;
		setParam(M3CCDUtil.ScanMode, scanMode);
		
		return ret;
	}
	
	public int setScanHwTrigMode() {
		int ret = 0;
		setParam(M3CCDUtil.ScanMode, M3CCDUtil.ScanMode_Trig_OnOff);
		
		return ret;
	}
	
	public int setScanGoodReadOffMode() {
		int ret = 0;
		setParam(M3CCDUtil.ScanMode, M3CCDUtil.ScanMode_TrigOn_GoodReadOff);
		
		return ret;
	}
	
	public int setScanContnuousMode() {
		int ret = 0;
		setParam(M3CCDUtil.ScanMode, M3CCDUtil.ScanMode_Continuous_TrigOff);
		
		return ret;
	}
	
	public int setScanSwTrigHwSleepMode() {
		int ret = 0;
		setParam(M3CCDUtil.ScanMode, M3CCDUtil.ScanMode_SwTrig_TrigSleep);
		
		return ret;
	}
	
	public int setScanSwTrigAutoSleepMode() {
		int ret = 0;
		setParam(M3CCDUtil.ScanMode, M3CCDUtil.ScanMode_SwTrig_AutoSleep);
		
		return ret;
	}
	
	/**
	 * Returns the fixed M3CCDUtil constant; the device is not asked.
	 */
	public int getLaserOnTime() {
		return M3CCDUtil.GOOD_READ_MODE_LASER_ONTIME;
	}
	
	public int getCurrentSettings() {
		int ret = 0;
		deviceWrite(M3CCDUtil.M3CCD_CMD_GET_CURRENT_SETTINGS);

		return ret;
	}
	
	/**
	 * Sends 45 setParam frames in order, and each pays at least 20 ms of RTS settle time, so the
	 * run takes at least 900 ms. No result is checked and 0 is returned. The scan mode written is
	 * 26, which none of the named ScanMode_ values equals.
	 */
	public int deviceInit() {
		int ret = 0;
		
		setParam(M3CCDUtil.RSParity, 0);
		setParam(M3CCDUtil.RSStop, 0);
		setParam(M3CCDUtil.RSData, 1);
		setParam(M3CCDUtil.RSBaudRate, 0);
		setParam(M3CCDUtil.RSTerminator, 0);
		setParam(M3CCDUtil.FlashSW, 0);
		setParam(M3CCDUtil.GoodReadBeep, 0);
		setParam(M3CCDUtil.PowerUpTone, 0);
		setParam(M3CCDUtil.ScanMode, 26);
		setParam(M3CCDUtil.PrefixChar_L, 0);
		setParam(M3CCDUtil.PrefixChar, 0);
		setParam(M3CCDUtil.PostfixChar_L, 0);
		setParam(M3CCDUtil.PostfixChar, 0);
		setParam(M3CCDUtil.UAEnable, 1);
		setParam(M3CCDUtil.UAIdent, 0x46);
		setParam(M3CCDUtil.UEEnable, 1);
		setParam(M3CCDUtil.UEIdent, 0x47);
		setParam(M3CCDUtil.E13Enable, 1);
		setParam(M3CCDUtil.E13Ident, 0x48);
		setParam(M3CCDUtil.E8Enable, 1);
		setParam(M3CCDUtil.E8Ident, 0x49);
		setParam(M3CCDUtil.C39Enable, 1);
		setParam(M3CCDUtil.C39Ident, 0x4a);
		setParam(M3CCDUtil.CdaEnable, 1);
		setParam(M3CCDUtil.CdaIdent, 0x4b);
		setParam(M3CCDUtil.C93Enable, 1);
		setParam(M3CCDUtil.C93Ident, 0x4c);
		setParam(M3CCDUtil.C128Enable, 1);
		setParam(M3CCDUtil.C128Ident, 0x4d);
		setParam(M3CCDUtil.It25Enable, 1);
		setParam(M3CCDUtil.It25Ident, 0x4e);
		setParam(M3CCDUtil.Id25Enable, 0);
		setParam(M3CCDUtil.Id25Ident, 0x4f);
		setParam(M3CCDUtil.S25Enable, 0);
		setParam(M3CCDUtil.S25Ident, 0x57);
		setParam(M3CCDUtil.M25Enable, 0);
		setParam(M3CCDUtil.M25Ident, 0x50);
		setParam(M3CCDUtil.CPEnable, 0);
		setParam(M3CCDUtil.CPIdent, 0x51);
		setParam(M3CCDUtil.C11Enable, 0);
		setParam(M3CCDUtil.C11Ident, 0x54);
		setParam(M3CCDUtil.MSEnable, 0);
		setParam(M3CCDUtil.MSIdent, 0x52);
		setParam(M3CCDUtil.C32Enable, 0);
		setParam(M3CCDUtil.C32Ident, 0x53);
		
		return ret;
	}
}
