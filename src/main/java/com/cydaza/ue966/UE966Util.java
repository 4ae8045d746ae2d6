/*
 * Builds and checks the framed byte packets exchanged with a barcode scanner, and holds the
 * opcode, parameter-number and option constants that go into them. A packet is a length byte, an
 * opcode, a source type and a status byte, then optional data and a two-byte checksum.
 * getCmdPacket assembles one and closes it with fillChecksum. On the receive side, getPacketOpcode
 * validates length and checksum before parseDecodeData or parseReplyRevision read the payload, and
 * the revision getters pick fields out of parseReplyRevision's result by position. Nothing is
 * stored between calls, and callers must pass the real byte count when a buffer is larger than the
 * packet in it.
 */
package com.cydaza.ue966;

import android.util.Log;

import com.cydaza.OdmUtil;

/**
 * Every member is static, so the class is used through its name and no instance is ever needed.
 */
public class UE966Util {

    /**
     * Tag for every Log call below: checksum mismatches are logged at warning level and parse
     * results at debug level.
     */
    private final static String TAG = "UE966Util";
    private final static boolean DEBUG = true;

    public final static int RET_SUCCESS = 0;
    public final static int RET_FAILED = -1;

    //-----------------------------------------------------------------------
    //  Definations related to scanner data and packets.
    //-----------------------------------------------------------------------
    public final static int MAX_COMMAND_LENGTH = 256;
    /**
     * Matches the four header bytes at indices 0 to 3 that come before any data, which is why
     * PcktIdDataStart is 4.
     */
    public final static int MIN_COMMAND_LENGTH = 4;
    public final static int PACKET_CHECKSUM_LENGTH = 2;
    /**
     * 256 + 2 = 258 bytes; getCmdPacket does not check its data against this bound.
     */
    public final static int MAX_PACKET_LENGTH = MAX_COMMAND_LENGTH + PACKET_CHECKSUM_LENGTH;
    /**
     * Four header bytes plus two checksum bytes, i.e. a packet with no data. The validity checks
     * reject anything shorter before reading the checksum, which keeps the index length - 2 from
     * going negative.
     */
    public final static int MIN_PACKET_LENGTH = 6;
    /**
     * Large enough for the biggest packet (258 bytes). A read usually fills only part of it, which
     * is why the methods below take an explicit length.
     */
    public final static int READ_BUF_LENGTH = MAX_PACKET_LENGTH;

    //-----------------------------------------------------------------------
    //  Baud rate options.
    //-----------------------------------------------------------------------
    public final static int B300 = 300;
    public final static int B600 = 600;
    public final static int B1200 = 1200;
    public final static int B2400 = 2400;
    public final static int B4800 = 4800;
    public final static int B9600 = 9600;
    public final static int B19200 = 19200;
    public final static int B38400 = 38400;

    //-----------------------------------------------------------------------
    //  Scanner operations.
    //-----------------------------------------------------------------------
    public final static int NORMAL_CMD_ACK_WAIT = 100; //ms
    public final static int GET_PARAM_ACK_WAIT = 100;  //ms
    public final static int GET_ALL_PARAM_ACK_WAIT = 300;  //ms
    public final static int POWER_ON_ACK_WAIT = 300; //ms
    public final static int MAX_CMD_ACK_WAIT = 1000;  //ms

    /**
     * Equal to MIN_PACKET_LENGTH, so an acknowledgement of this size carries no data bytes between
     * header and checksum.
     */
    public final static int CMD_ACK_LENGTH = 6;
    /**
     * Three bytes more than the 6-byte minimum, i.e. data at indices 4, 5 and 6 before the
     * checksum.
     */
    public final static int MIN_GET_PARAM_LENGTH = 9;

    //-----------------------------------------------------------------------
    //  TYPE - Byte 2 of standard command packet
    //-----------------------------------------------------------------------
    public final static int TYPE_DECODER = 0x00;
    public final static int TYPE_HOST = 0x04;

    //-----------------------------------------------------------------------
    //  Opcodes - Byte 1 of standard command packet
    //-----------------------------------------------------------------------
    public final static int AIM_OFF = 0xC4;
    public final static int AIM_ON = 0xC5;
    public final static int BEEP = 0xE6;
    public final static int CMD_ACK = 0xD0;
    public final static int CMD_NAK = 0xD1;
    public final static int CUSTOM_DEFAULTS = 0x12;
    public final static int DECODE_DATA = 0xF3;
    public final static int EVENT = 0xF6;
    public final static int LED_OFF = 0xE8;
    public final static int LED_ON = 0xE7;
    public final static int PARAM_DEFAULTS = 0xC8;
    public final static int PARAM_REQUEST = 0xC7;
    public final static int PARAM_SEND = 0xC6;
    public final static int REPLY_REVISION = 0xA4;
    public final static int REQUEST_REVISION = 0xA3;
    public final static int SCAN_DISABLE = 0xEA;
    public final static int SCAN_ENABLE = 0xE9;
    public final static int SLEEP = 0xEB;
    public final static int START_DECODE = 0xE4;
    public final static int STOP_DECODE = 0xE5;

    /**
     * 0x00 matches none of the opcodes above. getPacketOpcode returns it for null, short or
     * bad-checksum input, and also for a valid packet whose byte 1 is 0, so the two cases look the
     * same to a caller.
     */
    public final static int OPCODE_UNKNOW = 0x00;

    //-----------------------------------------------------------------------
    //  S/N parameter options - Byte 4 of standard command packet
    //-----------------------------------------------------------------------
    public static final int PARAM_NUM_ALL = 0xFE;

    //-----------------------------------------------------------------------
    //  Parameter send options - Byte 3 of standard command packet
    //-----------------------------------------------------------------------
    public static final int STATUS_TEMPORARY = 0x00;
    public static final int STATUS_PERMANENT = 0x08;

    //-----------------------------------------------------------------------
    //  Event options - Byte 4 of some command packet
    //-----------------------------------------------------------------------
    public static final int NO_BEEP_REQUIRED = 0xFF;

    //-----------------------------------------------------------------------
    //  Packet Constants - indices
    //-----------------------------------------------------------------------
    public final static int PcktIdLength = 0;
    public final static int PcktIdOpcode = 1;
    public final static int PcktIdMsgSource = 2;
    public final static int PcktIdStatus = 3;
    public final static int PcktIdDataStart = 4;
    /**
     * Same position as PcktIdDataStart, so parseReplyRevision's payload starts right after the
     * header.
     */
    public final static int PcktIdReplyRvsnStart = 4;
    /**
     * One past the header, so parseDecodeData leaves out byte 4 and starts its text at byte 5.
     */
    public final static int PcktIdDecodeDataStart = 5;

    /**
     * The getters below return a field only when parseReplyRevision produced exactly this many
     * pieces.
     */
    public final static int ReplyRevisionCount = 4;

    //-----------------------------------------------------------------------
    //  IMAGER MODE
    //-----------------------------------------------------------------------
    public static final int ParamNumPowerMode = 0x80;
    public final static int PowerMode_Continuous = 0x00;
    public final static int PowerMode_Low = 0x01;

    //-----------------------------------------------------------------------
    //  LASER ON TIME MODE
    //-----------------------------------------------------------------------
    public static final int ParamNumLaserOnTime = 0x88;
    public static final int ParamNumAimDuration = 0xED;

    //-----------------------------------------------------------------------
    //  SAME SYMBOL TIMEOUT
    //-----------------------------------------------------------------------
    public static final int ParamNumSameSymbolTimeOut = 0x89;

    //-----------------------------------------------------------------------
    //  TRIGGER MODES
    //-----------------------------------------------------------------------
    public static final int ParamNumTiggerMode = 0x8A;
    public final static int TiggerMode_Level = 0x00;
    public final static int TiggerMode_Pulse = 0x02;
    public final static int TiggerMode_Continuous = 0x04;
    public final static int TiggerMode_Blinking = 0x07;
    public final static int TiggerMode_Host = 0x08;

    //-----------------------------------------------------------------------
    //  BAUD RATE OPTIONS
    //-----------------------------------------------------------------------
    public static final int ParamNumBaudRate = 0x9C;
    public final static int BaudRate_300 = 0x01;
    public final static int BaudRate_600 = 0x02;
    public final static int BaudRate_1200 = 0x03;
    public final static int BaudRate_2400 = 0x04;
    public final static int BaudRate_4800 = 0x05;
    public final static int BaudRate_9600 = 0x06;
    public final static int BaudRate_19200 = 0x07;
    public final static int BaudRate_38400 = 0x08;

    //-----------------------------------------------------------------------
    //  DECODE DATA PACKET FORMAT
    //-----------------------------------------------------------------------
    public static final int ParamNumDecodeDataPacketFormat = 0xEE;
    public final static int PacketFormat_RawDecodeData = 0x00;
    public final static int PacketFormat_PacketedDecodeData = 0x01;

    //-----------------------------------------------------------------------
    //  UPC/EAN SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int UPC_A = 0x01;
    public final static int UPC_A_ENABLE = 0x01;
    public final static int UPC_A_DISABLE = 0x00;

    public static final int UPC_E = 0x02;
    public final static int UPC_E_ENABLE = 0x01;
    public final static int UPC_E_DISABLE = 0x00;

    public static final int UPC_E1 = 0x0C;
    public final static int UPC_E1_ENABLE = 0x01;
    public final static int UPC_E1_DISABLE = 0x00;

    public static final int EAN_8 = 0x04;
    public final static int EAN_8_ENABLE = 0x01;
    public final static int EAN_8_DISABLE = 0x00;

    public static final int EAN_13 = 0x03;
    public final static int EAN_13_ENABLE = 0x01;
    public final static int EAN_13_DISABLE = 0x00;

    public static final int BOOKLAND_EAN = 0x53;
    public final static int BOOKLAND_EAN_ENABLE = 0x01;
    public final static int BOOKLAND_EAN_DISABLE = 0x00;

    public static final int DECODE_UPC_EAN_SUPPLEMENTALS = 0x10;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_IGNORE = 0x00;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_DECODE = 0x01;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_AUTODISCRIMINATE = 0x02;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_ENABLE_SMART = 0x03;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_ENABLE_378_379 = 0x04;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_ENABLE_978_979 = 0x05;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_ENABLE_977 = 0x07;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_ENABLE_414_419_434_439 = 0x06;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_ENABLE_491 = 0x08;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_USER_PROGRAMMABLE_TYPE_1 = 0x09;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_USER_PROGRAMMABLE_TYPE_1_AND_2 = 0x0A;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_SMART_PLUS_USER_1 = 0x0B;
    public final static int DECODE_UPC_EAN_SUPPLEMENTALS_SMART_PLUS_USER_1_AND_2 = 0x0C;

    public static final int TRANSMIT_UPC_A_CHECK_DIGIT = 0x28;
    public final static int TRANSMIT_UPC_A_CHECK_DIGIT_ENABLE = 0x01;
    public final static int TRANSMIT_UPC_A_CHECK_DIGIT_DISABLE = 0x00;

    public static final int TRANSMIT_UPC_E_CHECK_DIGIT = 0x29;
    public final static int TRANSMIT_UPC_E_CHECK_DIGIT_ENABLE = 0x01;
    public final static int TRANSMIT_UPC_E_CHECK_DIGIT_DISABLE = 0x00;

    public static final int TRANSMIT_UPC_E1_CHECK_DIGIT = 0x2A;
    public final static int TRANSMIT_UPC_E1_CHECK_DIGIT_ENABLE = 0x01;
    public final static int TRANSMIT_UPC_E1_CHECK_DIGIT_DISABLE = 0x00;

    public static final int CONVERT_UPC_E_TO_A = 0x25;
    public final static int CONVERT_UPC_E_TO_A_ENABLE = 0x01;
    public final static int CONVERT_UPC_E_TO_A_DISABLE = 0x00;

    public static final int CONVERT_UPC_E1_TO_A = 0x26;
    public final static int CONVERT_UPC_E1_TO_A_ENABLE = 0x01;
    public final static int CONVERT_UPC_E1_TO_A_DISABLE = 0x00;

    public static final int EAN_8_ZERO_EXTEND = 0x27;
    public final static int EAN_8_ZERO_EXTEND_ENABLE = 0x01;
    public final static int EAN_8_ZERO_EXTEND_DISABLE = 0x00;

    /**
     * A two-byte parameter number is kept as a byte array, so unlike the int numbers it cannot be
     * written into a single data byte. Its option values are plain 0 and 1.
     */
    public static final byte[] BOOKLAND_ISBN_FORMAT = {(byte) 0xF1, (byte) 0x40};
    public final static int BOOKLAND_ISBN_FORMAT_10 = 0;
    public final static int BOOKLAND_ISBN_FORMAT_13 = 1;

    public static final int CONVERT_EAN_8_TO_EAN_13 = 0xE0;
    public final static int CONVERT_EAN_8_TO_EAN_13_TYPE_IS_EAN_13 = 0x00;
    public final static int CONVERT_EAN_8_TO_EAN_13_TYPE_IS_EAN_8 = 0x01;

    public static final int UPC_EAN_SECURITY_LEVEL = 0x4D;
    public final static int UPC_EAN_SECURITY_LEVEL_0 = 0x00;
    public final static int UPC_EAN_SECURITY_LEVEL_1 = 0x01;
    public final static int UPC_EAN_SECURITY_LEVEL_2 = 0x02;
    public final static int UPC_EAN_SECURITY_LEVEL_3 = 0x03;

    public static final int UCC_COUPON_EXTENDED_CODE = 0x55;
    public final static int UCC_COUPON_EXTENDED_CODE_ENABLE = 0x01;
    public final static int UCC_COUPON_EXTENDED_CODE_DISABLE = 0x00;

    //-----------------------------------------------------------------------
    //  CODE 128 SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int CODE128 = 0x08;
    public final static int CODE128_ENABLE = 0x01;
    public final static int CODE128_DISABLE = 0x00;

    public static final int UCC_EAN128 = 0x0E;
    public final static int UCC_EAN128_ENABLE = 0x01;
    public final static int UCC_EAN128_DISABLE = 0x00;

    public static final int ISBT128 = 0x54;
    public final static int ISBT128_ENABLE = 0x01;
    public final static int ISBT128_DISABLE = 0x00;

    //-----------------------------------------------------------------------
    //  CODE 39 SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int CODE39 = 0x00;
    public final static int CODE39_ENABLE = 0x01;
    public final static int CODE39_DISABLE = 0x00;

    public static final int TRIOPTIC_CODE39 = 0x0D;
    public final static int TRIOPTIC_CODE39_ENABLE = 0x01;
    public final static int TRIOPTIC_CODE39_DISABLE = 0x00;

    public static final int CONVERT_CODE39_TO_CODE32 = 0x56;
    public final static int CONVERT_CODE39_TO_CODE32_ENABLE = 0x01;
    public final static int CONVERT_CODE39_TO_CODE32_DISABLE = 0x00;

    public static final int CODE32_PREFIX = 0xE7;
    public final static int CODE32_PREFIX_ENABLE = 0x01;
    public final static int CODE32_PREFIX_DISABLE = 0x00;

    public static final int CODE39_MIN_LENGTH = 0x12;
    public final static int CODE39_MIN_LENGTH_DEF = 0x02;

    public static final int CODE39_MAX_LENGTH = 0x13;
    public final static int CODE39_MAX_LENGTH_DEF = 0x37;

    public static final int CODE39_CHECK_DIGIT_VERIFICATION = 0x30;
    public final static int CODE39_CHECK_DIGIT_VERIFICATION_ENABLE = 0x01;
    public final static int CODE39_CHECK_DIGIT_VERIFICATION_DISABLE = 0x00;

    public static final int TRANSMIT_CODE39_CHECK_DIGIT = 0x2B;
    public final static int TRANSMIT_CODE39_CHECK_DIGIT_ENABLE = 0x01;
    public final static int TRANSMIT_CODE39_CHECK_DIGIT_DISABLE = 0x00;

    public static final int CODE39_FULL_ASCII_CONVERSION = 0x11;
    public final static int CODE39_FULL_ASCII_CONVERSION_ENABLE = 0x01;
    public final static int CODE39_FULL_ASCII_CONVERSION_DISABLE = 0x00;

    //-----------------------------------------------------------------------
    //  CODE 93 SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int CODE93 = 0x09;
    public final static int CODE93_ENABLE = 0x01;
    public final static int CODE93_DISABLE = 0x00;

    public static final int CODE93_MIN_LENGTH = 0x1A;
    public final static int CODE93_MIN_LENGTH_DEF = 0x04;

    public static final int CODE93_MAX_LENGTH = 0x1B;
    public final static int CODE93_MAX_LENGTH_DEF = 0x37;

    //-----------------------------------------------------------------------
    //  CODE 11 SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int CODE11 = 0x0A;
    public final static int CODE11_ENABLE = 0x01;
    public final static int CODE11_DISABLE = 0x00;

    public static final int CODE11_MIN_LENGTH = 0x1C;
    public final static int CODE11_MIN_LENGTH_DEF = 0x04;

    public static final int CODE11_MAX_LENGTH = 0x1D;
    public final static int CODE11_MAX_LENGTH_DEF = 0x37;

    public static final int CODE11_CHECK_DIGIT_VERIFICATION = 0x34;
    public final static int CODE11_CHECK_DIGIT_VERIFICATION_ENABLE = 0x01;
    public final static int CODE11_CHECK_DIGIT_VERIFICATION_DISABLE = 0x00;

    public static final int TRANSMIT_CODE11_CHECK_DIGIT = 0x2F;
    public final static int TRANSMIT_CODE11_CHECK_DIGIT_ENABLE = 0x01;
    public final static int TRANSMIT_CODE11_CHECK_DIGIT_DISABLE = 0x00;

    //-----------------------------------------------------------------------
    //  INTERLEAVED 2 OF 5 SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int INTERLEAVED_2_OF_5 = 0x06;
    public final static int INTERLEAVED_2_OF_5_ENABLE = 0x01;
    public final static int INTERLEAVED_2_OF_5_DISABLE = 0x00;

    /**
     * The length setting is split over two parameter numbers, one for the low byte and one for the
     * high byte, each with its own default.
     */
    public static final int INTERLEAVED_2_OF_5_LOW_BYTE_LENGTH = 0x16;
    public final static int INTERLEAVED_2_OF_5_LOW_BYTE_LENGTH_DEF = 0x0E;

    public static final int INTERLEAVED_2_OF_5_HIGH_BYTE_LENGTH = 0x17;
    public final static int INTERLEAVED_2_OF_5_HIGH_BYTE_LENGTH_DEF = 0x00;

    public static final int INTERLEAVED_2_OF_5_CHECK_DIGIT_VERIFICATION = 0x31;
    public final static int INTERLEAVED_2_OF_5_CHECK_DIGIT_VERIFICATION_DISABLE = 0x00;
    public final static int INTERLEAVED_2_OF_5_CHECK_DIGIT_VERIFICATION_USS_CHECK_DIGIT = 0x01;
    public final static int INTERLEAVED_2_OF_5_CHECK_DIGIT_VERIFICATION_OPCC_CHECK_DIGIT = 0x02;

    public static final int TRANSMIT_INTERLEAVED_2_OF_5_CHECK_DIGIT = 0x2C;
    public final static int TRANSMIT_INTERLEAVED_2_OF_5_CHECK_DIGIT_ENABLE = 0x01;
    public final static int TRANSMIT_INTERLEAVED_2_OF_5_CHECK_DIGIT_DISABLE = 0x00;

    public static final int CONVERT_INTERLEAVED_2_OF_5_TO_EAN = 0x52;
    public final static int CONVERT_INTERLEAVED_2_OF_5_TO_EAN_ENABLE = 0x01;
    public final static int CONVERT_INTERLEAVED_2_OF_5_TO_EAN_DISABLE = 0x00;

    //-----------------------------------------------------------------------
    //  DISCRETE 2 OF 5 SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int DISCRETE_2_OF_5 = 0x05;
    public final static int DISCRETE_2_OF_5_ENABLE = 0x01;
    public final static int DISCRETE_2_OF_5_DISABLE = 0x00;

    public static final int DISCRETE_2_OF_5_LOW_BYTE_LENGTH = 0x14;
    public final static int DISCRETE_2_OF_5_LOW_BYTE_LENGTH_DEF = 0x0C;

    public static final int DISCRETE_2_OF_5_HIGH_BYTE_LENGTH = 0x15;
    public final static int DISCRETE_2_OF_5_HIGH_BYTE_LENGTH_DEF = 0x00;

    //-----------------------------------------------------------------------
    //  CHINESE/ITALIAN 2 OF 5 SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final byte[] CHINESE_2_OF_5 = {(byte) 0xF0, (byte) 0x98};
    public final static int CHINESE_2_OF_5_ENABLE = 0x01;
    public final static int CHINESE_2_OF_5_DISABLE = 0x00;

    //-----------------------------------------------------------------------
    //  CODABAR SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int CODABAR = 0x07;
    public final static int CODABAR_ENABLE = 0x01;
    public final static int CODABAR_DISABLE = 0x00;

    public static final int CODABAR_MIN_LENGTH = 0x18;
    public final static int CODABAR_MIN_LENGTH_DEF = 0x05;

    public static final int CODABAR_MAX_LENGTH = 0x19;
    public final static int CODABAR_MAX_LENGTH_DEF = 0x37;

    public static final int CLSI_EDITING = 0x36;
    public final static int CLSI_EDITING_ENABLE = 0x01;
    public final static int CLSI_EDITING_DISABLE = 0x00;

    public static final int NOTIS_EDITING = 0x37;
    public final static int NOTIS_EDITING_ENABLE = 0x01;
    public final static int NOTIS_EDITING_DISABLE = 0x00;

    //-----------------------------------------------------------------------
    //  MSI PLESSEY SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final int MSI = 0x0B;
    public final static int MSI_ENABLE = 0x01;
    public final static int MSI_DISABLE = 0x00;

    public static final int MSI_MIN_LENGTH = 0x1E;
    public final static int MSI_MIN_LENGTH_DEF = 0x06;

    public static final int MSI_MAX_LENGTH = 0x1F;
    public final static int MSI_MAX_LENGTH_DEF = 0x37;

    public static final int MSI_CHECK_DIGITS = 0x32;
    public final static int MSI_CHECK_DIGITS_ONE = 0x00;
    public final static int MSI_CHECK_DIGITS_TWO = 0x01;

    public static final int TRANSMIT_MSI_CHECK_DIGIT = 0x2E;
    public final static int TRANSMIT_MSI_CHECK_DIGIT_ENABLE = 0x01;
    public final static int TRANSMIT_MSI_CHECK_DIGIT_DISABLE = 0x00;

    public static final int MSI_CHECK_DIGIT_ALGORITHM = 0x33;
    public final static int MSI_CHECK_DIGIT_ALGORITHM_MOD10_MOD11 = 0x00;
    public final static int MSI_CHECK_DIGIT_ALGORITHM_MOD10_MOD10 = 0x01;

    //-----------------------------------------------------------------------
    //  GS1 DATABAR SYMBOLOGIES
    //-----------------------------------------------------------------------
    public static final byte[] GS1_DATABAR = {(byte) 0xF0, (byte) 0x52};
    public final static int GS1_DATABAR_ENABLE = 0x01;
    public final static int GS1_DATABAR_DISABLE = 0x00;

    public static final byte[] GS1_DATABAR_LIMITED = {(byte) 0xF0, (byte) 0x53};
    public final static int GS1_DATABAR_LIMITED_ENABLE = 0x01;
    public final static int GS1_DATABAR_LIMITED_DISABLE = 0x00;

    public static final byte[] GS1_DATABAR_EXPANDED = {(byte) 0xF0, (byte) 0x54};
    public final static int GS1_DATABAR_EXPANDED_ENABLE = 0x01;
    public final static int GS1_DATABAR_EXPANDED_DISABLE = 0x00;

    public static final byte[] CONVERT_GS1_DATABAR_TO_UPC_EAN = {(byte) 0xF0, (byte) 0x8D};
    public final static int CONVERT_GS1_DATABAR_TO_UPC_EAN_ENABLE = 0x01;
    public final static int CONVERT_GS1_DATABAR_TO_UPC_EAN_DISABLE = 0x00;

    //-----------------------------------------------------------------------
    // Get All Parameters
    //-----------------------------------------------------------------------
    public static final byte[] FACTORY_DEFAULT_PARAMS = {
            (byte) 0xFF, (byte) 0x8C, 0x01,
            (byte) 0x91, 0x01, (byte) 0xF0,
            (byte) 0x91, 0x00,
            (byte) 0x88, 0x1E,
            (byte) 0xED, 0x00,
            (byte) 0x80, 0x01,
            (byte) 0x8A, 0x00,
            (byte) 0x89, 0x0A,
            (byte) 0x38, 0x01,
            (byte) 0x5E, 0x00,
            (byte) 0xEC, 0x01,
            (byte) 0x4E, 0x01,
            (byte) 0x43, 0x00,
            (byte) 0x01, 0x01,
            (byte) 0x02, 0x01,
            (byte) 0x0C, 0x00,
            (byte) 0x04, 0x01,
            (byte) 0x03, 0x01,
            (byte) 0x53, 0x00,
            (byte) 0x10, 0x00,
            (byte) 0xF4, (byte) 0xF1, 0x43, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xF4, (byte) 0xF1, 0x44, (byte) 0xFF, (byte) 0xFF,
            0x50, 0x07,
            0x28, 0x01,
            0x29, 0x01,
            0x2A, 0x01,
            0x22, 0x01,
            0x23, 0x01,
            0x24, 0x01,
            0x25, 0x00,
            0x26, 0x00,
            0x27, 0x00,
            (byte) 0xF1, 0x40, 0x00,
            (byte) 0xE0, 0x00,
            0x4D, 0x00,
            0x55, 0x00,
            0x08, 0x01,
            0x0E, 0x01,
            0x54, 0x01,
            0x00, 0x00,
            0x0D, 0x00,
            0x56, 0x00,
            (byte) 0xE7, 0x00,
            0x12, 0x02,
            0x13, 0x37,
            0x30, 0x00,
            0x2B, 0x00,
            0x11, 0x00,
            0x09, 0x00,
            0x1A, 0x04,
            0x1B, 0x37,
            0x0A, 0x00,
            0x1C, 0x04,
            0x1D, 0x37,
            0x34, 0x00,
            0x2F, 0x00,
            0x06, 0x01,
            0x16, 0x0E,
            0x17, 0x00,
            0x31, 0x00,
            0x2C, 0x00,
            0x52, 0x00,
            0x05, 0x00,
            0x14, 0x0C,
            0x15, 0x00,
            (byte) 0xF0, (byte) 0x98, 0x01,
            0x07, 0x00,
            0x18, 0x05,
            0x19, 0x37,
            0x36, 0x00,
            0x37, 0x00,
            0x0B, 0x00,
            0x1E, 0x06,
            0x1F, 0x37,
            0x32, 0x00,
            0x2E, 0x00,
            0x33, 0x01,
            (byte) 0xF0, 0x52, 0x00,
            (byte) 0xF0, 0x53, 0x00,
            (byte) 0xF0, 0x54, 0x00,
            (byte) 0xF0, (byte) 0x8D, 0x00,
            0x2D, 0x00,
            0x69, 0x00,
            0x68, 0x0A,
            0x6A, 0x0D,
            (byte) 0xEB, 0x00,
            (byte) 0x9C, 0x06,
            (byte) 0x9E, 0x04,
            (byte) 0x9F, 0x01,
            (byte) 0xEE, 0x00,
            (byte) 0x9B, 0x14,
            (byte) 0x9D, 0x01,
            0x6E, 0x00,
            (byte) 0xEF, 0x14,
            (byte) 0xF0, 0x00, 0x00,
            (byte) 0xF0, 0x02, 0x00,
            (byte) 0xF0, 0x03, 0x00};

    public final static byte[] INIT_PARAMS = {
            (byte) 0xFF, (byte) 0x88, 0x1E,
            (byte) 0xED, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x8A, 0x08,
            (byte) 0x89, 0x05,
            (byte) 0x38, 0x01,
            0x01, 0x01,
            0x02, 0x01,
            0x0C, 0x01,
            0x04, 0x01,
            0x03, 0x01,
            0x53, 0x01,
            0x10, 0x02,
            0x08, 0x01,
            0x0E, 0x01,
            0x54, 0x01,
            0x00, 0x01,
            0x0D, 0x01,
            0x09, 0x01,
            0x0A, 0x01,
            0x06, 0x01,
            0x05, 0x01,
            (byte) 0xF0, (byte) 0x98, 0x01,
            0x07, 0x01,
            0x0B, 0x01,
            (byte) 0xF0, 0x52, 0x01,
            (byte) 0x9E, 0x04,
            (byte) 0x9F, 0x01,
            (byte) 0xEE, 0x01,
            (byte) 0x9B, 0x14,
            (byte) 0x9D, 0x01};

    // The last two bytes hold 0x10000 minus the sum of the preceding bytes, high byte first.
    public static boolean isChecksumValid(byte[] packet, int length)
    {
        boolean ret = false;
        int sum = 0;
        // Each byte is masked to 0 to 255 before adding. Example: body {0x04, 0xE4, 0x04, 0x00}
        // sums to 4 + 228 + 4 + 0 = 236.
        for(int i = 0; i < length - PACKET_CHECKSUM_LENGTH; i++)
        {
            sum += packet[i] & 0xff;
        }

        // Continuing the example, 65536 - 236 = 65300 = 0xFF14. A 256-byte body sums to at most
        // 256 * 255 = 65280, so for legal sizes the result is at least 256. A body that sums to
        // zero gives 0x10000, whose high part 256 can never equal a masked byte, so such a packet
        // is rejected.
        sum = 0x10000 - sum;

        // /256 and %256 split the value into high and low bytes: 65300 gives 255 and 20, i.e. 0xFF
        // and 0x14. The stored bytes are masked because a signed 0xFF would read as -1. A length
        // below 2, or above the array size, throws ArrayIndexOutOfBoundsException here, so callers
        // check the length first.
        ret = ((packet[length - 2] & 0xff) == (sum/256)) && ((packet[length - 1] & 0xff) == (sum%256));
        if(!ret)
        {
            Log.w(TAG, "Data check sum invalid!");
        }
        return ret;
    }
    /**
     * Uses the whole array, so the packet must fill it exactly; a null packet throws
     * NullPointerException when its length is read.
     */
    public static boolean isChecksumValid(byte[] packet)
    {
        return isChecksumValid(packet, packet.length);
    }

    // Writes the checksum into the last two bytes of the packet.
    public static byte[] fillChecksum(byte[] packet, int length)
    {
        // The same sum as in isChecksumValid, so a packet written here validates there whenever
        // the body sum is not zero.
        int sum = 0;
        for(int i = 0; i < length - PACKET_CHECKSUM_LENGTH; i++)
        {
            sum += packet[i] & 0xff;
        }

        // For the {0x04, 0xE4, 0x04, 0x00} body this again gives 65300 (0xFF14).
        sum = 0x10000 - sum;

        // The byte casts keep only the low eight bits. A zero body sum gives 256 and 0, which are
        // written as 0x00 0x00. getCmdPacket always writes a length byte of at least 4, so its sum
        // is never zero.
        packet[length - 2] = (byte)(sum/256);
        packet[length - 1] = (byte)(sum%256);

        // The array is changed in place and the same reference is returned, so the call can be
        // chained or its result ignored.
        return packet;
    }
    /**
     * Covers the whole array, so the last two array slots are overwritten.
     */
    public static byte[] fillChecksum(byte[] packet)
    {
        return fillChecksum(packet, packet.length);
    }

    public static boolean isValidPacket(byte[] data, int dataLen)
    {
        // Short-circuit order matters: the null and minimum-length tests must run before
        // isChecksumValid, which would otherwise throw on a null array or a length below 2.
        if (data != null
                && dataLen >= MIN_PACKET_LENGTH
                && isChecksumValid(data, dataLen))
            return true;
        return false;
    }
    /**
     * A null packet throws NullPointerException here, because packet.length is read before the
     * null test in the two-argument form.
     */
    public static boolean isValidPacket(byte[] packet)
    {
        return isValidPacket(packet, packet.length);
    }

    public static byte[] getCmdPacket(int cmd, int type, int status, byte[] data)
    {
        byte[] packet = null;
        // Data of length n gives 6 + n bytes. Example: START_DECODE, TYPE_HOST, STATUS_TEMPORARY
        // with null data gives {0x04, 0xE4, 0x04, 0x00, 0xFF, 0x14}.
        int packetLength = MIN_PACKET_LENGTH;
        // Null and empty data are treated the same, giving a 6-byte packet.
        if(data != null && data.length > 0)
        {
            packetLength = packetLength + data.length;
        }

        packet = new byte[packetLength];
        // Byte 0 is 4 + n, the count of bytes before the checksum. No limit is checked: with more
        // than 251 data bytes the count exceeds 255, and the byte cast truncates it.
        packet[PcktIdLength] = (byte)(packetLength - PACKET_CHECKSUM_LENGTH);
        packet[PcktIdOpcode] = (byte)cmd;
        packet[PcktIdMsgSource] = (byte)type;
        packet[PcktIdStatus] = (byte)status;

        if(data != null && data.length > 0)
        {
            // Data is copied at index 4 to 4 + n - 1, which fills the gap right before the two
            // checksum slots.
            System.arraycopy(data, 0, packet, PcktIdDataStart, data.length);
        }

        // Must come last, because the checksum covers every byte written above; writing header or
        // data afterwards would make the packet fail isChecksumValid.
        fillChecksum(packet, packet.length);

        return packet;
    }

    public static int getPacketOpcode(byte[] packet, int length)
    {
        // The null and length checks come first so that isChecksumValid never gets an out-of-range
        // index.
        if(packet == null || length < MIN_PACKET_LENGTH)
        {
            return OPCODE_UNKNOW;
        }
        else if(!isChecksumValid(packet, length))
        {
            return OPCODE_UNKNOW;
        }
        else
        {
            // Masking turns the signed byte into 0 to 255, so it can be compared with constants
            // such as DECODE_DATA (0xF3).
            return packet[PcktIdOpcode] & 0x00FF;
        }
    }
    public static int getPacketOpcode(byte[] packet)
    {
        // Assumes the array is exactly one packet; a null packet throws NullPointerException
        // before the guard in the two-argument form.
        return getPacketOpcode(packet, packet.length);
    }

    public static String parseDecodeData(byte[] dataBuf, int dataLength)
    {
        String snStr = null;

        // Passing this test also means the length is at least 6 and the checksum holds, since
        // getPacketOpcode returns a real opcode only in that case.
        if (getPacketOpcode(dataBuf, dataLength) == DECODE_DATA) {

            // The text count is dataLength - 5 - 2. A 10-byte packet gives 3 characters from bytes
            // 5, 6 and 7, a 7-byte packet gives 0, and a 6-byte packet passes the opcode test with
            // a count of -1 handed to OdmUtil.
            snStr = OdmUtil.bytesToAscii(dataBuf, PcktIdDecodeDataStart, dataLength - PcktIdDecodeDataStart - UE966Util.PACKET_CHECKSUM_LENGTH);
        }

        // Logs null when the buffer is not a valid DECODE_DATA packet, which is also what the
        // method returns then.
        Log.d(TAG, "parseDecodeData snStr=" + snStr);
        return snStr;
    }
    public static String parseDecodeData(byte[] dataBuf)
    {
        return parseDecodeData(dataBuf, dataBuf.length);
    }

    /**
     * 将扫描器返回的revision的字节转化为String
     */
    public static String[] parseReplyRevision(byte[] dataBuf, int dataLength)
    {
        String rvsnStrHex = null;

        // A wrong opcode, a short buffer or a bad checksum all leave rvsnStrHex null, so the
        // method returns null.
        if (getPacketOpcode(dataBuf, dataLength) == REPLY_REVISION) {

            // Payload is bytes 4 to dataLength - 3. There are dataLength - 6 of them, because
            // revision text starts right after the header, unlike decode data.
            rvsnStrHex = OdmUtil.bytesToHexString(dataBuf, PcktIdReplyRvsnStart, dataLength - PcktIdReplyRvsnStart - UE966Util.PACKET_CHECKSUM_LENGTH);
        }

        Log.d(TAG, "parseReplyRevision rvsnStrHex=" + rvsnStrHex);

        // Example of the splitting below: hex text "412042" becomes "41 42" and then the pieces
        // "41" and "42", which turn into "A" and "B". A leading "20" produces an empty first
        // piece, and adjacent "2020" produce an empty piece between them.
        if(rvsnStrHex != null)
        {
            // The payload is hex text at this point, so each "20" that starts on a byte boundary
            // (an ASCII space byte) becomes a cut. String.split also drops trailing empty pieces.
            // Only pieces 0 and 1 are turned back into ASCII below, so any further pieces stay as
            // hex digits.
            String[] rvsnStr = rvsnStrHex.replaceAll("\\G((?:..)*?)20", "$1 ").split(" ");
            // Index 1 needs at least one cut. A payload with no space byte, including an empty
            // one, leaves a single piece, and the next line then throws
            // ArrayIndexOutOfBoundsException.
            rvsnStr[0] = OdmUtil.bytesToAscii(OdmUtil.hexStringToBytes(rvsnStr[0]));
            rvsnStr[1] = OdmUtil.bytesToAscii(OdmUtil.hexStringToBytes(rvsnStr[1]));

            return rvsnStr;
        }

        // Reached only when the packet was not a valid REPLY_REVISION.
        return null;
    }
    /**
     * The array must hold exactly one packet; a null buffer throws NullPointerException when its
     * length is read.
     */
    public static String[] parseReplyRevision(byte[] dataBuf)
    {
        return parseReplyRevision(dataBuf, dataBuf.length);
    }

    /**
     * Returns piece 0 of parseReplyRevision, already turned into ASCII there. The result is null
     * for null input or any piece count other than 4.
     */
    public static String getSwRevision(String[] replyRevision)
    {
        String swRevision = null;

        // Exactly four pieces means exactly three cuts survived splitting, after trailing empty
        // pieces were dropped.
        if(null != replyRevision && ReplyRevisionCount == replyRevision.length)
        {
            swRevision = replyRevision[0];
        }

        Log.d(TAG, "getSwRevision: " + swRevision);
        return swRevision;
    }

    /**
     * Returns piece 1, also converted to ASCII by parseReplyRevision, under the same four-piece
     * rule.
     */
    public static String getBoardType(String[] replyRevision)
    {
        String boardType = null;

        if(null != replyRevision && ReplyRevisionCount == replyRevision.length)
        {
            boardType = replyRevision[1];
        }

        Log.d(TAG, "getBoardType: " + boardType);
        return boardType;
    }

    /**
     * Returns piece 2, which parseReplyRevision leaves as hex digit text rather than ASCII. It is
     * null unless there are exactly four pieces.
     */
    public static String getScannerId(String[] replyRevision)
    {
        String scannerId = null;

        if(null != replyRevision && ReplyRevisionCount == replyRevision.length)
        {
            scannerId = replyRevision[2];
        }

        Log.d(TAG, "getScannerId: " + scannerId);
        return scannerId;
    }

    /**
     * Returns piece 3, which like piece 2 is still hex digit text. It is null for null input or a
     * count other than 4.
     */
    public static String getPgmChksum(String[] replyRevision)
    {
        String pgmChksum = null;

        if(null != replyRevision && ReplyRevisionCount == replyRevision.length)
        {
            pgmChksum = replyRevision[3];
        }

        Log.d(TAG, "getPgmChksum: " + pgmChksum);
        return pgmChksum;
    }


    /**
     * Expects the masked 0 to 255 value that getPacketOpcode returns. A raw signed byte such as
     * -13 (0xF3) matches no case and falls to the default branch.
     */
    public static String getOpcodeString(int opcode)
    {
        switch (opcode) {
            case AIM_OFF: {
                return "AIM_OFF";
            }
            case AIM_ON: {
                return "AIM_ON";
            }
            case BEEP: {
                return "BEEP";
            }
            case CMD_ACK: {
                return "CMD_ACK";
            }
            case CMD_NAK: {
                return "CMD_NAK";
            }
            case CUSTOM_DEFAULTS: {
                return "CUSTOM_DEFAULTS";
            }
            case DECODE_DATA: {
                return "DECODE_DATA";
            }
            case EVENT: {
                return "EVENT";
            }
            case LED_OFF: {
                return "LED_OFF";
            }
            case LED_ON: {
                return "LED_ON";
            }
            case PARAM_DEFAULTS: {
                return "PARAM_DEFAULTS";
            }
            case PARAM_REQUEST: {
                return "PARAM_REQUEST";
            }
            case PARAM_SEND: {
                return "PARAM_SEND";
            }
            case REPLY_REVISION: {
                return "REPLY_REVISION";
            }
            case REQUEST_REVISION: {
                return "REQUEST_REVISION";
            }
            case SCAN_DISABLE: {
                return "SCAN_DISABLE";
            }
            case SCAN_ENABLE: {
                return "SCAN_ENABLE";
            }
            case SLEEP: {
                return "SLEEP";
            }
            case START_DECODE: {
                return "START_DECODE";
            }
            case STOP_DECODE: {
                return "STOP_DECODE";
            }
            default: {
                // The unmatched value is printed in decimal: 0xAA gives "UNKNOW OPCODE: 170", and
                // OPCODE_UNKNOW gives "UNKNOW OPCODE: 0".
                return "UNKNOW OPCODE: " + opcode;
            }
        }
    }
}
