/*
 * Drives a serial-attached template module that captures images, builds and matches character
 * buffers, and stores, searches and transfers templates. Power and reset go through two pins of a
 * misc control device, and all traffic goes over a tty. deviceEnable powers the module up, then
 * deviceInit probes baud rates with a handshake and parses the flash info page into mSysInfo,
 * whose chip address and data size shape every later packet. Each command runs through sendCmd,
 * which drains stale input, writes the packet and rebuilds the ack with readPacket. sendActionCmd
 * reads the result code, sendAckDataCmd then collects streamed data packets, and sendWithDataCmd
 * streams chunks out after an OK ack.
 */
package com.cydaza.as60x;

import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AS60xDevice {
    private static final String TAG = "AS60xDevice";
    private static final boolean DEBUG = true;
    /**
     * Control device for the module's pins: pin 0 is pulsed low for reset, and both pin 1 and pin
     * 0 are raised on power-up and lowered on power-down.
     */
    private MiscDevice mMiscDev;
    private TtyDevice mTtyDev;
    /**
     * Power state, changed only when the pin writes in powerOn or powerOff return 0.
     */
    private boolean mEnabled = false;
    /**
     * Set only when ttyOpen returns a positive fd, and cleared by deviceClose whatever ttyClose
     * returns.
     */
    private boolean mOpened = false;

    /**
     * Stays null until deviceInit parses the info page, so the getters below fall back to -1, 0,
     * null or a minimum data size.
     */
    private AS60xUtil.SysInfo mSysInfo;

    /**
     * Address put into every command and data packet built here. It is -1 until read from SysPara,
     * so the baud-rate handshake in the first deviceInit uses -1.
     */
    private int mIcAddr = -1;
    /**
     * Rate the tty was last opened at. deviceOpen compares against it to decide whether a reopen
     * is needed, and deviceInit overwrites it with the probed rate, which is 0 when no rate
     * answered.
     */
    private int mBaudRate = AS60xUtil.Default_BaudRate;
    private boolean mReadBlock = false;


    /**
     * sendCmd divides an ack timeout by this poll interval to get its read tries: 2000 / 10 gives
     * 200 polls, and 50 / 10 gives 5.
     */
    private static final int WAIT_ACK_MILLIS = 10;
    private static final int ACK_NORMAL_TIMEOUT = 2000;
    private static final int ACK_QUICK_TIMEOUT = 50;
    private static final int WAIT_DATA_PACKET_MILLIS = 10;
    /**
     * Each streamed data packet gets up to 200 polls of 10 ms for its header and another 200 for
     * its body.
     */
    private static final int READ_DATA_PACKET_MAX_TRY = 200;
    private static final int SEND_PACKET_WAIT_MILLIS = 10;

    /**
     * Millisecond delays used by the power-up sequence and the reset pulse.
     */
    private static final int HW_DEBOUNCE_MILLIS = 1;
    private static final int RESET_MILLIS = 5;
    private static final int HW_INIT_MILLIS = 200;


    /**
     * Only builds the device handles. Nothing is powered or opened until deviceEnable or
     * deviceOpen is called.
     */
    public AS60xDevice(String ttyDev) {
        mMiscDev = new MiscDevice("/dev/as602ctl", 77);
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
     * Returns true only when this call powered the module on. If it is already enabled, ret stays
     * -1 and the result is false. The enabled flag is set before deviceInit, and whether the probe
     * or info read succeeds does not change the return value.
     */
    public boolean deviceEnable() {
        int ret = -1;
        if (!mEnabled) {
            ret = powerOn();
            if (ret == 0) {
                mEnabled = true;
                deviceInit();
            }
        }
        return ret == 0;
    }

    /**
     * Mirror of deviceEnable: it returns false when the module is already disabled or when a pin
     * write fails.
     */
    public boolean deviceDisable() {
        int ret = -1;
        if (mEnabled) {
            ret = powerOff();
            if (ret == 0) {
                mEnabled = false;
            }
        }
        return ret == 0;
    }


    /**
     * Up to four quick template-count queries, each with a 50 ms ack window. A non-negative count
     * from any attempt counts as success, because doValidTempleteNum turns every failure into -1.
     */
    private boolean handshake() {
        int num = -1;
        for (int i = 0; i < 4; i++) {
            num = doValidTempleteNum();
            if (num >= 0) {
                break;
            }
        }
        return num >= 0;
    }

    /**
     * Tries 460800, Normal_BaudRate and Default_BaudRate in that order, reopening the tty at each
     * rate before its handshake. It returns the first rate that answers, or 0 if none do.
     */
    private int checkBaudRate() {
        int deviceRate = 0;
        int[] testRate = {
                AS60xUtil.BaudRate_460800,
                AS60xUtil.Normal_BaudRate,
                AS60xUtil.Default_BaudRate
        };
        for (int rate : testRate) {
            deviceOpen(rate, mReadBlock);
            if (handshake()) {
                deviceRate = rate;
                break;
            }
        }
        return deviceRate;
    }

    /**
     * The baud probe must come first because the info page is read over the tty at the probed
     * rate. mIcAddr is updated only when the parse yields a SysPara; otherwise it keeps its
     * previous value.
     */
    private void deviceInit() {
        mBaudRate = checkBaudRate();
        mSysInfo = readSysInfo();
        if (mSysInfo != null && mSysInfo.mSysPara != null) {
            mIcAddr = mSysInfo.mSysPara.mIcAddr;
        }
    }

    /**
     * Reuses the open port and returns its fd when rate and blocking mode both match. Otherwise it
     * closes, records the new rate and mode even if the open then fails, and opens again. Only an
     * fd above 0 marks the device opened, and the raw fd is returned either way.
     */
    public int deviceOpen(int rate, boolean readblock) {
        int fd = -1;
        if (mBaudRate == rate && mReadBlock == readblock && isOpened()) {
            return mTtyDev.getFd();
        }
        if (isOpened()) {
            closeIfOpen();
        }
        // Together with the next check, these are plain assignments, so mBaudRate and mReadBlock
        // reflect the request even when ttyOpen fails.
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

    public int deviceOpen() {
        return deviceOpen(mBaudRate, mReadBlock);
    }

    private void closeIfOpen() {
        if (isOpened()) {
            deviceClose();
        }
    }

    /**
     * Returns -1 without touching the tty when the device is not marked opened.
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
     * Reads pass straight to the tty; readPacket treats a result above 0 as the number of bytes
     * received.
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

    public int deviceWrite(byte[] data) {
        return deviceWrite(data, 0, data.length);
    }

    public int deviceWrite(byte[] data, int dataLen) {
        return deviceWrite(data, 0, dataLen);
    }

    /**
     * Returns ttyWrite's result unchanged. Callers compare it with the packet length to detect a
     * short write.
     */
    public int deviceWrite(byte[] data, int offset, int dataLen) {
        int ret = -1;
        ret = mTtyDev.ttyWrite(data, offset, dataLen);
        return ret;
    }

    public int getBaudRate() {
        return mBaudRate;
    }

    /**
     * Reset pulse: pin 0 is held low for 5 ms, then raised. If the low write fails, pin 0 is never
     * raised and that error is returned.
     */
    public int hwReset() {
        int ret = -1;
        ret = mMiscDev.setPinLow(0);
        if (ret == 0) {
            OdmUtil.delayms(RESET_MILLIS);
            ret = mMiscDev.setPinHigh(0);
        }
        return ret;
    }

    /**
     * Raises pin 1, then pin 0, waits 1 ms, pulses reset and waits 200 ms so the module can answer
     * deviceInit's handshake. The result is pin 0's write; hwReset's result is ignored.
     */
    private int powerOn() {
        int ret = -1;
        ret = mMiscDev.setPinHigh(1);
        if (ret == 0) {
            ret = mMiscDev.setPinHigh(0);
            OdmUtil.delayms(HW_DEBOUNCE_MILLIS);
            hwReset();
            OdmUtil.delayms(HW_INIT_MILLIS);
        }
        return ret;
    }

    /**
     * Lowers pin 1, then pin 0. Pin 0 is left alone if the pin 1 write fails.
     */
    private int powerOff() {
        int ret = -1;
        ret = mMiscDev.setPinLow(1);
        if (ret == 0) {
            ret = mMiscDev.setPinLow(0);
        }
        return ret;
    }

    /**
     * Drains leftover bytes so an old reply cannot be taken as the next ack. It reads again only
     * while a read fills the whole buffer, since more may be pending; a short or empty read ends
     * the loop.
     */
    public void cleanReadCache() {
        int readRet = 0;
        byte[] readBuf = new byte[AS60xUtil.READ_BUF_LENGTH];
        do {
            readRet = deviceRead(readBuf);
            if (readRet > 0) {
                Log.w(TAG, "skip read cache data, length: " + readRet);
            }
        } while (readRet == readBuf.length);
    }

    public AS60xUtil.SysPara getSysPara() {
        return mSysInfo == null ? null : mSysInfo.mSysPara;
    }

    public AS60xUtil.SysInfo getSysInfo() {
        return mSysInfo;
    }

    public int getSensorType() {
        if (mSysInfo != null && mSysInfo.mSysPara != null) {
            return mSysInfo.mSysPara.mSensorType;
        } else {
            return -1;
        }
    }

    public String getSensorName() {
        return mSysInfo == null ? null : mSysInfo.mSensorName;
    }

    public int getDatabaseSize() {
        if (mSysInfo != null && mSysInfo.mSysPara != null) {
            return mSysInfo.mSysPara.mDatabaseSize;
        } else {
            return -1;
        }
    }

    public int getSecurityLevel() {
        if (mSysInfo != null && mSysInfo.mSysPara != null) {
            return mSysInfo.mSysPara.mSecurityLevel;
        } else {
            return -1;
        }
    }

    /**
     * Falls back to MinSysParaDataSize so the chunk arithmetic in sendAckDataCmd and
     * sendWithDataCmd has a divisor before the info page is read.
     */
    public int getDataSize() {
        if (mSysInfo != null && mSysInfo.mSysPara != null) {
            return mSysInfo.mSysPara.mDataSize;
        } else {
            return AS60xUtil.MinSysParaDataSize;
        }
    }

    public String getProductSN() {
        return mSysInfo == null ? null : mSysInfo.mProductSN;
    }

    public String getSwVersion() {
        return mSysInfo == null ? null : mSysInfo.mSoftwareVersion;
    }

    public String getManufacturer() {
        return mSysInfo == null ? null : mSysInfo.mManufacturer;
    }

    public int getIcAddr() {
        return mIcAddr;
    }

    /**
     * Returns 0, not -1, when no info has been read.
     */
    public int getPassWord() {
        return mSysInfo == null ? 0 : mSysInfo.mPassWord;
    }

    public int getParaTableFlag() {
        return mSysInfo == null ? -1 : mSysInfo.mParaTableFlag;
    }

    /**
     * True only when SysInfo is present and its flag equals TableFlag_TotalInit.
     */
    public boolean isParaTableInited() {
        if (mSysInfo != null && AS60xUtil.TableFlag_TotalInit == mSysInfo.mParaTableFlag) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder infoStrBuilder = new StringBuilder();
        // The fd is printed whether or not the port is currently open.
        infoStrBuilder.append("AS60xDevice: misc: " + mMiscDev.getName() + ", tty: " + mTtyDev.getName() + ", fd: " + mTtyDev.getFd());
        if (mSysInfo != null) {
            infoStrBuilder.append("\n");
            infoStrBuilder.append(mSysInfo.toString());
        } else {
            infoStrBuilder.append(", SysInfo: UNKNOW");
        }
        return infoStrBuilder.toString();
    }

    /**
     * Two polling phases, each allowing up to tryCnt reads with a waitMillis pause after every
     * incomplete poll. The first assembles the fixed-size header and takes the total packet length
     * from it; the second fills the rest of a buffer of that length. A header that never
     * completes, a non-positive length or a short body all end in null.
     */
    public byte[] readPacket(int tryCnt, int waitMillis) {
        int packetLen = 0, readRet = 0, readPos = 0;
        byte[] headerBuf = null, readBuf = null;

        headerBuf = new byte[AS60xUtil.PACKET_HEADER_LENGTH];
        readPos = 0;
        for (int i = 0; i < tryCnt; i++) {
            readRet = deviceRead(headerBuf, readPos, headerBuf.length - readPos);
            if (readRet > 0) {
                // Resync: if the bytes gathered so far do not begin with the header token but the
                // chunk just read does, the earlier bytes are dropped. For example, 3 junk bytes
                // (readPos 3) followed by a 5-byte read that starts with the token gives a 5-byte
                // chunk moved to offset 0, with readPos 5.
                if (!AS60xUtil.startWithHeaderToken(headerBuf, 0, readPos + readRet)
                        && AS60xUtil.startWithHeaderToken(headerBuf, readPos, readRet)) {
                    Log.w(TAG, "geting header, skip invalid data length: " + readPos);
                    byte[] data = Arrays.copyOfRange(headerBuf, readPos, readPos + readRet);
                    System.arraycopy(data, 0, headerBuf, 0, readRet);
                    readPos = readRet;
                } else {
                    readPos += readRet;
                }
            }
            if (readPos == headerBuf.length) {
                // This length covers the whole packet, header included, because the header is
                // copied into a buffer of exactly this size.
                packetLen = AS60xUtil.getPacketLength(headerBuf);
                break;
            }
            OdmUtil.delayms(waitMillis);
        }

        if (packetLen > 0) {
            readBuf = new byte[packetLen];
            // Header bytes already read are copied in so the returned array is the complete
            // packet.
            System.arraycopy(headerBuf, 0, readBuf, 0, headerBuf.length);
            readPos = headerBuf.length;

            for (int j = 0; j < tryCnt; j++) {
                readRet = deviceRead(readBuf, readPos, readBuf.length - readPos);
                if (readRet > 0) {
                    readPos += readRet;
                }
                if (readPos == packetLen) {
                    break;
                }
                OdmUtil.delayms(waitMillis);
            }
        } else {
            Log.e(TAG, "get packet length failed");
        }

        if (readPos == packetLen) {
            return readBuf;
        } else {
            return null;
        }
    }

    /**
     * Drains stale input, writes the whole packet, and waits for the ack only after a full write.
     * The poll count is ackTimeout / 10, so a timeout under 10 ms gives zero polls and a null ack.
     * The raw packet, or null, is returned; callers check its shape with isExpectAckPacket.
     */
    public byte[] sendCmd(byte[] cmdPacket, int expectAckParaDataLen, int ackTimeout) {
        byte[] ackPacket = null;
        String cmdStr = AS60xUtil.getCmdName(cmdPacket);
        if (DEBUG) {
            Log.d(TAG, "send cmd : " + cmdStr);
        }
        cleanReadCache();
        if (cmdPacket.length == deviceWrite(cmdPacket)) {
            ackPacket = readPacket(ackTimeout / WAIT_ACK_MILLIS, WAIT_ACK_MILLIS);
        } else {
            Log.e(TAG, "send cmd packet failed!");
        }
        if (ackPacket == null) {
            Log.w(TAG, "get ack failed, cmd: " + cmdStr);
        }
        if (DEBUG) {
            Log.d(TAG, "ack result code: " + AS60xUtil.getResultCodeStr(ackPacket));
        }
        return ackPacket;
    }

    /**
     * The overloads below use the 2000 ms default timeout, or build the packet from cmdType with
     * the current mIcAddr.
     */
    public byte[] sendCmd(byte[] cmdPacket, int expectAckParaDataLen) {
        return sendCmd(cmdPacket, expectAckParaDataLen, ACK_NORMAL_TIMEOUT);
    }

    public byte[] sendCmd(int cmdType, byte[] paraData, int expectAckParaDataLen, int ackTimeout) {
        byte[] cmdPacket = AS60xUtil.getCmdPacket(mIcAddr, cmdType, paraData);
        return sendCmd(cmdPacket, expectAckParaDataLen, ackTimeout);
    }

    public byte[] sendCmd(int cmdType, byte[] paraData, int expectAckParaDataLen) {
        return sendCmd(cmdType, paraData, expectAckParaDataLen, ACK_NORMAL_TIMEOUT);
    }

    public byte[] sendCmd(int cmdType, int expectAckParaDataLen, int ackTimeout) {
        byte[] cmdPacket = AS60xUtil.getCmdPacket(mIcAddr, cmdType);
        return sendCmd(cmdPacket, expectAckParaDataLen, ackTimeout);
    }

    public byte[] sendCmd(int cmdType, int expectAckParaDataLen) {
        return sendCmd(cmdType, expectAckParaDataLen, ACK_NORMAL_TIMEOUT);
    }

    /**
     * Expects an ack without parameter data and returns the module's own result code. Callers such
     * as sendAckDataCmd and sendWithDataCmd go on to their data stage only when it equals
     * RetCode_OK.
     */
    public int sendActionCmd(int cmdType, byte[] paraData, int ackTimeout) {
        int resultCode = -1;
        byte[] ackPacket = null;
        ackPacket = sendCmd(cmdType, paraData, AS60xUtil.AckParaDataLen_NoParaData, ackTimeout);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_NoParaData)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
        } else {
            // RetCode_AckTimeout is returned when no ack arrives or the ack doesn't have the
            // expected shape.
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        return resultCode;
    }

    public int sendActionCmd(int cmdType, byte[] paraData) {
        return sendActionCmd(cmdType, paraData, ACK_NORMAL_TIMEOUT);
    }

    public int sendActionCmd(int cmdType, int ackTimeout) {
        return sendActionCmd(cmdType, null, ackTimeout);
    }

    public int sendActionCmd(int cmdType) {
        return sendActionCmd(cmdType, null, ACK_NORMAL_TIMEOUT);
    }

    /**
     * After an OK ack, the module streams data packets. Their count is capped at the ceiling of
     * ackDataLen / data size: 512 at 128 gives 4, and 500 at 128 gives 3 plus a remainder, so 4. A
     * missed packet or a non-data packet still uses up one slot. The loop stops early on the
     * last-data packet type.
     */
    public byte[] sendAckDataCmd(int cmdType, byte[] paraData, int ackDataLen) {
        byte[] ackData = null;
        if (AS60xUtil.RetCode_OK == sendActionCmd(cmdType, paraData)) {
            int maxDataPackets = 0;
            byte[] recvPacket = null, data = null;
            ByteBuffer byteBuffer = null;
            boolean getLastPacket = false;
            if (DEBUG) {
                Log.d(TAG, "expect ack data len: " + ackDataLen);
            }
            // The buffer is sized exactly to ackDataLen, so ByteBuffer.put throws
            // BufferOverflowException if the packets carry more bytes than that in total.
            byteBuffer = ByteBuffer.allocate(ackDataLen);
            int sysParaDataSize = getDataSize();
            if ((ackDataLen % sysParaDataSize) == 0) {
                maxDataPackets = ackDataLen / sysParaDataSize;
            } else {
                maxDataPackets = ackDataLen / sysParaDataSize + 1;
            }
            for (int i = 0; i < maxDataPackets; i++) {
                recvPacket = readPacket(READ_DATA_PACKET_MAX_TRY, WAIT_DATA_PACKET_MILLIS);
                if (recvPacket == null) {
                    continue;
                }
                int packetType = AS60xUtil.getPacketType(recvPacket);
                if (AS60xUtil.isDataPacket(packetType)) {
                    data = AS60xUtil.getDataPacketData(recvPacket);
                    if (data != null) {
                        byteBuffer.put(data);
                    }
                }
                if (packetType == AS60xUtil.PACKET_TYPE_LAST_DATA) {
                    getLastPacket = true;
                    break;
                }
            }

            // Exactly ackDataLen bytes gives the whole buffer. Fewer bytes ended by a last-data
            // packet gives just the received prefix. Fewer bytes with no last packet gives null.
            if (ackDataLen == byteBuffer.position()) {
                ackData = byteBuffer.array();
            } else {
                if (getLastPacket) {
                    // return the first part data
                    ackData = Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
                } else {
                    ackData = null;
                }
            }
        }

        if (ackData == null) {
            Log.e(TAG, "get ack data failed! ");
        } else {
            if (DEBUG) {
                Log.d(TAG, "total ack data length: " + ackData.length);
            }
        }
        return ackData;
    }

    /**
     * Sends the command, and only if its ack reports 0 does it stream data in data-size chunks,
     * flagging the final one as last. For example, 512 bytes at 128 gives 4 packets. Empty data
     * sends no data packets. RetCode_SendFailed means a data packet write came up short.
     */
    public int sendWithDataCmd(int cmdType, byte[] paraData, byte[] data) {
        int resultCode = -1;
        resultCode = sendActionCmd(cmdType, paraData);
        if (AS60xUtil.RetCode_OK == resultCode) {
            int writeRet = 0, pos = 0, leftLen = 0, sendDataLen = 0;
            boolean isLastData = false;
            int sysParaDataSize = getDataSize();

            // A chunk is marked last once the remainder is no larger than the data size. 300 bytes
            // at 128 go as 128, 128 and then 44 marked last; 256 at 128 go as 128 and then 128
            // marked last. No ack is read for data packets.
            for (pos = 0; pos < data.length; ) {
                leftLen = data.length - pos;
                if (leftLen > sysParaDataSize) {
                    sendDataLen = sysParaDataSize;
                    isLastData = false;
                } else {
                    sendDataLen = leftLen;
                    isLastData = true;
                }
                byte[] dataPacket = AS60xUtil.getDataPacket(mIcAddr,
                        data, pos, sendDataLen, isLastData);
                writeRet = deviceWrite(dataPacket);
                pos += sendDataLen;
                // A short write stops the stream at once and replaces the OK code with
                // RetCode_SendFailed.
                if (writeRet != dataPacket.length) {
                    Log.e(TAG, "write data packet failed, writeRet: " + writeRet);
                    resultCode = AS60xUtil.RetCode_SendFailed;
                    break;
                }
                // Pauses 10 ms between data packets only, not after the last one.
                if (!isLastData) {
                    OdmUtil.delayms(SEND_PACKET_WAIT_MILLIS);
                }
            }
        }
        if (resultCode != AS60xUtil.RetCode_OK) {
            Log.e(TAG, "send with data cmd failed, cmd: " + AS60xUtil.getCmdName(cmdType));
        }
        return resultCode;
    }

    /**
     * Returns the module's result code for the capture.
     */
    public int doGetImage() {
        return sendActionCmd(AS60xUtil.PS_GetImage);
    }

    /**
     * Only buffers 1 and 2 are accepted; others return RetCode_ParamInvalid without sending.
     */
    public int doGenChar(int bufferId) {
        if (AS60xUtil.BufferID_CharBuffer1 != bufferId
                && AS60xUtil.BufferID_CharBuffer2 != bufferId) {
            return AS60xUtil.RetCode_ParamInvalid;
        }
        byte[] paraData = new byte[1];
        // The single parameter byte is the buffer id.
        OdmUtil.byteArraySetByte(paraData, bufferId, 0);
        return sendActionCmd(AS60xUtil.PS_GenChar, paraData);
    }

    /**
     * On an OK ack, the score is the first two parameter bytes read big-endian, so 0x01 0x2C gives
     * 300. A failed or non-OK reply leaves the score at 0.
     */
    public AS60xUtil.MatchRet doMatch() {
        int resultCode = -1, matchScore = 0;
        AS60xUtil.MatchRet matchRet = null;
        byte[] ackPacket = null;
        ackPacket = sendCmd(AS60xUtil.PS_Match, AS60xUtil.AckParaDataLen_Match);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_Match)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] ackParaData = AS60xUtil.getParaData(ackPacket);
                matchScore = OdmUtil.bytesToIntBe(ackParaData, 0, 2);
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        matchRet = new AS60xUtil.MatchRet(resultCode, matchScore);
        return matchRet;
    }

    /**
     * The five parameter bytes are laid out as [bufferId][startPage hi lo][pageNum hi lo]; buffer
     * 1, start 0, count 300 gives 01 00 00 01 2C. On failure pageId and score stay 0, unlike
     * doHighSpeedSearch, which reports -1.
     */
    public AS60xUtil.SearchRet doSearch(int bufferId, int startPage, int pageNum) {
        int resultCode = -1, pageId = 0, matchScore = 0;
        AS60xUtil.SearchRet searchRet = null;
        byte[] paraData = new byte[5];
        byte[] ackPacket = null;
        OdmUtil.byteArraySetByte(paraData, bufferId, 0);
        OdmUtil.byteArraySetWordBe(paraData, startPage, 1);
        OdmUtil.byteArraySetWordBe(paraData, pageNum, 3);
        ackPacket = sendCmd(AS60xUtil.PS_Search, paraData, AS60xUtil.AckParaDataLen_Search);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_Search)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] ackParaData = AS60xUtil.getParaData(ackPacket);
                // The page id is read from the first two parameter bytes and the score from the
                // bytes after them.
                pageId = OdmUtil.bytesToIntBe(ackParaData, 0, 2);
                matchScore = OdmUtil.bytesToIntBe(ackParaData, 2, 4);
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        searchRet = new AS60xUtil.SearchRet(resultCode, pageId, matchScore);
        return searchRet;
    }

    public int doRegModel() {
        return sendActionCmd(AS60xUtil.PS_RegModel);
    }

    /**
     * Three parameter bytes: the buffer id, then pageId big-endian. doLoadChar uses the same
     * layout.
     */
    public int doStoreChar(int bufferId, int pageId) {
        byte[] paraData = new byte[3];
        OdmUtil.byteArraySetByte(paraData, bufferId, 0);
        OdmUtil.byteArraySetWordBe(paraData, pageId, 1);
        return sendActionCmd(AS60xUtil.PS_StoreChar, paraData);
    }

    public int doLoadChar(int bufferId, int pageId) {
        byte[] paraData = new byte[3];
        OdmUtil.byteArraySetByte(paraData, bufferId, 0);
        OdmUtil.byteArraySetWordBe(paraData, pageId, 1);
        return sendActionCmd(AS60xUtil.PS_LoadChar, paraData);
    }

    /**
     * The buffer contents come back as streamed data packets, expected to total FP_Char_Size
     * bytes.
     */
    public byte[] doUpChar(int bufferId) {
        byte[] paraData = new byte[1];
        OdmUtil.byteArraySetByte(paraData, bufferId, 0);
        return sendAckDataCmd(AS60xUtil.PS_UpChar, paraData, AS60xUtil.FP_Char_Size);
    }

    /**
     * charData goes out in data-size chunks, and only after the module accepts the command.
     */
    public int doDownChar(int bufferId, byte[] charData) {
        byte[] paraData = new byte[1];
        OdmUtil.byteArraySetByte(paraData, bufferId, 0);
        return sendWithDataCmd(AS60xUtil.PS_DownChar, paraData, charData);
    }

    /**
     * Expects ImageBuffer_Size bytes of streamed image data; the command carries no parameters.
     */
    public byte[] doUpImage() {
        return sendAckDataCmd(AS60xUtil.PS_UpImage, null, AS60xUtil.ImageBuffer_Size);
    }

    public int doDownImage(byte[] imageData) {
        return sendWithDataCmd(AS60xUtil.PS_DownImage, null, imageData);
    }

    /**
     * Four parameter bytes: the start page, then the count, each big-endian.
     */
    public int doDeletChar(int pageId, int delCnt) {
        byte[] paraData = new byte[4];
        OdmUtil.byteArraySetWordBe(paraData, pageId, 0);
        OdmUtil.byteArraySetWordBe(paraData, delCnt, 2);
        return sendActionCmd(AS60xUtil.PS_DeletChar, paraData);
    }

    public int doEmpty() {
        return sendActionCmd(AS60xUtil.PS_Empty);
    }

    /**
     * Writes one register as two single bytes. setBaudRate, setCmpLevel and setDataSize all go
     * through this.
     */
    public int doWriteReg(int regId, int value) {
        byte[] paraData = new byte[2];
        OdmUtil.byteArraySetByte(paraData, regId, 0);
        OdmUtil.byteArraySetByte(paraData, value, 1);
        return sendActionCmd(AS60xUtil.PS_WriteReg, paraData);
    }

    /**
     * Returns null whenever the ack is missing, has the wrong shape or reports a non-OK code, so
     * the reason is not passed back.
     */
    public AS60xUtil.SysPara doReadSysPara() {
        int resultCode = -1;
        AS60xUtil.SysPara sysPara = null;
        byte[] ackPacket = null;
        ackPacket = sendCmd(AS60xUtil.PS_ReadSysPara, AS60xUtil.AckParaDataLen_ReadSysPara);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_ReadSysPara)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] paraData = AS60xUtil.getParaData(ackPacket);
                sysPara = AS60xUtil.SysPara.parseFromParaData(paraData);
            }
        }
        return sysPara;
    }

    /**
     * On OK, the assigned page id comes from the first two parameter bytes; otherwise it stays 0.
     */
    public AS60xUtil.EnrolRet doEnroll() {
        int resultCode = -1, pageId = 0;
        AS60xUtil.EnrolRet enrolRet = null;
        byte[] ackPacket = null;
        ackPacket = sendCmd(AS60xUtil.PS_Enroll, AS60xUtil.AckParaDataLen_Enroll);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_Enroll)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] paraData = AS60xUtil.getParaData(ackPacket);
                pageId = OdmUtil.bytesToIntBe(paraData, 0, 2);
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        enrolRet = new AS60xUtil.EnrolRet(resultCode, pageId);
        return enrolRet;
    }

    /**
     * Same reply layout as doSearch: the page id from the first two bytes, then the score.
     */
    public AS60xUtil.IdentifyRet doIdentify() {
        int resultCode = -1, pageId = 0, matchScore = 0;
        AS60xUtil.IdentifyRet identifyRet = null;
        byte[] ackPacket = null;
        ackPacket = sendCmd(AS60xUtil.PS_Identify, AS60xUtil.AckParaDataLen_Identify);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_Identify)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] paraData = AS60xUtil.getParaData(ackPacket);
                pageId = OdmUtil.bytesToIntBe(paraData, 0, 2);
                matchScore = OdmUtil.bytesToIntBe(paraData, 2, 4);
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        identifyRet = new AS60xUtil.IdentifyRet(resultCode, pageId, matchScore);
        return identifyRet;
    }

    /**
     * The password goes out as 4 big-endian bytes; 0x12345678 becomes 12 34 56 78. doVfyPwd uses
     * the same encoding.
     */
    public int doSetPwd(int passwd) {
        byte[] paraData = new byte[4];
        OdmUtil.byteArraySetIntBe(paraData, passwd, 0);
        return sendActionCmd(AS60xUtil.PS_SetPwd, paraData);
    }

    public int doVfyPwd(int passwd) {
        byte[] paraData = new byte[4];
        OdmUtil.byteArraySetIntBe(paraData, passwd, 0);
        return sendActionCmd(AS60xUtil.PS_VfyPwd, paraData);
    }

    /**
     * Uses the 50 ms quick timeout, so 5 polls. Only the 32-bit code is returned, and it is 0 on
     * any failure, which a caller cannot tell apart from a code of 0.
     */
    public int doGetRandomCode() {
        int resultCode = -1, randomCode = 0;
        byte[] ackPacket = null;
        ackPacket = sendCmd(AS60xUtil.PS_GetRandomCode, AS60xUtil.AckParaDataLen_GetRandomCode,
                ACK_QUICK_TIMEOUT);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_GetRandomCode)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] paraData = AS60xUtil.getParaData(ackPacket);
                randomCode = OdmUtil.bytesToIntBe(paraData, 0, 4);
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }

        return randomCode;
    }

    /**
     * Sends the new address as 4 big-endian bytes but leaves mIcAddr unchanged, so later packets
     * keep the old address until deviceInit reads SysPara again.
     */
    public int doSetChipAddr(int icAddr) {
        byte[] paraData = new byte[4];
        OdmUtil.byteArraySetIntBe(paraData, icAddr, 0);
        return sendActionCmd(AS60xUtil.PS_SetChipAddr, paraData);
    }

    /**
     * readSysInfo parses the Flash_Info_Page_Size bytes this streams back.
     */
    public byte[] doReadINFpage() {
        return sendAckDataCmd(AS60xUtil.PS_ReadINFpage, null, AS60xUtil.Flash_Info_Page_Size);
    }

    /**
     * The single parameter byte is 1 to enable and 0 to disable.
     */
    public int doPortControl(boolean enable) {
        byte[] paraData = new byte[1];
        if (enable) {
            OdmUtil.byteArraySetByte(paraData, 1, 0);
        } else {
            OdmUtil.byteArraySetByte(paraData, 0, 0);
        }
        return sendActionCmd(AS60xUtil.PS_PortControl, paraData);
    }

    /**
     * noteData must be exactly Notepad_File_Size bytes. It travels inside the command packet after
     * the file id, not as data packets.
     */
    public int doWriteNotepad(int fileId, byte[] noteData) {
        if (noteData == null || noteData.length != AS60xUtil.Notepad_File_Size) {
            return AS60xUtil.RetCode_ParamInvalid;
        }
        byte[] paraData = new byte[1 + noteData.length];
        OdmUtil.byteArraySetByte(paraData, fileId, 0);
        OdmUtil.byteArraySetBytes(paraData, noteData, 1);
        return sendActionCmd(AS60xUtil.PS_WriteNotepad, paraData);
    }

    /**
     * The note comes back as streamed data packets rather than as ack parameters.
     */
    public byte[] doReadNotepad(int fileId) {
        byte[] paraData = new byte[1];
        OdmUtil.byteArraySetByte(paraData, fileId, 0);
        return sendAckDataCmd(AS60xUtil.PS_ReadNotepad, paraData, AS60xUtil.Notepad_File_Size);
    }

    /**
     * Only modes 0 and 1 are sent; others return RetCode_ParamInvalid.
     */
    public int doBurnCode(int mode, byte[] codeData) {
        if (mode != AS60xUtil.BurnCode_Mode_UpdateInfo
                && mode != AS60xUtil.BurnCode_Mode_UpdateAll) {
            return AS60xUtil.RetCode_ParamInvalid;
        }
        byte[] paraData = new byte[1];
        OdmUtil.byteArraySetByte(paraData, mode, 0);
        // codeData is streamed in data-size chunks once the mode is accepted.
        return sendWithDataCmd(AS60xUtil.PS_BurnCode, paraData, codeData);
    }

    /**
     * Parameters and reply are laid out as in doSearch, but failure leaves pageId and score at -1
     * instead of 0.
     */
    public AS60xUtil.SearchRet doHighSpeedSearch(int bufferId, int startPage, int pageNum) {
        int resultCode = -1, pageId = -1, matchScore = -1;
        AS60xUtil.SearchRet searchRet = null;
        byte[] paraData = new byte[5];
        byte[] ackPacket = null;

        OdmUtil.byteArraySetByte(paraData, bufferId, 0);
        OdmUtil.byteArraySetWordBe(paraData, startPage, 1);
        OdmUtil.byteArraySetWordBe(paraData, pageNum, 3);
        ackPacket = sendCmd(AS60xUtil.PS_HighSpeedSearch, paraData,
                AS60xUtil.AckParaDataLen_HighSpeedSearch);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_HighSpeedSearch)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] ackParaData = AS60xUtil.getParaData(ackPacket);
                pageId = OdmUtil.bytesToIntBe(ackParaData, 0, 2);
                matchScore = OdmUtil.bytesToIntBe(ackParaData, 2, 4);
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        searchRet = new AS60xUtil.SearchRet(resultCode, pageId, matchScore);
        return searchRet;
    }

    public int doGenBinImage(int binImgType) {
        byte[] paraData = new byte[1];
        OdmUtil.byteArraySetByte(paraData, binImgType, 0);
        return sendActionCmd(AS60xUtil.PS_GenBinImage, paraData);
    }

    /**
     * Uses the quick timeout and returns -1 for every failure, including a non-OK code, so
     * handshake can treat any non-negative value as a live link.
     */
    public int doValidTempleteNum() {
        int resultCode = -1, validNum = 0;
        byte[] ackPacket = null;
        ackPacket = sendCmd(AS60xUtil.PS_ValidTempleteNum,
                AS60xUtil.AckParaDataLen_ValidTempleteNum, ACK_QUICK_TIMEOUT);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_ValidTempleteNum)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] ackParaData = AS60xUtil.getParaData(ackPacket);
                validNum = OdmUtil.bytesToIntBe(ackParaData, 0, 2);
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        if (resultCode != AS60xUtil.RetCode_OK) {
            validNum = -1;
        }
        return validNum;
    }

    /**
     * Parameters are the pin id and status bytes. Only the result code is returned.
     */
    public int doUserGPIOCommand(int gpioPinId, int status) {
        int resultCode = -1, statusRet = -1;
        byte[] paraData = new byte[2];
        byte[] ackPacket = null;
        OdmUtil.byteArraySetByte(paraData, gpioPinId, 0);
        OdmUtil.byteArraySetByte(paraData, status, 1);

        ackPacket = sendCmd(AS60xUtil.PS_UserGPIOCommand, paraData,
                AS60xUtil.AckParaDataLen_UserGPIOCommand);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_UserGPIOCommand)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                byte[] ackParaData = AS60xUtil.getParaData(ackPacket);
                statusRet = ackParaData[0] & 0xff;
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        return resultCode;
    }

    /**
     * Ids outside IndexTable_Id_0 to IndexTable_Id_3 return null with no I/O. The table arrives as
     * the ack's parameter data, not as streamed packets.
     */
    public byte[] doReadIndexTable(int tableId) {
        if (tableId < AS60xUtil.IndexTable_Id_0 || tableId > AS60xUtil.IndexTable_Id_3) {
            return null;
        }
        int resultCode = -1;
        byte[] tableData = null, paraData = new byte[1];
        byte[] ackPacket = null;

        OdmUtil.byteArraySetByte(paraData, tableId, 0);
        ackPacket = sendCmd(AS60xUtil.PS_ReadIndexTable, paraData,
                AS60xUtil.AckParaDataLen_ReadIndexTable);
        if (AS60xUtil.isExpectAckPacket(ackPacket, AS60xUtil.AckParaDataLen_ReadIndexTable)) {
            resultCode = AS60xUtil.getResultCode(ackPacket);
            if (resultCode == AS60xUtil.RetCode_OK) {
                tableData = AS60xUtil.getParaData(ackPacket);
            }
        } else {
            resultCode = AS60xUtil.RetCode_AckTimeout;
        }
        return tableData;
    }

    /**
     * Reads the info page over the tty and hands the bytes, or null, to SysInfo.parseFromINFPage.
     */
    public AS60xUtil.SysInfo readSysInfo() {
        AS60xUtil.SysInfo sysInfo = null;
        byte[] infoData = doReadINFpage();
        sysInfo = AS60xUtil.SysInfo.parseFromINFPage(infoData);
        return sysInfo;
    }

    /**
     * Burns a Flash_Info_Page_Size buffer of zero bytes in update-all mode, streamed like any
     * other burn.
     */
    public int eraseFlash() {
        int ret = -1;
        byte[] pageData = new byte[AS60xUtil.Flash_Info_Page_Size];
        ret = doBurnCode(AS60xUtil.BurnCode_Mode_UpdateAll, pageData);
        return ret;
    }

    /**
     * The rate must be a multiple of Base_BaudRate and no more than Max_BaudRate. The register
     * gets the multiplier, so a rate of 6 × Base_BaudRate writes 6. The tty is not reopened and
     * mBaudRate is not changed; deviceOpen must be called with the new rate.
     */
    public int setBaudRate(int rate) {
        int ret = -1;
        if (rate % AS60xUtil.Base_BaudRate != 0
                || rate > AS60xUtil.Max_BaudRate) {
            return AS60xUtil.RetCode_ParamInvalid;
        }
        ret = doWriteReg(AS60xUtil.WriteReg_RegBaudRate,
                rate / AS60xUtil.Base_BaudRate);
        return ret;
    }

    /**
     * Only levels 1 to 5 are sent; others return RetCode_ParamInvalid without any I/O.
     */
    public int setCmpLevel(int level) {
        int ret = -1;
        if (level < AS60xUtil.CmpLevel_1 || level > AS60xUtil.CmpLevel_5) {
            return AS60xUtil.RetCode_ParamInvalid;
        }
        ret = doWriteReg(AS60xUtil.WriteReg_RegCmpLevel, level);
        return ret;
    }

    /**
     * Any value between SysPara_DataSize32 and SysPara_DataSize256 inclusive is written as is.
     * getDataSize keeps returning the cached value until the info page is read again.
     */
    public int setDataSize(int size) {
        int ret = -1;
        if (size < AS60xUtil.SysPara_DataSize32
                || size > AS60xUtil.SysPara_DataSize256) {
            return AS60xUtil.RetCode_ParamInvalid;
        }
        ret = doWriteReg(AS60xUtil.WriteReg_RegDataSize, size);
        return ret;
    }

}
