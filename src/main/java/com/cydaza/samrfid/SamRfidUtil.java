/*
 * Checks and decodes the frames exchanged with the card reader module, and turns a read reply into
 * card fields. A frame is a fixed 5-byte header, then a big-endian 2-byte length counting every
 * byte after it, then a body and a one-byte XOR checksum. getDataLength, getPacketLength and
 * getChecksum compute from that layout, and isValidPacket combines them. getRspCode classifies a
 * validated frame either by exact match against the stored replies or by its length.
 * IDCardInfo.parseFromPacket runs that classification, then walks fixed-width UTF-16LE fields and
 * copies the raw portrait bytes. The static maps turn numeric codes into display text.
 */
package com.cydaza.samrfid;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SamRfidUtil {
    private static final String TAG = "SamRfidUtil";
    private static final boolean DEBUG = true;

    /**
     * This is larger than a full read-OK frame, which is 1288 + 7 = 1295 bytes.
     */
    public static final int SAM_READ_BUF_LENGTH = 2048;
    public static final int PACKET_HEADER_LENGTH = 5;
    public static final int PACKET_LENTOKEN_LENGTH = 2;
    public static final int PACKET_CMD_LENGTH = 1;
    public static final int PACKET_CMDDATA_LENGTH = 1;
    public static final int PACKET_CHECKSUM_LENGTH = 1;
    /**
     * 5 + 2 + 1 + 1 + 1 = 10, the size of each stored command frame; the checks below reject any
     * shorter input.
     */
    public static final int PACKET_MIN_LENGTH =
            PACKET_HEADER_LENGTH +  PACKET_LENTOKEN_LENGTH +    PACKET_CMD_LENGTH +
            PACKET_CMDDATA_LENGTH + PACKET_CHECKSUM_LENGTH;
    /**
     * The length field of a successful read reply: 3 status bytes + 2 + 2 length words + 256 info
     * bytes + 1024 image bytes + 1 checksum byte = 1288.
     */
    public static final int PACKET_READ_OK_MAX_LENGTH = 1288;
    public static final int INFO_MAX_LENGTH        = 256;
    public static final int RAW_IMAGE_MAX_LENGTH   = 1024;
    /**
     * 54 header bytes plus 126 rows of 102*3 + 2 = 308 bytes gives 54 + 38808 = 38862.
     */
    public static final int BMP_IMAGE_MAX_LENGTH   = 38862; /*BMP Header: 0x36, padded rows*/
    public static final int BMP_IMAGE_WIDTH        = 102;
    public static final int BMP_IMAGE_HEIGHT       = 126;

    /*-----------------------------------------------------------------------------*/
    public static final int DATA_LENGTH_HIGH_OFFSET = 5;
    /**
     * The length field sits right after the 5-byte header, high byte first. These offsets are
     * relative to the frame start, so callers add their own offset.
     */
    public static final int DATA_LENGTH_LOW_OFFSET = 6;
    public static final int CMD_OFFSET = 7;
    public static final int CMDARG_OFFSET = 8;

    /**
     * Replies put three status bytes where commands carry the command and its argument, so reply
     * data begins at byte 10.
     */
    public static final int RSP_SW1_OFFSET = 7;
    public static final int RSP_SW2_OFFSET = 8;
    public static final int RSP_SW3_OFFSET = 9;
    public static final int RSPDATA_OFFSET = 10;

    /**
     * 0 is also what getRspCode returns for a frame that is missing or fails validation.
     */
    public static final int RSP_CODE_UNKNOW = 0;
    public static final int RSP_CODE_SEARCH_OK = 1;
    public static final int RSP_CODE_SEARCH_NOCARD = 2;
	public static final int RSP_CODE_SELECT_OK = 3;
    public static final int RSP_CODE_SELECT_NOCARD = 4;
	public static final int RSP_CODE_READ_OK = 5;
    public static final int RSP_CODE_READ_NOCARD = 6;

	/*-----------------------------------------------------------------------------*/
	public static final int NAME_BYTES     = 30;
    /**
     * These widths, together with NAME_BYTES, are byte counts of the UTF-16LE info block, at two
     * bytes per character. With RESERVE_BYTES they sum to 30+2+4+16+70+36+30+32+36 = 256, the
     * value of INFO_MAX_LENGTH.
     */
    public static final int GENDER_BYTES   = 2;
    public static final int NATION_NO_BYTES= 4;
    public static final int BORN_BYTES     = 16;
    public static final int ADDRESS_BYTES  = 70;
    public static final int NUMBER_BYTES   = 36;
    public static final int AGENCY_BYTES   = 30;
    public static final int PERIOD_BYTES   = 32;
    public static final int RESERVE_BYTES  = 36;

	/*-----------------------------------------------------------------------------*/
	/*C: Command and response packets                                              */
	/*-----------------------------------------------------------------------------*/
	public static final byte[] PACKET_HEADER = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69};

	/**
	 * Each stored frame is a complete byte image. getRspCode compares whole replies with
	 * Arrays.equals, so a difference in any status or trailing byte yields a different code.
	 */
	public static final byte[] CMD_SEARCH_IDCARD = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,
		    															0x00,0x03,0x20,0x01,0x22};
	public static final byte[] CMD_SELECT_IDCARD = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,
		    															0x00,0x03,0x20,0x02,0x21};
	public static final byte[] CMD_READ_IDCARD   = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,
		    															0x00,0x03,0x30,0x01,0x32};
	public static final byte[] RSP_SEARCH_GET_IDCARD = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,
																		0x00,0x08,0x00,0x00,(byte)0x9f,0x00,0x00,0x00,0x00,(byte)0x97};
	public static final byte[] RSP_SEARCH_NO_IDCARD    = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,
																	0x00,0x04,0x00,0x00,(byte)0x80,(byte)0x84};
	public static final byte[] RSP_SELECT_GET_IDCARD      = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,
																		0x00,0x0c,0x00,0x00,(byte)0x90,0x00,0x00,0x00,
																		0x00,0x00,0x00,0x00,0x00,(byte)0x9c};
	public static final byte[] RSP_SELECT_NO_IDCARD    = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,
																	0x00,0x04,0x00,0x00,(byte)0x81,(byte)0x85};
	public static final byte[] RSP_READ_NO_IDCARD   = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,
																	0x00,0x04,0x00,0x00,0x41,0x45};

    /**
     * These maps are public and mutable, and are filled once in the static block. Their keys are
     * the decoded nation and gender field strings: two digits and one digit.
     */
    public static Map<String, String> mNationMap  = new HashMap<String, String>();
    public static Map<String, String> mGenderMap  = new HashMap<String, String>();
    
    static {
            mNationMap.put("01",  "汉");
            mNationMap.put("02",  "蒙古");
            mNationMap.put("03",  "回");
            mNationMap.put("04",  "藏");
            mNationMap.put("05",  "维吾尔");
            mNationMap.put("06",  "苗");
            mNationMap.put("07",  "彝");
            mNationMap.put("08",  "壮");
            mNationMap.put("09",  "布依");
            mNationMap.put("10",  "朝鲜");
            mNationMap.put("11",  "满");
            mNationMap.put("12",  "侗");
            mNationMap.put("13",  "瑶");
            mNationMap.put("14",  "白");
            mNationMap.put("15",  "土家");
            mNationMap.put("16",  "哈尼");
            mNationMap.put("17",  "哈萨克");
            mNationMap.put("18",  "傣");
            mNationMap.put("19",  "黎");
            mNationMap.put("20",  "傈僳");
            mNationMap.put("21",  "佤");
            mNationMap.put("22",  "畲");
            mNationMap.put("23",  "高山");
            mNationMap.put("24",  "拉祜");
            mNationMap.put("25",  "水");
            mNationMap.put("26",  "东乡");
            mNationMap.put("27",  "纳西");
            mNationMap.put("28",  "景颇");
            mNationMap.put("29",  "柯尔克孜");
            mNationMap.put("30",  "土");
            mNationMap.put("31",  "达斡尔");
            mNationMap.put("32",  "仫佬");
            mNationMap.put("33",  "羌");
            mNationMap.put("34",  "布朗");
            mNationMap.put("35",  "撒拉");
            mNationMap.put("36",  "毛南");
            mNationMap.put("37",  "仡佬");
            mNationMap.put("38",  "锡伯");
            mNationMap.put("39",  "阿昌");
            mNationMap.put("40",  "普米");
            mNationMap.put("41",  "塔吉克");
            mNationMap.put("42",  "怒");
            mNationMap.put("43",  "乌孜别克");
            mNationMap.put("44",  "俄罗斯");
            mNationMap.put("45",  "鄂温克");
            mNationMap.put("46",  "德昂");
            mNationMap.put("47",  "保安");
            mNationMap.put("48",  "裕固");
            mNationMap.put("49",  "京");
            mNationMap.put("50",  "塔塔尔");
            mNationMap.put("51",  "独龙");
            mNationMap.put("52",  "鄂伦春");
            mNationMap.put("53",  "赫哲");
            mNationMap.put("54",  "门巴");
            mNationMap.put("55",  "珞巴");
            mNationMap.put("56",  "基诺");

            mGenderMap.put("1", "男");
            mGenderMap.put("2", "女");
            mGenderMap.put("9", "其他");
    }

    /* ------------------------------------------------------------------------*/
    /*C: id card info                                                          */
    /* ------------------------------------------------------------------------*/
    public static class IDCardInfo {
        public String mName          = null;
        public String mGender        = null;
        public String mNation        = null;
        public String mBorn          = null;
        public String mBornYear        = null;
        public String mBornMonth     = null;
        public String mBornDay       = null;
        public String mAddress       = null;
        public String mNumber        = null;
        public String mAgency        = null;
    	public String mPeriod          = null;
        public String mPeriodStartYear = null;
        public String mPeriodStartMonth = null;
        public String mPeriodStartDay  = null;
        public String mPeriodEndYear   = null;
        public String mPeriodEndMonth  = null;
        public String mPeriodEndDay    = null;
    	public byte[] mRawPortrait   = null;

        /**
         * Returns null if the frame is invalid, is not classified as a read-OK reply, or declares
         * lengths beyond the limits. Otherwise it fills the text fields and the portrait, though
         * an unlisted gender or nation code leaves that field null.
         */
        public static IDCardInfo parseFromPacket(byte[] data, int offset, int length) {
            if(!isValidPacket(data, offset, length)) {
                return null;
            } else {
                if(RSP_CODE_READ_OK != getRspCode(data, offset, length)) {
                    return null;
                }
            }

            if((PACKET_READ_OK_MAX_LENGTH) < getDataLength(data, offset, length)) {
                return null;
            }

            /*C: id card info                                                            */
            IDCardInfo cardInfo = new IDCardInfo();

            // dataOffset moves past the header (5), the length field (2) and the status bytes (3)
            // to the info-length word at offset+10.
            int dataOffset = offset;
            int  infolength = 0;
            int  imagelength = 0;
            byte[] strData = null;

            /*C: Header                                                                       */
            dataOffset += PACKET_HEADER_LENGTH;

            dataOffset += PACKET_LENTOKEN_LENGTH;

            //C: SW1, SW2, SW3
            dataOffset += 3;

            /*C: Information                                                                  */
            infolength  = (data[dataOffset] & 0xFF)   << 8;
            infolength += (data[dataOffset+1] & 0xFF);
            dataOffset  += 2;
            // Both lengths are big-endian 16-bit words, and masking with 0xFF stops sign-extended
            // bytes from making them negative; for example, 0x01 0x00 gives 256. The info length
            // is capped at 256 and the image length at 1024.
            if(infolength > INFO_MAX_LENGTH){
                return null;
            }
            /*C: Raw image                                                                    */
            imagelength  = (data[dataOffset] & 0xFF)   << 8;
            imagelength += (data[dataOffset+1] & 0xFF);
            dataOffset  += 2;
            if(imagelength > RAW_IMAGE_MAX_LENGTH){
                return null;
            }

            try {
                // infoOffset walks the fields in their fixed order while dataOffset stays at the
                // start of the block. The reserved tail is never read, and the later jump uses
                // infolength.
                int infoOffset = dataOffset;

                //C: Name
                strData = Arrays.copyOfRange(data, infoOffset, infoOffset+NAME_BYTES);
                infoOffset += NAME_BYTES;
                cardInfo.mName = new String(strData, "UTF-16LE");

                //C: Gender
                strData = Arrays.copyOfRange(data, infoOffset, infoOffset+GENDER_BYTES);
                infoOffset += GENDER_BYTES;
                // The two bytes decode to one character, which is looked up in mGenderMap, and a
                // code not listed there leaves mGender null. mNation works the same way with its
                // two-character code.
                cardInfo.mGender = mGenderMap.get(new String(strData, "UTF-16LE"));

                //C: Nation
                strData = Arrays.copyOfRange(data, infoOffset, infoOffset+NATION_NO_BYTES);
                infoOffset += NATION_NO_BYTES;
                cardInfo.mNation = mNationMap.get(new String(strData, "UTF-16LE"));

                //C: Born
                strData = Arrays.copyOfRange(data, infoOffset, infoOffset+BORN_BYTES);
                infoOffset += BORN_BYTES;
                cardInfo.mBorn = new String(strData, "UTF-16LE");
                // 16 bytes decode to 8 UTF-16 chars, so these substrings stay in range. The split
                // is 4, 2 and 2 chars; for example, "20001231" gives "2000", "12" and "31".
                cardInfo.mBornYear  = cardInfo.mBorn.substring(0, 4);
                cardInfo.mBornMonth = cardInfo.mBorn.substring(4, 6);
                cardInfo.mBornDay   = cardInfo.mBorn.substring(6, 8);

                //C: Address
                strData = Arrays.copyOfRange(data, infoOffset, infoOffset+ADDRESS_BYTES);
                infoOffset += ADDRESS_BYTES;
                cardInfo.mAddress = new String(strData, "UTF-16LE");

                //C: Number
                strData = Arrays.copyOfRange(data, infoOffset, infoOffset+NUMBER_BYTES);
                infoOffset += NUMBER_BYTES;
                cardInfo.mNumber = new String(strData, "UTF-16LE");

                //C: Agency
                strData = Arrays.copyOfRange(data, infoOffset, infoOffset+AGENCY_BYTES);
                infoOffset += AGENCY_BYTES;
                cardInfo.mAgency = new String(strData, "UTF-16LE");

                //C: Period
                strData = Arrays.copyOfRange(data, infoOffset, infoOffset+PERIOD_BYTES);
                infoOffset += PERIOD_BYTES;
                cardInfo.mPeriod = new String(strData, "UTF-16LE");
                // 32 bytes give 16 chars. Chars 0-7 are split like the birth field for the start
                // date, and chars 8-15 the same way for the end date.
                cardInfo.mPeriodStartYear  = cardInfo.mPeriod.substring(0, 4);
                cardInfo.mPeriodStartMonth = cardInfo.mPeriod.substring(4, 6);
                cardInfo.mPeriodStartDay   = cardInfo.mPeriod.substring(6, 8);
                cardInfo.mPeriodEndYear    = cardInfo.mPeriod.substring(8, 12);
                cardInfo.mPeriodEndMonth   = cardInfo.mPeriod.substring(12, 14);
                cardInfo.mPeriodEndDay     = cardInfo.mPeriod.substring(14, 16);
            } catch (UnsupportedEncodingException e) {
                return null;
            }

            //C: Skip the whole information block
            dataOffset += infolength;

            //C: Raw image
            cardInfo.mRawPortrait = Arrays.copyOfRange(data, dataOffset, dataOffset+imagelength);

            return cardInfo;
        }

        /**
         * A convenience form for a whole array; it throws NullPointerException on a null packet,
         * unlike the three-argument form.
         */
        public static IDCardInfo parseFromPacket(byte[] packet) {
            return parseFromPacket(packet, 0, packet.length);
        }

		@Override
		public String toString() {
			// The split date parts and the portrait bytes are left out.
			String str = "IDCard Info: " + mName + ", " + mGender + ", " + mNation +
				", " + mBorn + ", " + mNumber + ", " + mPeriod +
				", " + mAddress + ", "+ mAgency;
		
			return str;
		}
    }

    /**
     * Returns a copy of the 5 header bytes, or null if data is null or shorter than
     * PACKET_MIN_LENGTH.
     */
    public static byte[] getPacketHeader(byte[] data, int offset, int length) {
        if((null == data) || (length < PACKET_MIN_LENGTH)) {
            return null;
        }

        return Arrays.copyOfRange(data, offset, offset+PACKET_HEADER_LENGTH);
    }

    public static byte[] getPacketHeader(byte[] packet) {
        return getPacketHeader(packet, 0, packet.length);
    }

    public static byte[] getPacket(byte[] data, int offset, int length) {
        // A zero length field gives a packetLength of 0, which fails the minimum check and returns
        // null.
        int packetLength = getPacketLength(data, offset, length);

        if((packetLength < PACKET_MIN_LENGTH)) {
            return null;
        }

        return Arrays.copyOfRange(data, offset, offset+packetLength);
    }

    /**
     * Returns the big-endian value of bytes offset+5 and offset+6; for example, 0x05 0x08 gives
     * 1288. It returns 0 when data is null or length is under 7, and callers read that as no
     * frame.
     */
    public static int getDataLength(byte[] data, int offset, int length) {
        int dataLength = 0;

        if((null == data) || (length<(DATA_LENGTH_HIGH_OFFSET+2))) {
            return 0;
        }

        dataLength  = (data[DATA_LENGTH_HIGH_OFFSET+offset] & 0xFF) << 8;
        dataLength += (data[DATA_LENGTH_LOW_OFFSET+offset]  & 0xFF);

        return dataLength;
    }

    public static int getDataLength(byte[] packet) {
        return getDataLength(packet, 0, packet.length);
    }

    /**
     * Adds 7 for the header and the length field itself, so the result counts whole frames; for
     * example, a length of 3 gives 10. The result is 0 when there is no length.
     */
    public static int getPacketLength(byte[] data, int offset, int length) {
        int packetLength = 0;
        int dataLength = getDataLength(data, offset, length);
        if(dataLength > 0) {
            packetLength = dataLength + PACKET_HEADER_LENGTH + PACKET_LENTOKEN_LENGTH;
        }

        return packetLength;
    }

    /**
     * XORs every byte from the length high byte through the byte before the checksum. For example,
     * with length bytes 00 02 and one body byte 10, the loop runs i = 1..2, so the checksum is 00
     * ^ 02 ^ 10 = 0x12, which is compared with the byte at offset+8.
     */
    public static int getChecksum(byte[] data, int offset, int length) {
        int checksum = 0;
        int dataLength = 0;

        dataLength = getDataLength(data, offset, length);
        if(dataLength > 0) {
            checksum = (data[DATA_LENGTH_HIGH_OFFSET+offset] & 0xFF);  //C: High
            for(int i=1; i<dataLength+PACKET_LENTOKEN_LENGTH-1; i++) {  //C: Others
                checksum = (checksum & 0xFF) ^ (data[i+DATA_LENGTH_HIGH_OFFSET+offset] & 0xFF);
            }
        }

        checksum &= 0xFF;

        return checksum;
    }

    public static int getChecksum(byte[] packet) {
        return getChecksum(packet, 0, packet.length);
    }

    public static boolean isChecksumValid(byte[] data, int offset, int length) {
        boolean ret = false;
        int packetLength = 0;
        int checksum = 0;

        packetLength = getPacketLength(data, offset, length);
        // A frame whose declared length overruns the supplied range is rejected before the
        // checksum byte at offset + packetLength - 1 is indexed.
        if((packetLength <= 0) || (packetLength > length)) {
            ret = false;
        } else {
            checksum = getChecksum(data, offset, length);
            if(checksum == (data[offset+packetLength-1] & 0xFF)) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean isChecksumValid(byte[] packet) {
        return isChecksumValid(packet, 0, packet.length);
    }

    public static boolean startWithHeader(byte[] data, int offset, int length) {
        // Arrays.equals returns false against a null header, so null or short input reports no
        // header.
        if(Arrays.equals(PACKET_HEADER, getPacketHeader(data, offset, length))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean startWithHeader(byte[] packet) {
        return startWithHeader(packet, 0, packet.length);
    }

    /**
     * The checks run in order: minimum size, header bytes, declared length within range, then the
     * checksum.
     */
    public static boolean isValidPacket(byte[] data, int offset, int length) {
        if((null == data) || (length < PACKET_MIN_LENGTH)) {
            return false;
        }

        if(!startWithHeader(data, offset, length)) {
            return false;
        }

        if(getPacketLength(data, offset, length) > length) {
            return false;
        }

        if(!isChecksumValid(data, offset, length)) {
            return false;
        }

        return true;
    }

    public static boolean isValidPacket(byte[] packet) {
        return isValidPacket(packet, 0, packet.length);
    }

    /**
     * The frame is copied out of the buffer, so extra bytes after it cannot spoil the exact
     * comparisons. Fixed replies are matched whole; any other valid frame whose length field is
     * exactly 1288 counts as READ_OK, and anything else is UNKNOW.
     */
    public static int getRspCode(byte[] data, int offset, int length) {
        int rspCode = 0;
        byte[] packet = null;

        packet = getPacket(data, offset, length);
        if((null != packet) && isValidPacket(packet)) {
            if(Arrays.equals(RSP_SEARCH_GET_IDCARD, packet)) {
                rspCode = RSP_CODE_SEARCH_OK;
            } else if(Arrays.equals(RSP_SEARCH_NO_IDCARD, packet)) {
                rspCode = RSP_CODE_SEARCH_NOCARD;
            } else if(Arrays.equals(RSP_SELECT_GET_IDCARD, packet)) {
                rspCode = RSP_CODE_SELECT_OK;
            } else if(Arrays.equals(RSP_SELECT_NO_IDCARD, packet)) {
                rspCode = RSP_CODE_SELECT_NOCARD;
            } else if(Arrays.equals(RSP_READ_NO_IDCARD, packet)) {
                rspCode = RSP_CODE_READ_NOCARD;
            } else if((PACKET_READ_OK_MAX_LENGTH) == getDataLength(packet)) {
				rspCode = RSP_CODE_READ_OK;
			} else {
                rspCode = RSP_CODE_UNKNOW;
            }
        }

        return rspCode;
    }
    
    public static int getRspCode(byte[] packet) {
        return getRspCode(packet, 0, packet.length);
    }

    /**
     * Any code outside the six known values, including 0, maps to UNKNOW.
     */
    public static String getRspCodeStr(int rspCode) {
        String str = null;

        switch(rspCode) {
            case RSP_CODE_SEARCH_OK:
                str = "SEARCH_OK"; break;
            case RSP_CODE_SEARCH_NOCARD:
                str = "SEARCH_NOCARD"; break;
            case RSP_CODE_SELECT_OK:
                str = "SELECT_OK"; break;
            case RSP_CODE_SELECT_NOCARD:
                str = "SELECT_NOCARD"; break;
            case RSP_CODE_READ_OK:
                str = "READ_OK"; break;
            case RSP_CODE_READ_NOCARD:
                str = "READ_NOCARD"; break;
            default:
                str = "UNKNOW";
        }

        return str;
    }
}
