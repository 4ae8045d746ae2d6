/*
 * Drives a scanner module over a serial tty, using a misc device to set the power and trigger
 * pins. deviceEnable powers the module and then probes its baud rate, which leaves the port open
 * at the detected rate. The mOpened, mBaudRate and mReadBlock fields cache the port state, so a
 * repeat open with the same settings reuses the descriptor. Each command is built into a packet by
 * EM3900Util. Stale input is drained first, the packet is written, and after a fixed wait the
 * reply is taken in one read. Parameter setters read a one-byte register, merge the new bits and
 * write it back.
 */
package com.cydaza.em3900;

import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

public class EM3900Device {
  private static final String TAG = "EM3900Device";
  private static final boolean DEBUG = true;

  private int mFd = -1;
  private boolean mEnabled = false;
  private boolean mOpened = false;
  /**
   * Blocking mode most recently passed to ttyInit; compared with the requested mode in deviceOpen.
   */
  private boolean mReadBlock  = false;
  /**
   * Host-side rate constant: -1 until a probe succeeds or deviceOpen is called, and set by
   * deviceOpen even when the open fails.
   */
  private int mBaudRate = -1;

  private MiscDevice mMiscDevice = 
    new MiscDevice("/dev/SE955_MISC", 163);
  private TtyDevice mTtyDev;
  private static final int trigger_tglwl = 10;
  private static final int trigger_tghtw = 30;  //In milliseconds 
  private static final int trigger_tdbt = 1;  //In milliseconds
  private static final int powerup_tehpm = 10;
  private static final int beeper_fblht = 1220;
  private static final int beeper_tbtw = 120;
  private static final int wakeup_taldl = 8;
  private static final int wakeup_tdlgl = 10;


  public EM3900Device(String ttyDev) {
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
   * Powers on only when not yet enabled; while already enabled ret stays -1, so the call returns
   * false. The delay runs even if powerOn failed.
   */
  public boolean deviceEnable() {
    int ret = -1;
    //EM3900 can be enabled more than one time
    if (!mEnabled) {
      ret = powerOn();
      //wait 300 miliseconds
      OdmUtil.delayms(EM3900Util.POWER_ON_WAIT);
      if (ret == 0) {
        mEnabled = true;
        // checkBaudRate leaves the port open at the rate it found; if no candidate answers it
        // returns -1 and the port stays closed.
        mBaudRate = checkBaudRate();
      }
    }

    return ret == 0; 
  }

  public boolean deviceDisable() {
    int ret = -1;
    //EM3900 can be disabled more than one time
    if (mEnabled) {
      ret = powerOff();
      if (ret == 0) {
        mEnabled = false;
      }
    }
    return ret == 0;
  }

  /**
   * Reuses the open descriptor only when rate, blocking mode and open state all match; otherwise
   * any open port is closed before reopening. A descriptor of 0 or less counts as failure and
   * leaves mOpened false, but the cached rate and mode are still updated.
   */
  public int deviceOpen(int rate, boolean readblock) {
    int fd = -1;
    if (mBaudRate == rate && 
        mReadBlock == readblock && isOpened()) {
      return mTtyDev.getFd();
    } else {
      if (isOpened()) {
        closeIfOpen();
      } 
    }

    if (mBaudRate != rate) {
      mBaudRate = rate;
    }
    if (mReadBlock != readblock) {
      mReadBlock = readblock;
    }

    fd = mTtyDev.ttyOpen();
    if (fd > 0) {
      mTtyDev.ttyInit(rate, 8, 2, 0, readblock);
      mOpened = true;
    }
    return fd;
  }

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
   * Returns -1 when not open, otherwise ttyClose's result; mOpened is cleared whatever that result
   * is.
   */
  public int deviceClose() {
    int ret = -1;
    if (mOpened) {
      ret = mTtyDev.ttyClose();
      mOpened = false;
    }
    return ret;
  }

  public int deviceRead(byte[] readBuf) {
    return mTtyDev.ttyRead(readBuf);
  }

  public int deviceRead(byte[] readBuf, int bufLen) {
    return mTtyDev.ttyRead(readBuf, bufLen);
  }

  public int deviceRead(byte[] readBuf, int offset, int bufLen) {
    return mTtyDev.ttyRead(readBuf, offset, bufLen);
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

  public int getCurrentBaudRate() {
    return mBaudRate;
  }

  /**
   * closeIfOpen forces a fresh open even when the rate and mode are unchanged, which deviceOpen
   * alone would skip. Only the host side changes; the module's own rate is set by setBaudRate.
   */
  public boolean setSerialRate(int rate) {
    closeIfOpen();
    int fd = deviceOpen(rate);
    return fd > 0;
  }

  /**
   * Maps a module setting code to the host rate constant that deviceOpen expects; unknown codes
   * give -1.
   */
  public int convertRate(int em3900BaudRate) {
    switch (em3900BaudRate) {
      case EM3900Util.Setting_BaudRate_1200 :
        return EM3900Util.B1200;
      case EM3900Util.Setting_BaudRate_2400 :
        return EM3900Util.B2400;
      case EM3900Util.Setting_BaudRate_4800 :
        return EM3900Util.B4800;
      case EM3900Util.Setting_BaudRate_9600 :
        return EM3900Util.B9600;
      case EM3900Util.Setting_BaudRate_14400 :
        return EM3900Util.B14400;
      case EM3900Util.Setting_BaudRate_19200 :
        return EM3900Util.B19200;
      case EM3900Util.Setting_BaudRate_38400 :
        return EM3900Util.B38400;
      case EM3900Util.Setting_BaudRate_57600 :
        return EM3900Util.B57600;
      case EM3900Util.Setting_BaudRate_115200 :
        return EM3900Util.B115200;
      default :
        return -1;
    }
  }

  /**
   * Matches the two-byte rate field of a reply against each check-data pair in turn; a wrong
   * length or no match gives -1.
   */
  public int convertRate(byte[] em3900BaudRate) {
    if (em3900BaudRate.length != 2) {
      return -1;
    }
    if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_1200[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_1200[1]) {
      return EM3900Util.B1200;
    } else if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_2400[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_2400[1]) {
      return EM3900Util.B2400;
    } else if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_4800[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_4800[1]) {
      return EM3900Util.B4800;
    } else if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_9600[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_9600[1]) {
      return EM3900Util.B9600;
    } else if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_14400[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_14400[1]) {
      return EM3900Util.B14400;
    } else if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_19200[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_19200[1]) {
      return EM3900Util.B19200;
    } else if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_38400[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_38400[1]) {
      return EM3900Util.B38400;
    } else if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_57600[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_57600[1]) {
      return EM3900Util.B57600;
    } else if (em3900BaudRate[0] == EM3900Util
        .BaudRate_CheckData_115200[0] && em3900BaudRate[1] == EM3900Util
        .BaudRate_CheckData_115200[1]) {
      return EM3900Util.B115200;
    }
    return -1;
  }

  /**
   * Tries each host rate in ascending order. At each one it opens the port and asks the module for
   * its rate up to three times, 100 ms apart, accepting only when the reply decodes to that same
   * rate. The port is closed after every try and reopened once at the accepted rate.
   */
  public int checkBaudRate() {
    //Check Rate: 4800 -> 115200
    int[] baudRate = {
      EM3900Util.B4800, EM3900Util.B9600, EM3900Util.B14400, EM3900Util.B19200,
      EM3900Util.B38400, EM3900Util.B57600, EM3900Util.B115200,
    };
    //-1 means not check not fetch
    int deviceBaudRate = -1;
    for (int i = 0; i < baudRate.length; i++) {
      // The one-argument deviceOpen keeps the current blocking mode.
      if (deviceOpen(baudRate[i]) > 0) {
        for (int j = 0; j < 3; j++) {
          int rate = getBaudRate();
          if (baudRate[i] == rate) {
            deviceBaudRate = baudRate[i];
            break;
          }
          OdmUtil.delayms(100);
        }
        deviceClose();
      }
      if (deviceBaudRate > 0) {
        //let it opened in parameter settings
        deviceOpen(deviceBaudRate);
        break;
      }
    }
    Log.d(TAG, "checkBaudRate, get rate: " + deviceBaudRate);

    return deviceBaudRate;
  }

  /**
   * Same probe as above for one given rate: on success the port is left open at that rate;
   * otherwise -1 is returned with the port closed.
   */
  public int checkBaudRate(int baudRate) {
    //-1 means not check not fetch
    int deviceBaudRate = -1;
    if (deviceOpen(baudRate) > 0) {
      int rate = -1;
      for (int j = 0; j < 3; j++) {
        rate = getBaudRate();
        if (baudRate == rate) {
          deviceBaudRate = baudRate;
          break;
        }
        OdmUtil.delayms(100);
      }
      deviceClose();
    }
    if (deviceBaudRate > 0) {
      //let it opened in parameter settings
      deviceOpen(deviceBaudRate);
    }
    Log.d(TAG, "checkBaudRate, get rate: " + deviceBaudRate);
    return deviceBaudRate;
  }

  /**
   * The returned status comes from pin 1 alone; the results for pins 0 and 4 are ignored. Pin 4,
   * which doHwTrigger pulses, is held low.
   */
  private int powerOn() {
    int ret = -1;
    mMiscDevice.setPinHigh(0);
    ret = mMiscDevice.setPinHigh(1);
    mMiscDevice.setPinLow(4);
    return ret;
  }

  private int powerOff() {
    int ret = -1;
    mMiscDevice.setPinLow(0);
    ret = mMiscDevice.setPinLow(1);
    mMiscDevice.setPinLow(4);
    return ret;
  }

  /**
   * Drives pin 4 high for trigger_tdbt ms, low for 2000 ms, then high again and waits
   * trigger_tghtw ms, so the pin ends high until powerOn or powerOff sets it low.
   */
  public void doHwTrigger() {
     mMiscDevice.setPinHigh(4);

     OdmUtil.delayms(trigger_tdbt);

     mMiscDevice.setPinLow(4);

     OdmUtil.delayms(2000);

     mMiscDevice.setPinHigh(4);

     OdmUtil.delayms(trigger_tghtw);
  }

  /**
   * Keeps reading while each read fills the whole buffer. A short read, including 0 or a negative
   * error, ends the loop. For example, with a buffer of N bytes, reads of N then N then 3 take
   * three passes.
   */
  public void cleanReadCache() {
    int readRet = 0;
    byte[] readBuf = new byte[EM3900Util.READ_BUF_LENGTH];
    do{
      readRet = deviceRead(readBuf);
      if (readRet > 0) {
        Log.w(TAG, "skip read cache data, length: " + readRet);
      }
    } while (readRet == readBuf.length);
  }

  /**
   * The write's result is ignored. Returns a copy trimmed to exactly the bytes read, or null when
   * the read gives 0 or less. Any reply longer than the buffer is left for the next call's
   * cleanReadCache to discard.
   */
  public byte[] sendRequestCmd(byte[] cmd, int type, byte[] data,
      int ackWaitMillis) {
    int readRet = 0;
    byte[] cmdPacket = null;
    byte[] readBuf = null;
    byte[] dataBuf = null;
    cleanReadCache();
    cmdPacket = EM3900Util.getCmdPacket(cmd, type, data);
    deviceWrite(cmdPacket);
    OdmUtil.delayms(ackWaitMillis);

    readBuf = new byte[EM3900Util.READ_BUF_LENGTH];
    readRet = deviceRead(readBuf);
    if (readRet >0) {
      dataBuf = new byte[readRet];
      System.arraycopy(readBuf, 0, dataBuf, 0, readRet);
    }
    return dataBuf;
  }

  /**
   * Returns 0 only when the read gave data and the packet type is success; any other case gives
   * -1.
   */
  public int sendNeedAckCmd(byte[] cmd, int type, byte[] data, 
       int ackWaitMillis) {
    int readRet = -1;
    cleanReadCache();
    byte[] cmdPacket = EM3900Util.getCmdPacket(cmd, type, data);
    deviceWrite(cmdPacket);
    OdmUtil.delayms(ackWaitMillis);

    // Only the first CMD_ACK_LENGTH bytes of the reply are read; success needs TYPE_SUCCESS.
    byte[] cmdAck = new byte[EM3900Util.CMD_ACK_LENGTH];
    readRet = deviceRead(cmdAck);
    if (readRet > 0 && 
        EM3900Util.getPacketTypeCode(cmdAck) == EM3900Util.TYPE_SUCCESS) {
      return 0;
    } 
    return -1;
  }

  public byte[] getParam(byte[] paramNumData, int ackWaitMillis) {
    return sendRequestCmd(paramNumData, EM3900Util.TYPE_READ, 
        new byte[]{0x01}, ackWaitMillis);
  }

  public byte[] getParam(byte[] paramNumData) {
    return getParam(paramNumData, EM3900Util.GET_PARAM_ACK_WAIT);
  }

  /**
   * Only the low byte of paramNum is kept, with a zero high byte, so 0x1A3 becomes {0x00, 0xA3}.
   */
  public byte[] getParam(int paramNum, int ackWaitMillis) {
    return getParam(new byte[] {0x00, (byte)paramNum}, ackWaitMillis);
  }

  public byte[] getParam(int paramNum) {
    return getParam(paramNum, EM3900Util.GET_PARAM_ACK_WAIT);
  }

  /**
   * Reads byte 4 of a valid success reply and applies bitposition as a mask without shifting. For
   * example, a byte of 0x5C with mask 0x0C gives 0x0C. A null or invalid reply gives -1.
   */
  public int getSingleParam(int paramNum, int bitposition) {
    int value = -1;
    byte[] paramData = null;
    paramData = getParam(paramNum, EM3900Util.GET_PARAM_ACK_WAIT);
    if (paramData != null && EM3900Util.isValidPacket(paramData)) {
      if (EM3900Util.getPacketTypeCode(paramData) == EM3900Util.TYPE_SUCCESS) {
        value = paramData[4] & 0xFF;
      }
      //bitposition 255 means the whole byte; a failed read stays -1
      if (bitposition == 255 || value < 0) {
        return value; 
      } else {
        value &= bitposition;
        return value; 
      }
     } else {
       return value;
     }
  }

  /**
   * With a mask other than 255, the current byte is read and merged with value through parseData
   * before being written. If that read fails, nothing is written and -1 is returned. With 255, the
   * value is written whole. Either way only its low 8 bits are sent.
   */
  public int setSingleParam(int paramNum, int bitposition, int value) {
    int ret = -1;
    int addrdata = -1;
    byte[] paramData = null;
    if (bitposition != 255) {
      paramData = getParam(paramNum, EM3900Util.GET_PARAM_ACK_WAIT);
      if ((paramData != null) && EM3900Util.isValidPacket(paramData) && 
          EM3900Util.getPacketTypeCode(paramData) == EM3900Util.TYPE_SUCCESS) {
        addrdata =   paramData[4] & 0xFF;
        value = EM3900Util.parseData(addrdata, bitposition, value);
        ret = sendNeedAckCmd(new byte[]{0x00, (byte)paramNum}, 
            EM3900Util.TYPE_WRITE, new byte[] {(byte)value}, EM3900Util.NORMAL_CMD_ACK_WAIT);
      }
    } else {
      ret = sendNeedAckCmd(new byte[]{0x00, (byte)paramNum}, 
          EM3900Util.TYPE_WRITE, new byte[] {(byte)value}, EM3900Util.NORMAL_CMD_ACK_WAIT);
    }
    return ret; 
  }

  /**
   * Rate bytes are taken from reply indexes 4 and 5 and decoded by convertRate, so the result is a
   * host rate constant or -1.
   */
  public int getBaudRate() {
    int rate = -1;
    byte[] paramData = null;
    byte[] cmd = new byte[]{0x00, EM3900Util.BaudRate_CheckData};
    byte[] data = new byte[]{EM3900Util.BaudRate_CheckData_Length};
    paramData = sendRequestCmd(cmd, EM3900Util.TYPE_READ, data, EM3900Util.GET_PARAM_ACK_WAIT); 
    if (paramData != null && EM3900Util.isValidPacket(paramData) && 
        EM3900Util.getPacketTypeCode(paramData) == EM3900Util.TYPE_SUCCESS) {
      rate = convertRate(new byte[]{paramData[4], paramData[5]});
    }
    Log.d(TAG, "getBaudRate rate: " + rate);
    return rate;
  }

  /**
   * Accepts only codes between the 1200 and 115200 setting codes inclusive, and writes them to the
   * module's Setting register. The host port keeps its rate until setSerialRate is called with
   * convertRate's result.
   */
  public int setBaudRate(int baudRate) {
    Log.d(TAG, "setBaudRate to: " + baudRate);
    if (baudRate < EM3900Util.Setting_BaudRate_1200 || 
        baudRate > EM3900Util.Setting_BaudRate_115200) {
      Log.e(TAG, "Invalid baudRate : " + baudRate);
      return -1;
    }
    return setSingleParam(EM3900Util.Setting, EM3900Util.Setting_BP,
         baudRate);
  }

  public int getTriggerMode() {
    int triggerMode = getSingleParam(EM3900Util.TiggerMode, EM3900Util.TiggerMode_BP);

    Log.d(TAG, "getTriggerMode ret: " + triggerMode);
    return triggerMode;
  }

  /**
   * Only the four listed mode values are written; any other value returns -1 without touching the
   * device.
   */
  public int setTriggerMode(int triggerMode) {
    Log.d(TAG, "setTriggerMode to: " + triggerMode);
    if (triggerMode != EM3900Util.TiggerMode_Manual && triggerMode != 
        EM3900Util.TiggerMode_Command && triggerMode != 
        EM3900Util.TiggerMode_Continuous && triggerMode != EM3900Util.TiggerMode_Induction) {
      Log.e(TAG, "Invalid triggerMode : " + triggerMode);
      return -1;
    }
    return setSingleParam(EM3900Util.TiggerMode, 
        EM3900Util.TiggerMode_BP, triggerMode);
  }

  /**
   * Writes the enable value under the Start_Decode mask; stopDecode below writes the disable value
   * to the same field.
   */
  public int startDecode() {
    Log.d(TAG, "startDecode");
    return setSingleParam(EM3900Util.Start_Decode, EM3900Util.Start_Decode_BP,
        EM3900Util.Start_Decode_Enable);
  }

  public int stopDecode() {
    Log.d(TAG, "stopDecode");
    return setSingleParam(EM3900Util.Start_Decode, EM3900Util.Start_Decode_BP,
        EM3900Util.Start_Decode_Disable);
  }

}
