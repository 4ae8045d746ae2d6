/*
 * Holds the byte layout and constants of the scanner's serial command protocol as M3CCDDevice uses
 * it. The length and offset fields describe the 9-byte parameter frame that setParam assembles
 * from CMD_HEADER, an index byte, a value byte and CMD_ENDER. The two fixed frames are written
 * whole by doSwTrigger, getCurrentSettings and getParam. The parameter table supplies the index
 * byte for each setting, and getParam also uses that number as a byte position in the returned
 * settings table.
 */
package com.cydaza.m3ccd;

public class M3CCDUtil {
	@SuppressWarnings("unused")
	private static final String TAG = "M3CCDUtil";
	@SuppressWarnings("unused")
	private static final boolean DEBUG = true;

	/**
	 * Size of the buffer getParam reads the settings table into, so any index of 256 or more
	 * always gives -1; the highest index defined here, 0xef, fits inside it.
	 */
	public static final int READ_BUF_LENGTH = 256;
	
	/**
	 * Field widths of a setParam frame; setParam writes exactly one byte at the index and value
	 * offsets, so wider fields would leave their extra bytes zero.
	 */
	public static final int CMD_HEADER_LENGTH = 4;
	public static final int CMD_INDEX_LENGTH = 1;
	public static final int CMD_VALUE_LENGTH = 1;
	public static final int CMD_ENDER_LENGTH = 3;
	/**
	 * 4 + 1 + 1 + 3 = 9 bytes, the size of the array setParam allocates.
	 */
	public static final int CMD_LENGTH = CMD_HEADER_LENGTH + CMD_INDEX_LENGTH + CMD_VALUE_LENGTH + CMD_ENDER_LENGTH;
	
	/**
	 * Offsets chain from the widths: index at 4, value at 4 + 1 = 5 and ender at 5 + 1 = 6, so the
	 * ender fills bytes 6 to 8 and ends exactly at CMD_LENGTH.
	 */
	public static final int CMD_INDEX_OFFSET = CMD_HEADER_LENGTH;
	public static final int CMD_VALUE_OFFSET = CMD_INDEX_OFFSET + CMD_INDEX_LENGTH;
	public static final int CMD_ENDER_OFFSET = CMD_VALUE_OFFSET + CMD_VALUE_LENGTH;
	
	/* command header and ender */
	public static final byte[] CMD_HEADER = new byte[] { (byte)0xff, (byte)0x55, (byte)0x55, (byte)0x98 };
	/**
	 * setParam copies CMD_HEADER to the start of each frame and this ender to CMD_ENDER_OFFSET;
	 * both arrays must match their declared lengths, or the copy throws or leaves bytes zero.
	 */
	public static final byte[] CMD_ENDER = new byte[] { (byte)0x11, (byte)0x22, (byte)0x33 };
	
	/**
	 * Complete 9-byte frame written unchanged by doSwTrigger; it is not built from CMD_HEADER and
	 * has no index or value slot.
	 */
	public static final byte[] M3CCD_CMD_SOFTWARE_TRIGGER = new byte[] {
		(byte)0xff, (byte)0x55, (byte)0x55, (byte)0xaf, // head
		(byte)0x11, (byte)0x22, (byte)0x33, // ender
		(byte)0x44, (byte)0x55
	};
	
	/**
	 * Complete 9-byte frame written unchanged by getCurrentSettings and getParam.
	 */
	public static final byte[] M3CCD_CMD_GET_CURRENT_SETTINGS = new byte[] {
		(byte)0xff, (byte)0x55, (byte)0x55, (byte)0x92, // head
		(byte)0x11, (byte)0x22, (byte)0x11, (byte)0x22, (byte)0x33 // ender
	};
	
	/* parameters */
	public static final int RSParity = 0x0e;
	/**
	 * Each index is sent as the index byte by setParam, which keeps only its low 8 bits, so every
	 * index here must stay at or below 0xff.
	 */
	public static final int RSStop = 0x0f;
	public static final int RSData = 0x10;
	/**
	 * deviceInit writes 0 here; setSerialRate changes only the local port and never writes this
	 * index.
	 */
	public static final int RSBaudRate = 0x11;
	public static final int RSTerminator = 0x12;
	public static final int FlashSW = 0x13;
	public static final int GoodReadBeep = 0x17;
	public static final int PowerUpTone = 0x18;
	/**
	 * The scan-mode helpers and setScanMode write this index with the ScanMode_ values below,
	 * while deviceInit writes 26 directly.
	 */
	public static final int ScanMode = 0x19;
	public static final int SoundFre = 0x1a;
	public static final int SoundLeng = 0x1b;
	/**
	 * deviceInit clears both prefix and both postfix indexes to 0; the indexes from 0x1e to 0x26
	 * have no names here.
	 */
	public static final int PrefixChar_L = 0x1c;
	public static final int PrefixChar = 0x1d;
	public static final int PostfixChar_L = 0x27;
	public static final int PostfixChar = 0x28;
	/**
	 * Each symbology block starts with an Enable index followed directly by an Ident index.
	 * deviceInit writes the 16 block-starting Enable indexes from UAEnable to C32Enable and gives
	 * each Ident a different value.
	 */
	public static final int UAEnable = 0x32;
	public static final int UAIdent = 0x33;
	public static final int UAInsertCode = 0x34;
	public static final int UAtoE13 = 0x35;
	public static final int UATranCheck = 0x36;
	public static final int UACut0 = 0x37;
	public static final int UACutFNum = 0x38;
	public static final int UACutBNum = 0x39;
	public static final int UAAddendum = 0x3a;
	public static final int UAAddForce = 0x3b;
	public static final int UEEnable = 0x3c;
	public static final int UEIdent = 0x3d;
	public static final int UEInsertCode = 0x3e;
	public static final int UEtoUA = 0x3f;
	public static final int UETranCheck = 0x40;
	public static final int UECut0 = 0x41;
	public static final int UECutFNum = 0x42;
	public static final int UECutBNum = 0x43;
	public static final int UEAddendum = 0x44;
	public static final int UEAddForce = 0x45;
	public static final int E13Enable = 0x46;
	public static final int E13Ident = 0x47;
	public static final int E13InsertCode = 0x48;
	public static final int E13TranCheck = 0x49;
	public static final int E13CutFNum= 0x4a;
	public static final int E13CutBNum = 0x4b;
	public static final int E13Addendum = 0x4c;
	public static final int E13AddForce = 0x4d;
	public static final int E13ISEnable = 0x4e;
	public static final int E13ISBNAdd = 0x4f;
	public static final int E8Enable = 0x50;
	public static final int E8Ident = 0x51;
	public static final int E8InsertCode = 0x52;
	public static final int E8TranCheck = 0x53;
	public static final int E8CutFNum = 0x54;
	public static final int E8CutBNum = 0x55;
	public static final int E8Addendum = 0x56;
	public static final int E8AddForce = 0x57;
	/**
	 * These two sit between the E8 and C39 blocks, and deviceInit does not write them.
	 */
	public static final int Addendum = 0x58;
	public static final int AddendForce = 0x59;
	public static final int C39Enable = 0x5a;
	public static final int C39Ident = 0x5b;
	public static final int C39InsertCode = 0x5c;
	public static final int C39Check = 0x5d;
	public static final int C39TranCheck = 0x5e;
	public static final int C39Concat = 0x5f;
	public static final int C39Format = 0x60;
	public static final int C39TranOEChar = 0x61;
	public static final int C39CutFNum = 0x62;
	public static final int C39CutBNum = 0x63;
	public static final int C39SLeng = 0x64;
	public static final int C39DLeng = 0x65;
	public static final int CdaEnable = 0x66;
	public static final int CdaIdent = 0x67;
	public static final int CdaInsertCode = 0x68;
	public static final int CdaCheck = 0x69;
	public static final int CdaTranCheck = 0x6a;
	public static final int CdaConcat = 0x6b;
	public static final int CdaOECharType = 0x6c;
	public static final int CdaTranOEChar = 0x6d;
	public static final int CdaCutFNum = 0x6e;
	public static final int CdaCutBNum = 0x6f;
	public static final int CdaSLeng = 0x70;
	public static final int CdaDLeng = 0x71;
	public static final int C93Enable = 0x72;
	public static final int C93Ident = 0x73;
	public static final int C93InsertCode = 0x74;
	public static final int C93Check = 0x75;
	public static final int C93TranCheck = 0x76;
	public static final int C93CutFNum = 0x77;
	public static final int C93CutBNum = 0x78;
	public static final int C93SLeng = 0x79;
	public static final int C93DLeng = 0x7a;
	public static final int C128Enable = 0x7b;
	public static final int C128Ident = 0x7c;
	public static final int C128InsertCode = 0x7d;
	public static final int C128Check = 0x7e;
	public static final int C128TranCheck = 0x7f;
	public static final int C128Fuc1 = 0x80;
	public static final int C128Fuc2 = 0x81;
	public static final int EAN128En = 0x82;
	public static final int C128CutFNum = 0x83;
	public static final int C128CutBNum = 0x84;
	public static final int C128SLeng = 0x85;
	public static final int C128DLeng = 0x86;
	/**
	 * It25 is the last block that deviceInit enables with 1; deviceInit writes 0 to Id25 and to
	 * every block after it through C32.
	 */
	public static final int It25Enable = 0x87;
	public static final int It25Ident = 0x88;
	public static final int It25InsertCode = 0x89;
	public static final int It25Check = 0x8a;
	public static final int It25TranCheck = 0x8b;
	public static final int It25CutFNum = 0x8c;
	public static final int It25CutBNum = 0x8d;
	public static final int It25SLeng = 0x8e;
	public static final int It25DLeng = 0x8f;
	public static final int Id25Enable = 0x90;
	public static final int Id25Ident = 0x91;
	public static final int Id25InsertCode = 0x92;
	public static final int Id25Check = 0x93;
	public static final int Id25TranCheck = 0x94;
	public static final int Id25CutFNum = 0x95;
	public static final int Id25CutBNum = 0x96;
	public static final int Id25SLeng = 0x97;
	public static final int Id25DLeng = 0x98;
	public static final int S25Enable = 0x99;
	public static final int S25Ident = 0x9a;
	public static final int S25InsertCode = 0x9b;
	public static final int S25CutFNum = 0x9c;
	public static final int S25CutBNum = 0x9d;
	public static final int S25SLeng = 0x9e;
	public static final int S25DLeng = 0x9f;
	public static final int M25Enable = 0xa0;
	public static final int M25Ident = 0xa1;
	public static final int M25InsertCode = 0xa2;
	public static final int M25Check = 0xa3;
	public static final int M25TranCheck = 0xa4;
	public static final int M25CutFNum = 0xa5;
	public static final int M25CutBNum = 0xa6;
	public static final int M25SLeng = 0xa7;
	public static final int M25DLeng = 0xa8;
	public static final int CPEnable = 0xa9;
	public static final int CPIdent = 0xaa;
	public static final int CPInsertCode = 0xab;
	public static final int CPCheck = 0xac;
	public static final int CPTranCheck = 0xad;
	public static final int CPCutFNum = 0xae;
	public static final int CPCutBNum = 0xaf;
	public static final int CPSLeng = 0xb0;
	public static final int CPDLeng = 0xb1;
	public static final int C11Enable = 0xb2;
	public static final int C11Ident = 0xb3;
	public static final int C11InsertCode = 0xb4;
	public static final int C11Check = 0xb5;
	public static final int C11TranCheck = 0xb6;
	public static final int C11CutFNum = 0xb7;
	public static final int C11CutBNum = 0xb8;
	public static final int C11SLeng = 0xb9;
	public static final int C11DLeng = 0xba;
	public static final int MSEnable = 0xbb;
	public static final int MSIdent = 0xbc;
	public static final int MSInsertCode = 0xbd;
	public static final int MSCheck = 0xbe;
	public static final int MSTranCheck = 0xbf;
	public static final int MSCutFNum = 0xc0;
	public static final int MSCutBNum = 0xc1;
	public static final int MSSLeng = 0xc2;
	public static final int MSDLeng = 0xc3;
	public static final int C32Enable = 0xc4;
	public static final int C32Ident = 0xc5;
	public static final int C32InsertCode = 0xc6;
	public static final int C32Check = 0xc7;
	public static final int C32TranCheck = 0xc8;
	public static final int C32CutFNum = 0xc9;
	/**
	 * The C32 block ends at 0xca and, unlike C11 and MS, has no SLeng or DLeng index.
	 */
	public static final int C32CutBNum = 0xca;
	/**
	 * After a gap from 0xcb to 0xd9, two insert groups follow: G1InsertCode to G1InsertCode_L
	 * spans 0xdb to 0xe4, and G2InsertCode to G2InsertCode_L spans 0xe6 to 0xef, with no names for
	 * the indexes in between.
	 */
	public static final int G1InsertPosit = 0xda;
	public static final int G1InsertCode = 0xdb;
	public static final int G1InsertCode_L = 0xe4;
	public static final int G2InsertPosit = 0xe5;
	public static final int G2InsertCode = 0xe6;
	public static final int G2InsertCode_L = 0xef;

	/* parameter values */
	public static final int ScanMode_Trig_OnOff = 0;
	/**
	 * Written to ScanMode by setScanHwTrigMode (0), setScanGoodReadOffMode (1),
	 * setScanContnuousMode (2), setScanSwTrigHwSleepMode (8) and setScanSwTrigAutoSleepMode (10);
	 * each fits in setParam's single value byte.
	 */
	public static final int ScanMode_TrigOn_GoodReadOff = 1;
	public static final int ScanMode_Continuous_TrigOff = 2;
	public static final int ScanMode_SwTrig_TrigSleep = 8;
	public static final int ScanMode_SwTrig_AutoSleep = 10;

	/**
	 * Returned unchanged by M3CCDDevice.getLaserOnTime, and nothing here sends it to the scanner.
	 */
	public static final int GOOD_READ_MODE_LASER_ONTIME = 2000;

}
/* M3CCDUtil */
