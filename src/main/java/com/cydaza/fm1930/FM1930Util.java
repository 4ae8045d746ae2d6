/*
 * Holds the one-byte commands, the expected reply lengths and the poll timings that FM1930Device
 * uses: it writes a command, then polls the serial port until the reply length is reached or the
 * polls run out.
 */
package com.cydaza.fm1930;

public class FM1930Util {
    private static final String TAG = "FM1930Util";

    public static final int READ_BUF_SIZE = 256;
    public static final int READ_WAIT_MILLIS = 10;
    /**
     * Because READ_WAIT_MILLIS is 10 ms, this default gives 200 / 10 = 20 polls of 10 ms each.
     */
    public static final int NORMAL_ACK_TIMEOUT_MILLIS = 200;

    public static final byte[] Cmd_Reset = {0x01};
    public static final byte[] Cmd_GetVersion = {0x02};
    public static final byte[] Cmd_GetCrc = {0x03};
    public static final byte[] Cmd_BackToBoot = {0x04};
    public static final byte[] Cmd_BootGetAppCrc = {0x05};
    public static final byte[] Cmd_V1BootRunApp = {0x06};
    public static final byte[] Cmd_V2BootRunApp = {0x07};
    public static final byte[] Cmd_V2BootReset = {0x08};

    public static final int RetLen_Reset = 4;
    public static final int RetLen_GetVersion = 8;
    public static final int RetLen_GetCrc = 7;
    /**
     * A reply length of 0 matches sendBackToBoot, which sends with sendCmd and does not wait for a
     * reply.
     */
    public static final int RetLen_BackToBoot = 0;
    public static final int RetLen_BootGetAppCrc = 12;
    public static final int RetLen_V1BootRunApp = 12;
    public static final int RetLen_V2BootRunApp = 12;
    public static final int RetLen_V2BootReset = 12;
}
