package com.cydaza.fm1930;

import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

import java.util.Arrays;

public class FM1930Device {
    private static final String TAG = "FM1930Device";

    /* Reset pulse millis */
    private static final int RESET_MILLIS = 10;
    /* Hardware init wait millis */
    private static final int HW_INIT_MILLIS = 100;

    private MiscDevice mMiscDev;
    private TtyDevice mTtyDev;

    private boolean mEnabled = false;
    private boolean mOpened = false;
    private int mRate = 19200;

    public FM1930Device() {
        this("/dev/ttyMSM1");
    }

    public FM1930Device(String ttyDev) {
        mMiscDev = new MiscDevice("/dev/fm1930", 0x4D);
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

    private int powerOn() {
        int ret = -1;
        ret = mMiscDev.setPinHigh(0);
        if (ret == 0) {
            ret = mMiscDev.setPinLow(1);
        }
        OdmUtil.delayms(RESET_MILLIS);
        if (ret == 0) {
            ret = mMiscDev.setPinHigh(1);
        }
        OdmUtil.delayms(RESET_MILLIS);
        if (ret == 0) {
            ret = mMiscDev.setPinLow(1);
        }
        OdmUtil.delayms(HW_INIT_MILLIS);

        return ret;
    }

    private int powerOff() {
        int ret = -1;
        ret = mMiscDev.setPinLow(0);
        if (ret == 0) {
            ret = mMiscDev.setPinLow(1);
        }
        return ret;
    }

    /**
     * Enable device
     * 
     * Power on device
     */
    public int deviceEnable() {
        int ret = -1;

        if (!mEnabled) {
            ret = powerOn();
            mEnabled = (ret == 0);
        }

        return ret;
    }

    /**
     * Disable device
     * 
     * Power off device
     */
    public int deviceDisable() {
        int ret = -1;

        if (mEnabled) {
            ret = powerOff();
            mEnabled = (ret != 0);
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
        int ret = -1;

        if (cmd.length == mTtyDev.ttyWrite(cmd)) {
            ret = 0;
        }

        return ret;
    }

    /**
     * Send command and wait ACK data
     * 
     * @param cmd
     *            command data
     * @param reqAckLen
     *            expect ACK data length
     * @param timeoutMillis
     *            milliseconds for ACK.
     */
    public byte[] sendCmdWithAck(byte[] cmd, int reqAckLen, int timeoutMillis) {
        byte[] ackData = null;
        byte[] readBuf = new byte[FM1930Util.READ_BUF_SIZE];
        int readLen = 0;
        int readCnt = timeoutMillis / FM1930Util.READ_WAIT_MILLIS;

        /* Read out data, avoid to match wrong ACK data */
        readLen = mTtyDev.ttyRead(readBuf);
        if (readLen > 0) {
            Log.w(TAG, "skip data length: " + readLen);
        }

        readLen = 0;

        if (0 == sendCmd(cmd)) {
            /* Read out ACK data */
            for (int i = 0; i < readCnt; i++) {
                OdmUtil.delayms(FM1930Util.READ_WAIT_MILLIS);
                /* Append each chunk behind the data already read */
                int len = mTtyDev.ttyRead(readBuf, readLen, readBuf.length - readLen);
                if (len > 0) {
                    readLen += len;
                }
                if (readLen >= reqAckLen) {
                    ackData = Arrays.copyOf(readBuf, reqAckLen);
                    break;
                }
            }
        }

        return ackData;
    }

    public byte[] sendCmdWithAck(byte[] cmd, int ackLen) {
        return sendCmdWithAck(cmd, ackLen, FM1930Util.NORMAL_ACK_TIMEOUT_MILLIS);
    }

    public byte[] sendSwReset() {
        return sendCmdWithAck(FM1930Util.Cmd_Reset, FM1930Util.RetLen_Reset);
    }

    public byte[] sendGetVersion() {
        return sendCmdWithAck(FM1930Util.Cmd_GetVersion,
                FM1930Util.RetLen_GetVersion);
    }

    public byte[] sendGetCrc() {
        return sendCmdWithAck(FM1930Util.Cmd_GetCrc, FM1930Util.RetLen_GetCrc);
    }

    public int sendBackToBoot() {
        return sendCmd(FM1930Util.Cmd_BackToBoot);
    }

    public byte[] sendBootGetAppCrc() {
        return sendCmdWithAck(FM1930Util.Cmd_BootGetAppCrc,
                FM1930Util.RetLen_BootGetAppCrc);
    }

    public byte[] sendV1BootRunApp() {
        return sendCmdWithAck(FM1930Util.Cmd_V1BootRunApp,
                FM1930Util.RetLen_V1BootRunApp);
    }

    public byte[] sendV2BootRunApp() {
        return sendCmdWithAck(FM1930Util.Cmd_V2BootRunApp,
                FM1930Util.RetLen_V2BootRunApp);
    }

    public byte[] sendV2BootReset() {
        return sendCmdWithAck(FM1930Util.Cmd_V2BootReset,
                FM1930Util.RetLen_V2BootReset);
    }
}
