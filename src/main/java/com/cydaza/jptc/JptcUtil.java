package com.cydaza.jptc;

/**
 * Command byte sequences and parameter constants for the printer. Arrays whose names end in n, nL,
 * nH or nK hold only the command prefix, and the caller appends the parameter bytes.
 */
public class JptcUtil
{
    public static final int ERR_PARAM_NORMAL = -1;
    public static final int ERR_PARAM_INVALID = -2;
    public static final int ERR_TEXT_INVALID = -3;

    /* BASIC CMD */
    public static final byte[] CMD_ESC_AT = new byte[] { 0x1b, 0x40 }; // ESC @
    public static final byte[] CMD_FF = new byte[] { 12 };
    public static final byte[] CMD_SO = new byte[] { 14 };
    public static final byte[] CMD_LF = new byte[] { 10 };
    public static final byte[] CMD_CR = new byte[] { 13 };
    public static final byte[] CMD_ESC_J_n = new byte[] { 0x1b, 0x4a };// 1B4A n
    public static final byte[] CMD_ESC_d_n = new byte[] { 0x1b, 0x64 };// 1B 64n
    public static final byte[] CMD_HT = new byte[] { 9 };
    public static final byte[] FS_END = new byte[] { 0 };

    /* FS CMD */
    public static final byte[] CMD_FS_U_nL_nH = new byte[] { 0x1c, 0x55 };// 1CU n*2

    /* ESC ! n CMD MODE */
    public static final int MODE_FONT_SMALL_MARK = 0x01;
    public static final int MODE_FONT_BLOD_MARK = 0x08;
    public static final int MODE_DOUBLE_HEIGHT_MARK = 0x10;
    public static final int MODE_DOUBLE_WIDTH_MARK = 0x20;
    public static final int MODE_UNDERLINE_MARK = 0x80;
    /**
     * The MODE_*_MARK values are separate bits that can be OR-ed into the single n byte. For
     * example, double height plus double width is 0x10 | 0x20 = 0x30.
     */
    public static final byte[] CMD_ESC_EXCLN_n = new byte[] { 0x1b, 0x21 };// ESC

    // !

    /* GS ! n ENLARGE */
    public static final int ENLARGE_w1_h1 = 0;
    public static final int ENLARGE_w1_h2 = 1;
    public static final int ENLARGE_w2_h1 = 16;
    public static final int ENLARGE_w2_h2 = 17;
    /**
     * In the ENLARGE_* values the high nibble selects double width and the low nibble double
     * height, so w2_h2 is 0x10 | 0x01 = 17.
     */
    public static final byte[] CMD_GS_EXCLN_n = new byte[] { 0x1d, 0x21 };// GS !
    // n

    /* ESC M n FONT */
    public static final int FONT_ASCII_12x24 = 0;
    public static final int FONT_ASCII_8x24 = 1;
    public static final int FONT_GB_24x24 = 16;
    public static final int FONT_GB_16x16 = 17;
    public static final int FONT_BIG5_24x24 = 18;
    public static final int FONT_BIG5_16x16 = 19;
    /**
     * A FONT_* value is sent as the n byte after this prefix.
     */
    public static final byte[] CMD_ESC_M_n = new byte[] { 0x1b, 0x4d };// ESC M
    // n

    /* ESC - n UNDERLINE */
    public static final int UNDERLINE_NONE = 0;
    public static final int UNDERLINE_1_POINT = 1;
    public static final int UNDERLINE_2_POINTS = 2;
    /**
     * An UNDERLINE_* value is sent as the n byte after this prefix.
     */
    public static final byte[] CMD_ESC_SUB_n = new byte[] { 0x1b, 0x2d };// ESC -
    // n

    /* ESC E n */
    public static final byte[] CMD_ESC_E_n = new byte[] { 0x1b, 0x45 };// ESC E n

    /* ESC G n */
    public static final byte[] CMD_ESC_G_n = new byte[] { 0x1b, 0x47 };// ESC G n

    /* ESC B n */
    public static final byte[] CMD_ESC_B_n = new byte[] { 0x1b, 0x42 };// ESC B n

    /* ESC V n ROTATE */
    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 1;
    public static final int ROTATE_180 = 2;
    public static final int ROTATE_270 = 3;
    /**
     * A ROTATE_* value is sent as the n byte; 0 to 3 cover the four quarter turns.
     */
    public static final byte[] CMD_ESC_V_n = new byte[] { 0x1b, 0x56 };// 1B56 n

    /* ESC $ nL nH */
    public static final byte[] CMD_ESC_$_nl_nH = new byte[] { 0x1b, 0x24 };// 1B
    // 24
    // nl
    // nH
    public static final byte ESC_NULL = 0x00;

    /* ESC D n1 ... nk */
    public static final byte[] CMD_ESC_D_n1_nK = new byte[] { 0x1b, 0x44 };// 1B
    // 44
    // n1
    // ... nk

    /* ESC 2 */
    public static final byte[] CMD_ESC_2 = new byte[] { 0x1b, 0x32 }; // 1b 32

    /* ESC 3 n */
    public static final byte[] CMD_ESC_3_n = new byte[] { 0x1b, 0x33 }; // 1b 33
                                                                        // n

    /* ESC SP n */
    public static final byte[] CMD_ESC_SP_n = new byte[] { 0x1b, 0x20 }; // 1b 20
    // n

    /* ESC a n */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    /**
     * An ALIGN_* value is sent as the n byte after this prefix.
     */
    public static final byte[] CMD_ESC_a_n = new byte[] { 0x1b, 0x61 };// 1B 61
    // n

    /* GS L nl nH */
    public static final byte[] CMD_GS_L_nL_nH = new byte[] { 0x1d, 0x4c };// 1D
    // 4C
    // nl
    // nH
}
