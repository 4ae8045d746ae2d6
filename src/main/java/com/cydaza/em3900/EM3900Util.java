/*
 * Builds and checks the byte packets exchanged with the device, and holds the parameter constants
 * those packets carry. getCmdPacket lays out a command as prefix 0x7E, a zero byte, a type, a data
 * length, a two-byte address slot and the data. fillChecksum then writes a CRC-16 over everything
 * after the first two bytes into the last two. Incoming buffers take the reverse path:
 * isChecksumValid recomputes the same CRC, and getPacketPrefixCode and getPacketTypeCode read
 * header bytes only after that check passes. parseDecodeData turns the payload of a successful
 * 0x02-prefixed reply into a hex string, and parseData merges one option field into a parameter
 * byte using the _BP masks.
 */
package com.cydaza.em3900;

import com.cydaza.OdmUtil;

public class EM3900Util {

	private static final String TAG = "EM3900Util";
	private static final boolean DEBUG = true;
	
	public final static int RET_SUCCESS = 0;
	public final static int RET_FAILED = -1;
	
	/**
	 * Largest command without its checksum. MAX_PACKET_LENGTH adds the two checksum bytes to give
	 * 258, and READ_BUF_LENGTH is equal to that.
	 */
	public final static int MAX_COMMAND_LENGTH = 256;
	public final static int MIN_COMMAND_LENGTH = 6;
	public final static int PACKET_CHECKSUM_LENGTH = 2;
	public final static int MAX_PACKET_LENGTH = MAX_COMMAND_LENGTH + 2;
	/**
	 * Gives 8: the six header bytes (prefix, zero byte, type, length and two address bytes) plus
	 * the two checksum bytes. getCmdPacket starts from this and adds only the data length.
	 */
	public final static int MIN_PACKET_LENGTH = MIN_COMMAND_LENGTH + PACKET_CHECKSUM_LENGTH;
	public final static int READ_BUF_LENGTH = MAX_PACKET_LENGTH;
	public final static int CMD_ACK_LENGTH = 7;
	
	// ms
	public final static int NORMAL_CMD_ACK_WAIT = 100;
	/**
	 * GET_ALL_PARAM_ACK_WAIT and POWER_ON_WAIT are three times the single-command wait, and
	 * MAX_CMD_ACK_WAIT is the largest wait, 1000 ms.
	 */
	public final static int GET_PARAM_ACK_WAIT = 100;
	public final static int GET_ALL_PARAM_ACK_WAIT = 300;
	public final static int POWER_ON_WAIT = 300;
	public final static int MAX_CMD_ACK_WAIT = 1000;


	/**
	 * Byte offsets within a packet: prefix at 0, type at 2, data length at 3, address at 4 and 5,
	 * and command data from 6. Replies carry their payload from offset 4 instead
	 * (PcktIdRetDataStart), which is where parseDecodeData starts reading.
	 */
	public final static int PcktIdPerfix = 0;
	public final static int PcktIdType = 2;
	public final static int PcktIdLength = 3;
	public final static int PcktIdAddr = 4;
	public final static int PcktIdDataStart = 6;
	public final static int PcktIdRetDataStart = 4;
	 
	/**
	 * getCmdPacket always writes PREFIX_1 at offset 0, and parseDecodeData accepts only replies
	 * that start with PREFIX_2. PREFIX_UNKNOW is what getPacketPrefixCode returns for a null or
	 * failing packet, so a valid packet whose first byte is 0 reads the same.
	 */
	public final static int PREFIX_1 = 0x7E;
	public final static int PREFIX_2 = 0x02;
	public final static int PREFIX_UNKNOW = 0;
	
	/**
	 * Command type codes, which getCmdPacket places at offset 2.
	 */
	public final static int TYPE_READ = 0x07;
	public final static int TYPE_WRITE = 0x08;
	public final static int TYPE_SAVE_EEPROM = 0x09;

	/**
	 * Reply type codes, read from offset 2. TYPE_UNKNOW is also the failure result of
	 * getPacketTypeCode, so a valid reply that carries 0x03 cannot be told apart from a bad one.
	 */
	public final static int TYPE_SUCCESS = 0x00;
	public final static int TYPE_FAILED = 0x01;
	public final static int TYPE_UNKNOW = 0x03;
	


	
	/**
	 * Plain rate values. Each has a matching BaudRate_CheckData_* table and a Setting_BaudRate_*
	 * code, from 0xD0 to 0xD8 in the same order.
	 */
	public final static int B1200 = 1200;
	public final static int B2400 = 2400;
	public final static int B4800 = 4800;
	public final static int B9600 = 9600;
	public final static int B14400 = 14400;
	public final static int B19200 = 19200;
	public final static int B38400 = 38400;
	public final static int B57600 = 57600;
	public final static int B115200 = 115200;
	
	/**
	 * Each table below holds BaudRate_CheckData_Length bytes, that is two, with one table per rate
	 * constant.
	 */
	public final static int BaudRate_CheckData=0x2A;
	public final static int BaudRate_CheckData_Length=2;
	public final static byte[] BaudRate_CheckData_1200 = { (byte)0xc4, 0x09 };
	public final static byte[] BaudRate_CheckData_2400 = { (byte)0xe2, 0x04 };
	public final static byte[] BaudRate_CheckData_4800 = { 0x71, 0x02 };
	public final static byte[] BaudRate_CheckData_9600 = { 0x39, 0x01 };
	public final static byte[] BaudRate_CheckData_14400 = { (byte)0xd0, 0};
	public final static byte[] BaudRate_CheckData_19200 = { (byte)0x9c, 0 };
	public final static byte[] BaudRate_CheckData_38400 = { 0x4e, 0 };
	public final static byte[] BaudRate_CheckData_57600 = { 0x34, 0 };
	public final static byte[] BaudRate_CheckData_115200 = { 0x1a, 0 };

	/**
	 * Setting owns its whole byte (mask 0xFF), so each Setting_* code is written as a single value
	 * rather than merged with other bits.
	 */
	public final static int Setting=0xD9;	
	public final static int Setting_BP = 0xFF;
	public final static int Setting_Restore_Factory_Settings=0x80;
	public final static int Setting_DecodeMode_ALL_Enable=0x81;
	public final static int Setting_DecodeMode_ALL_Disable=0x82;
	public final static int Setting_DecodeMode_1D_Enable=0x83;
	public final static int Setting_DecodeMode_1D_Disable=0x84;
	public final static int Setting_DecodeMode_2D_Enable=0x85;
	public final static int Setting_DecodeMode_2D_Disable=0x86;
	public final static int Setting_Restore_Code128=0x90;
	public final static int Setting_Restore_UCC_EAN_128=0x91;
	public final static int Setting_Restore_AIM128=0x92;
	public final static int Setting_Restore_EAN8=0x94;
	public final static int Setting_Restore_EAN13=0x95;	
	public final static int Setting_Restore_ISSN=0x96;		
	public final static int Setting_Restore_ISBN=0x97;	
	public final static int Setting_Restore_UPC_E=0x98;
	public final static int Setting_Restore_UPC_A=0x99;
	public final static int Setting_Restore_Interleaved_2_Of_5=0x9A;
	public final static int Setting_Restore_ITF_6=0x9B;
	public final static int Setting_Restore_ITF_14=0x9C;
	public final static int Setting_Restore_Matrix_2_Of_5=0x9F;			
	public final static int Setting_Restore_Industrial25=0xA0;
	public final static int Setting_Restore_Standard25=0xA1;
	public final static int Setting_Restore_Code39=0xA2;
	public final static int Setting_Restore_Codabar=0xA3;
	public final static int Setting_Restore_Coda93=0xA4;
	public final static int Setting_Restore_Coda11=0xA5;
	public final static int Setting_Restore_Plessey=0xA6;
	public final static int Setting_Restore_MSI_Plessey=0xA7;	
	public final static int Setting_Restore_RSS_14=0xA8;
	public final static int Setting_Restore_RSS_Limited=0xA9;
	public final static int Setting_Restore_RSS_Expand=0xAA;
	public final static int Setting_Restore_PDF417=0xB0;	
	public final static int Setting_Restore_Data_Matrix=0xB1;
	public final static int Setting_Restore_QR_Code=0xB2;	
	public final static int Setting_BaudRate_1200=0xD0;	
	public final static int Setting_BaudRate_2400=0xD1;
	public final static int Setting_BaudRate_4800=0xD2;
	public final static int Setting_BaudRate_9600=0xD3;
	public final static int Setting_BaudRate_14400=0xD4;
	public final static int Setting_BaudRate_19200=0xD5;	
	public final static int Setting_BaudRate_38400=0xD6;	
	public final static int Setting_BaudRate_57600=0xD7;	
	public final static int Setting_BaudRate_115200=0xD8;	
		
	/**
	 * The groups below share one pattern: a base value, a _BP mask of the bits the option owns,
	 * and option values that lie inside that mask, which is the form parseData takes. TiggerMode,
	 * LaserMode, HomingON, Mute and Vibration all use base 0x00, with masks 0x03, 0x0C, 0x30, 0x40
	 * and 0x80. Together those masks cover all eight bits without overlap.
	 */
	public final static int TiggerMode=0x00;
	public final static int TiggerMode_BP = 0x03;
	public final static int TiggerMode_Manual = 0x00;
	public final static int TiggerMode_Command = 0x01;
	public final static int TiggerMode_Continuous = 0x02;
	public final static int TiggerMode_Induction = 0x03;	
	
	/**
	 * Start_Decode shares base 0x02 with MirrorImage, and their masks 0x01 and 0x10 do not
	 * overlap.
	 */
	public final static int Start_Decode=0x02;
	public final static int Start_Decode_BP = 0x01;
	public final static int Start_Decode_Enable = 0x01;
	public final static int Start_Decode_Disable = 0x00;
	
	public final static int LaserMode=0x00;
	public final static int LaserMode_BP = 0x0C;
	public final static int LaserMode_None = 0x00;
	public final static int LaserMode_Common = 0x04;
	public final static int LaserMode_Continuous = 0x0C;
	
	public final static int HomingON=0x00;
	public final static int HomingON_BP = 0x30;
	public final static int HomingOn_None = 0x00;
	public final static int HomingOn_Common = 0x10;
	public final static int HomingOn_Continuous = 0x30;
		
	public final static int Mute=0x00;
	public final static int Mute_BP =  0x40;
	/**
	 * Polarity is inverted here: Mute_Enable is 0x00 and Mute_Disable sets 0x40, whereas
	 * Vibration_Enable sets its bit.
	 */
	public final static int Mute_Enable =  0x00;
	public final static int Mute_Disable =  0x40;
	
	public final static int Vibration = 0x00;
	public final static int Vibration_BP =  0x80;
	public final static int Vibration_Enable = 0x80;
	public final static int Vibration_Disable = 0x00;
	
	public final static int Beep=0x0E;
	public final static int Beep_BP = 0x04;
	public final static int Beep_Enable = 0x04;
	public final static int Beep_Disable = 0x00;

	/**
	 * BeepTone and BeepTime each own a whole byte (mask 0xFF), so their values replace the byte
	 * entirely.
	 */
	public final static int BeepTone=0x09;
	public final static int BeepTone_BP = 0xFF;
	public final static int BeepTone_Low = 0xDA;
	public final static int BeepTone_Medium = 0x4B;
	public final static int BeepTone_High = 0x25;	

	public final static int BeepTime=0x0A;
	public final static int BeepTime_BP = 0xFF;
	public final static int BeepTime_40 = 0x1F;
	public final static int BeepTime_80 = 0x3E;
	public final static int BeepTime_120 = 0x5D;	

	
	public final static int MirrorImage=0x02;
	public final static int MirrorImage_BP = 0x10;
	public final static int MirrorImage_Enable = 0x10;
	public final static int MirrorImage_Disable = 0x00;	
	
				
	/**
	 * Code128 and AIM128 share base 0x16 with masks 0x01 and 0x10. Setting one through parseData
	 * keeps the other's bit intact.
	 */
	public final static int Code128 = 0x16;
	public final static int Code128_BP = 0x01;
	public final static int Code128_Enable = 0x01;
	public final static int Code128_Disable = 0x00;
	public final static int UCC_EAN_128 = 0x17;
	public final static int UCC_EAN_128_BP = 0x01;
	public final static int UCC_EAN_128_Enable = 0x01;
	public final static int UCC_EAN_128_Disable = 0x00;
	public final static int AIM128 = 0x16;
	public final static int AIM128_BP = 0x10;
	public final static int AIM128_Enable = 0x10;
	public final static int AIM128_Disable = 0x00;	
	
	public final static int EAN8 = 0x13;
	public final static int EAN8_BP = 0x01;
	public final static int EAN8_Enable = 0x01;
	public final static int EAN8_Disable = 0x00;
	public final static int EAN8_Check_Digit_BP = 0x04;
	public final static int EAN8_Check_Digit_Enable = 0x04;
	public final static int EAN8_Check_Digit_Disable = 0x00;
	public final static int EAN8_Extended_Code_2_BP = 0x10;
	public final static int EAN8_Extended_Code_2_Enable = 0x10;
	public final static int EAN8_Extended_Code_2_Disable = 0x00;
	public final static int EAN8_Extended_Code_5_BP = 0x20;
	public final static int EAN8_Extended_Code_5_Enable = 0x20;
	public final static int EAN8_Extended_Code_5_Disable = 0x00;
	public final static int EAN8_Must_Have_Extended_Code_BP = 0x08;
	public final static int EAN8_Must_Have_Extended_Code_Enable = 0x08;
	public final static int EAN8_Must_Have_Extended_Code_Disable = 0x00;	
	public final static int EAN8_CONVERT_To_EAN13_BP = 0x40;
	public final static int EAN8_CONVERT_To_EAN13_Enable = 0x40;
	public final static int EAN8_CONVERT_To_EAN13_Disable = 0x00;
	public final static int EAN13 = 0x11;
	public final static int EAN13_BP = 0x01;
	public final static int EAN13_Enable = 0x01;
	public final static int EAN13_Disable = 0x00;
	public final static int EAN13_Check_Digit_BP = 0x04;
	public final static int EAN13_Check_Digit_Enable = 0x04;
	public final static int EAN13_Check_Digit_Disable = 0x00;
	public final static int EAN13_Extended_Code_2_BP = 0x10;
	public final static int EAN13_Extended_Code_2_Enable = 0x10;
	public final static int EAN13_Extended_Code_2_Disable = 0x00;	
	public final static int EAN13_Extended_Code_5_BP = 0x20;
	public final static int EAN13_Extended_Code_5_Enable = 0x20;
	public final static int EAN13_Extended_Code_5_Disable = 0x00;	
	public final static int EAN13_Must_Have_Extended_Code_BP = 0x08;
	public final static int EAN13_Must_Have_Extended_Code_Enable = 0x08;
	public final static int EAN13_Must_Have_Extended_Code_Disable = 0x00;	
	
	/**
	 * ISSN shares base 0x11 with EAN13, and its mask 0x40 lies outside every EAN13 mask.
	 */
	public final static int ISSN = 0x11;
	public final static int ISSN_BP = 0x40;
	public final static int ISSN_Enable = 0x40;
	public final static int ISSN_Disable = 0x00;	
	
	public final static int ISBN = 0x12;
	public final static int ISBN_BP = 0x01;
	public final static int ISBN_Enable = 0x01;
	public final static int ISBN_Disable = 0x00;
	public final static int ISBN_Format_BP = 0x04;
	/**
	 * ISBN_Format_10 sets bit 0x04 and ISBN_Format_13 clears it.
	 */
	public final static int ISBN_Format_10 = 0x04;
	public final static int ISBN_Format_13 = 0x00;	
		
	public final static int UPC_E = 0x15;
	public final static int UPC_E_BP = 0x01;
	public final static int UPC_E_Enable = 0x01;
	public final static int UPC_E_Disable = 0x00;
	public final static int UPC_E_Check_Digit_BP = 0x04;
	public final static int UPC_E_Check_Digit_Enable = 0x04;
	public final static int UPC_E_Check_Digit_Disable = 0x00;
	public final static int UPC_E_Extended_Code_2_BP = 0x20;
	public final static int UPC_E_Extended_Code_2_Enable = 0x20;
	public final static int UPC_E_Extended_Code_2_Disable = 0x00;	
	public final static int UPC_E_Extended_Code_5_BP = 0x40;
	public final static int UPC_E_Extended_Code_5_Enable = 0x40;
	public final static int UPC_E_Extended_Code_5_Disable = 0x00;	
	public final static int UPC_E_Must_Have_Extended_Code_BP = 0x10;
	public final static int UPC_E_Must_Have_Extended_Code_Enable = 0x10;
	public final static int UPC_E_Must_Have_Extended_Code_Disable = 0x00;	
	public final static int UPC_E_System_Character_BP = 0x08;
	public final static int UPC_E_System_Character_Enable = 0x08;
	public final static int UPC_E_System_Character_Disable = 0x00;	
	public final static int UPC_E_CONVERT_To_UPC_A_BP = 0x80;
	public final static int UPC_E_CONVERT_To_UPC_A_Enable = 0x80;
	public final static int UPC_E_CONVERT_To_UPC_A_Disable = 0x00;	
	public final static int UPC_A = 0x14;
	public final static int UPC_A_BP = 0x01;
	public final static int UPC_A_Enable = 0x01;
	public final static int UPC_A_Disable = 0x00;
	public final static int UPC_A_Check_Digit_BP = 0x04;
	public final static int UPC_A_Check_Digit_Enable = 0x04;
	public final static int UPC_A_Check_Digit_Disable = 0x00;
	public final static int UPC_A_Extended_Code_2_BP = 0x20;
	public final static int UPC_A_Extended_Code_2_Enable = 0x20;
	public final static int UPC_A_Extended_Code_2_Disable = 0x00;	
	public final static int UPC_A_Extended_Code_5_BP = 0x40;
	public final static int UPC_A_Extended_Code_5_Enable = 0x40;
	public final static int UPC_A_Extended_Code_5_Disable = 0x00;	
	public final static int UPC_A_Must_Have_Extended_Code_BP = 0x10;
	public final static int UPC_A_Must_Have_Extended_Code_Enable = 0x10;
	public final static int UPC_A_Must_Have_Extended_Code_Disable = 0x00;	
	public final static int UPC_A_System_Character_BP = 0x08;
	public final static int UPC_A_System_Character_Enable = 0x08;
	public final static int UPC_A_System_Character_Disable = 0x00;	
	
	/**
	 * Interleaved_2_Of_5 shares base 0x18 with ITF_14, whose masks 0x20 and 0xA0 avoid the bits
	 * used here. The check-digit field is two bits wide: 0x00 is off, 0x04 is Not_Output and 0x0C
	 * is Output.
	 */
	public final static int Interleaved_2_Of_5 = 0x18;
	public final static int Interleaved_2_Of_5_BP = 0x01;
	public final static int Interleaved_2_Of_5_Enable = 0x01;
	public final static int Interleaved_2_Of_5_Disable = 0x00;
	public final static int Interleaved_2_Of_5_Check_Digit_BP = 0x0C;
	public final static int Interleaved_2_Of_5_Check_Digit_Disable = 0x00;
	public final static int Interleaved_2_Of_5_Check_Digit_Not_Output = 0x04;
	public final static int Interleaved_2_Of_5_Check_Digit_Output = 0x0C;
	public final static int Interleaved_2_Of_5_Prepose_0_BP = 0x10;
	/**
	 * Inverted like Mute: Prepose_0_Enable is 0x00 and Prepose_0_Disable sets 0x10.
	 */
	public final static int Interleaved_2_Of_5_Prepose_0_Enable = 0x00;
	public final static int Interleaved_2_Of_5_Prepose_0_Disable = 0x10;	
	
	public final static int ITF_6 = 0x19;
	public final static int ITF_6_BP = 0x01;	
	public final static int ITF_6_Disable = 0x00;	
	/**
	 * The check-digit mask 0x05 includes the ITF_6 bit 0x01, so both check-digit values also set
	 * 0x01.
	 */
	public final static int ITF_6_Check_Digit_BP = 0x05;
	public final static int ITF_6_Check_Digit_Not_Output = 0x01;
	public final static int ITF_6_Check_Digit_Output = 0x05;	
	
	public final static int ITF_14 = 0x18;
	public final static int ITF_14_BP = 0x20;	
	public final static int ITF_14_Disable = 0x00;
	/**
	 * The check-digit mask 0xA0 includes the ITF_14 bit 0x20, so both check-digit values also set
	 * 0x20.
	 */
	public final static int ITF_14_Check_Digit_BP = 0xA0;
	public final static int ITF_14_Check_Digit_Not_Output = 0x20;
	public final static int ITF_14_Check_Digit_Output = 0xA0;
	
	public final static int Matrix_2_Of_5 = 0x1A;
	public final static int Matrix_2_Of_5_BP = 0x01;
	public final static int Matrix_2_Of_5_Enable = 0x01;
	public final static int Matrix_2_Of_5_Disable = 0x00;
	public final static int Matrix_2_Of_5_Check_Digit_BP = 0x0C;
	public final static int Matrix_2_Of_5_Check_Digit_Disable = 0x00;
	public final static int Matrix_2_Of_5_Check_Digit_Not_Output = 0x04;
	public final static int Matrix_2_Of_5_Check_Digit_Output = 0x0C;

	
	/**
	 * Industrial25 shares base 0x19 with ITF_6, and Standard25 shares 0x1A with Matrix_2_Of_5. In
	 * both pairs the masks do not overlap.
	 */
	public final static int Industrial25 = 0x19;	
		public final static int Industrial25_BP = 0x08;
		public final static int Industrial25_Enable = 0x08;
		public final static int Industrial25_Disable = 0x00;	
		public final static int Industrial25_Check_Digit_BP = 0x60;
		public final static int Industrial25_Check_Digit_Disable = 0x00;
		public final static int Industrial25_Check_Digit_Not_Output = 0x20;
		public final static int Industrial25_Check_Digit_Output = 0x60;
	
	public final static int Standard25 = 0x1A;	
		public final static int Standard25_BP = 0x10;	
		public final static int Standard25_Enable = 0x10;	
		public final static int Standard25_Disable = 0x00;	
		public final static int Standard25_Check_Digit_BP = 0xC0;	
		public final static int Standard25_Check_Digit_Disable = 0x00;		
		public final static int Standard25_Check_Digit_Not_Output = 0x40;		
		public final static int Standard25_Check_Digit_Output = 0xC0;		
		
	public final static int Code39 = 0x1C;
	public final static int Code39_BP = 0x01;
	public final static int Code39_Enable = 0x01;
	public final static int Code39_Disable = 0x00;
	public final static int Code39_Prefix_BP = 0x04;
	public final static int Code39_Prefix_Enable = 0x04;
	public final static int Code39_Prefix_Disable = 0x00;
	public final static int Code39_Check_Digit_BP = 0x18;
	public final static int Code39_Check_Digit_Disable = 0x00;
	public final static int Code39_Check_Digit_Not_Output = 0x08;
	public final static int Code39_Check_Digit_Output = 0x18;
	public final static int Code39_Full_ASCII_BP = 0x20;
	public final static int Code39_Full_ASCII_Enable = 0x20;	
	public final static int Code39_Full_ASCII_Disable = 0x00;
		
	public final static int Codabar = 0x1E;
	public final static int Codabar_BP = 0x01;
	public final static int Codabar_Enable = 0x01;
	public final static int Codabar_Disable = 0x00;
	public final static int Codabar_Check_Digit_BP = 0x30;
	public final static int Codabar_Check_Digit_Disable = 0x00;
	public final static int Codabar_Check_Digit_Not_Output = 0x10;
	public final static int Codabar_Check_Digit_Output = 0x30;
	public final static int Codabar_Prefix_BP = 0x02;
	public final static int Codabar_Prefix_Enable = 0x02;
	public final static int Codabar_Prefix_Disable = 0x00;
	
	/**
	 * Two-bit field at 0x0C holding the values 0 to 3 shifted left by two.
	 */
	public final static int Codabar_Prefix_Format_BP = 0x0C;		
	public final static int Codabar_Prefix_Format_ABCD_ABCD = 0x00;		
	public final static int Codabar_Prefix_Format_ABCD_TN_E = 0x04;		
	public final static int Codabar_Prefix_Format_abcd_abcd = 0x08;		
	public final static int Codabar_Prefix_Format_abcd_tn_e = 0x0C;
		
	/**
	 * Code93 shares base 0x12 with ISBN, whose masks 0x01 and 0x04 avoid Code93's 0x08 and 0x60.
	 */
	public final static int Code93 = 0x12;
	public final static int Code93_BP = 0x08;	
	public final static int Code93_Enable = 0x08;	
	public final static int Code93_Disable = 0x00;	
	public final static int Code93_Check_Digit_BP = 0x60;	
	public final static int Code93_Check_Digit_Disable = 0x00;		
	public final static int Code93_Check_Digit_Not_Output = 0x20;		
	public final static int Code93_Check_Digit_Output = 0x60; 

	public final static int Code11 = 0x1D;
	public final static int Code11_BP = 0x01;	
	public final static int Code11_Enable = 0x01;	
	public final static int Code11_Disable = 0x00;	
	public final static int Code11_Check_Digit_BP = 0x1C;	
	public final static int Code11_Check_Digit_Disable = 0x00;		
	
		/**
		 * The five algorithm choices occupy the three-bit field 0x1C as the values 1 to 5 shifted
		 * left by two. For example, MOD11_MOD9 is 3 << 2 = 0x0C.
		 */
		public final static int Code11_Check_Digit_MOD11 = 0x04;		
		public final static int Code11_Check_Digit_MOD11_MOD11 = 0x08;		
		public final static int Code11_Check_Digit_MOD11_MOD9 = 0x0C;		
		public final static int Code11_Check_Digit_Len11_MOD11_MOD11 = 0x10;		
		public final static int Code11_Check_Digit_Len11_MOD11_MOD9 = 0x14;		
		
	public final static int Code11_Check_Digit_Output_BP = 0x20;
	public final static int Code11_Check_Digit_Output_Enable = 0x20;	
	public final static int Code11_Check_Digit_Output_Disable = 0x00;		

	public final static int Plessey = 0x1F;
	public final static int Plessey_BP = 0x01;	
	public final static int Plessey_Enable = 0x01;	
	public final static int Plessey_Disable = 0x00;	
	
	public final static int Plessey_Check_Digit_BP = 0x06;	
	public final static int Plessey_Check_Digit_Disable = 0x00;		
	public final static int Plessey_Check_Digit_Not_Output = 0x02;		
	public final static int Plessey_Check_Digit_Output = 0x06;

	/**
	 * MSI_Plessey shares base 0x1F with Plessey. Its masks 0x08, 0x30 and 0x40 avoid Plessey's
	 * 0x01 and 0x06.
	 */
	public final static int MSI_Plessey = 0x1F;	
	public final static int MSI_Plessey_BP = 0x08;		
	public final static int MSI_Plessey_Enable = 0x08;		
	public final static int MSI_Plessey_Disable = 0x00;
	
	public final static int MSI_Plessey_Check_Digit_BP = 0x30;	
	public final static int MSI_Plessey_Check_Digit_Disable = 0x00;		
		/**
		 * The values 1 to 3 shifted left by four fill the two-bit field 0x30.
		 */
		public final static int MSI_Plessey_Check_Digit_MOD10 = 0x10;		
		public final static int MSI_Plessey_Check_Digit_MOD10_MOD10 = 0x20;		
		public final static int MSI_Plessey_Check_Digit_MOD10_MOD11 = 0x30;		
		
	public final static int MSI_Plessey_Check_Digit_Output_BP = 0x40;
	public final static int MSI_Plessey_Check_Digit_Output_Enable = 0x40;	
	public final static int MSI_Plessey_Check_Digit_Output_Disable = 0x00;

	/**
	 * RSS14, RSS_Limited and RSS_Expand all use base 0x1B, with masks 0x01 and 0x04, 0x08 and
	 * 0x20, and 0x40, so none of them overlap.
	 */
	public final static int RSS14 = 0x1B;
	public final static int RSS14_BP = 0x01;
	public final static int RSS14_Enable = 0x01;
	public final static int RSS14_Disable = 0x00;
	public final static int RSS14_Output_AI_BP = 0x04;
	public final static int RSS14_Output_AI_Enable = 0x04;
	public final static int RSS14_Output_AI_Disable = 0x00;

	public final static int RSS_Limited = 0x1B;
	public final static int RSS_Limited_BP = 0x08;
	public final static int RSS_Limited_Enable = 0x08;
	public final static int RSS_Limited_Disable = 0x00;
	public final static int RSS_Limited_Output_AI_BP = 0x20;
	public final static int RSS_Limited_Output_AI_Enable = 0x20;
	public final static int RSS_Limited_Output_AI_Disable = 0x00;

	public final static int RSS_Expand = 0x1B;
	public final static int RSS_Expand_BP = 0x40;
	public final static int RSS_Expand_Enable = 0x40;
	public final static int RSS_Expand_Disable = 0x00;

	/**
	 * PDF417 and Data_Matrix share base 0x0C with masks 0x01 and 0x08.
	 */
	public final static int PDF417 = 0x0C;	
	public final static int PDF417_BP = 0x01;		
	public final static int PDF417_Enable = 0x01;	
	public final static int PDF417_Disable = 0x00;

	public final static int Data_Matrix = 0x0C;
	public final static int Data_Matrix_BP = 0x08;
	public final static int Data_Matrix_Enable = 0x08;
	public final static int Data_Matrix_Disable = 0x00;
	public final static int Data_Matrix_Rectangular_Code = 0x4B;
	public final static int Data_Matrix_Rectangular_Code_BP = 0x03;	
	public final static int Data_Matrix_Rectangular_Code_Enable = 0x03;	
	public final static int Data_Matrix_Rectangular_Code_Disable = 0x00;
	public final static int Data_Matrix_Mirror = 0x4A;
	public final static int Data_Matrix_Mirror_BP = 0x0C;	
	public final static int Data_Matrix_Mirror_Only_Positive = 0x00;	
	public final static int Data_Matrix_Mirror_Only_Mirror = 0x04;	
	public final static int Data_Matrix_Mirror_All = 0x0C;	

	public final static int QR_Code = 0x0D;
	public final static int QR_Code_BP = 0x80;	
	public final static int QR_Code_Enable = 0x80;	
	public final static int QR_Code_Disable = 0x00;	

	public final static int Micro_QR = 0x99;
	public final static int Micro_QR_BP = 0x04;	
	public final static int Micro_QR_Enable = 0x04;	
	public final static int Micro_QR_Disable = 0x00;	
	public final static int Micro_QR_Mirror_BP = 0x08;
	public final static int Micro_QR_Mirror_Enable = 0x08;
	public final static int Micro_QR_Mirror_Disable = 0x00;		

	/**
	 * Recomputes a CRC-16 (polynomial 0x1021, starting value 0, bits fed most significant first)
	 * over bytes 2 to length−3. That is length−4 bytes, skipping the two leading bytes and the two
	 * trailing checksum bytes. The result is compared with those trailing bytes. Only the first
	 * length bytes count, so an array longer than the packet can be passed together with the
	 * number of bytes actually filled.
	 */
	public static boolean isChecksumValid(byte[] packet, int length) {
    	boolean ret = false;		
		
		// Calc the checksum
		int sum = 0;
		int pos = 0;
	    // length must be at least 4. At exactly 4 nothing is summed and sum stays 0. Below 4 the
	    // array allocation throws NegativeArraySizeException, and a length above packet.length
	    // makes arraycopy throw.
	    int datalength = length - 2 - PACKET_CHECKSUM_LENGTH;
	    byte[] data = new byte[datalength];
	    System.arraycopy(packet, 2, data, 0, datalength);

    	// Bitwise CRC step. After the shift, xoring 0x11021 when bit 16 appears both clears that
    	// bit and applies the polynomial. Xoring 0x1021 for a set data bit cancels that when both
    	// happen, so the feedback is the old top bit xor the data bit, and sum stays within 16
    	// bits. Worked example: the single data byte 0x80 gives 0x1021 after its first bit, then
    	// 0x2042, 0x4084, 0x8108, then 0x10210 reduced to 0x1231, then 0x2462, 0x48C4 and finally
    	// 0x9188.
    	while (datalength-- != 0)
    	{
    	    // Iterate over each bit.
    	    for (char c = 0x80; c != 0; c /= 2)
    	    {
    	        // Shift by one. (and thus multiply by 2)
    	        sum *= 2;
    	        // The carry bit is bit 17, so if this is set we need to subtract the
    	        // polynomial.
    	        if ((sum & 0x10000) != 0) {
    	            sum ^= 0x11021; // Polynomial.
    	        }
    	        // If the next bit of the dataword is on, add it to the current result.
    	        if ((data[pos] & c) != 0) {
    	            sum ^= 0x1021;
    	        }
    	    }
    	    pos++;
    	}
        // Compares the last two packet bytes with elements 2 and 3 of OdmUtil.intToBytesBe(sum),
        // which is the same pair fillChecksum writes. The two methods therefore agree on byte
        // order whatever that helper's layout.
        byte[] fcs = OdmUtil.intToBytesBe(sum);
	    ret = (packet[length-2] == fcs[2] && packet[length-1] == fcs[3]);
    	
    	return ret;
    }

	/**
	 * Uses packet.length, so the array must hold exactly one packet.
	 */
	public static boolean isChecksumValid(byte[] packet) {
		return isChecksumValid(packet, packet.length);
    }
	
	/**
	 * Computes the same CRC as isChecksumValid and writes it in place into the last two of the
	 * first length bytes; the returned reference is the array passed in. Its bit loop must stay
	 * identical to the one in isChecksumValid, or packets built here will fail their own check.
	 * The same length bounds apply: at least 4 and no more than packet.length.
	 */
	public static byte[] fillChecksum(byte[] packet, int length) {
		// Calc the checksum
		int sum = 0;
		int pos = 0;
	    // The two checksum bytes are excluded from the sum, so whatever they held before has no
	    // effect on the result.
	    int datalength = length - 2 - PACKET_CHECKSUM_LENGTH;
	    byte[] data = new byte[datalength];
	    System.arraycopy(packet, 2, data, 0, datalength);

    	while (datalength-- != 0)
    	{
    	    // Iterate over each bit.
    	    for (char c = 0x80; c != 0; c /= 2)
    	    {
    	        // Shift by one. (and thus multiply by 2)
    	        sum *= 2;
    	        // The carry bit is bit 17, so if this is set we need to subtract the
    	        // polynomial.
    	        if ((sum & 0x10000) != 0) {
    	            sum ^= 0x11021; // Polynomial.
    	        }
    	        // If the next bit of the dataword is on, add it to the current result.
    	        if ((data[pos] & c) != 0) {
    	            sum ^= 0x1021;
    	        }
    	    }
    	    pos++;
    	}

	    // Copies elements 2 and 3 of OdmUtil.intToBytesBe(sum) to offsets length−2 and length−1,
	    // mirroring the comparison in isChecksumValid.
	    System.arraycopy(OdmUtil.intToBytesBe(sum), 2, packet, length-2, 2);

		return packet;
	}
	
	public static byte[] fillChecksum(byte[] packet) {
		return fillChecksum(packet, packet.length);
	}
	
	/**
	 * Applies the same test as isChecksumValid, but checks for null first, so a null array gives
	 * false instead of reaching arraycopy.
	 */
	public static boolean isValidPacket(byte[] data, int dataLen){
        if (data != null && isChecksumValid(data, dataLen)) {
           return true;
        }
        return false;
	}
	
	public static boolean isValidPacket(byte[] packet){
		return isValidPacket(packet, packet.length);
	}
	
	/**
	 * Builds a complete command of 8 bytes plus the data length. Worked example: TYPE_WRITE with a
	 * two-byte cmd and one data byte gives 9 bytes: 0x7E, 0x00, 0x08, 0x01, cmd[0], cmd[1],
	 * data[0], then two checksum bytes computed over offsets 2 to 6. With null or empty data the
	 * packet is 8 bytes and offset 3 holds 0.
	 */
	public static byte[] getCmdPacket(byte[] cmd, int type, byte[] data){
		byte[] packet=null;
		int packetLength = MIN_PACKET_LENGTH;
		if (data!= null && data.length>0) {
			packetLength +=data.length;
		}

		packet = new byte[packetLength];
		packet[0]=PREFIX_1;
		packet[1]=0;
		packet[2]=(byte) type;		
		// One-byte length field, so it represents data lengths only up to 255.
		packet[3]=(byte) (data != null ? data.length : 0);		
		// cmd is copied from offset 4 using its own length, and only offsets 4 and 5 lie before
		// the data start. A null or empty cmd leaves both bytes zero.
		if (cmd!= null && cmd.length>0) {			
			System.arraycopy(cmd, 0, packet, PcktIdAddr, cmd.length);			
		}		
		
		if (data!= null && data.length>0) {			
			System.arraycopy(data, 0, packet, PcktIdDataStart, data.length);			
		}	
		
		// Must run last, once every header and data byte is in place, because the CRC covers
		// offset 2 onward.
		packet = fillChecksum(packet, packet.length);
		
		return packet;
	}

	/**
	 * Returns the first byte as an unsigned value, but only after the checksum over the first
	 * length bytes passes. A null array or a failed check gives PREFIX_UNKNOW (0).
	 */
	public static int getPacketPrefixCode(byte[] packet, int length) {
		if (null == packet) {
			return PREFIX_UNKNOW;
		}

		if (!isChecksumValid(packet, length)) {
			return PREFIX_UNKNOW;
		}

		return packet[0] & 0xFF;
	}

	public static int getPacketPrefixCode(byte[] packet) {
		return getPacketPrefixCode(packet, packet.length);
	}

	/**
	 * Returns the type byte at offset 2 as an unsigned value, behind the same checksum gate. A
	 * null array or a failed check gives TYPE_UNKNOW.
	 */
	public static int getPacketTypeCode(byte[] packet, int length) {
		if (null == packet) {
			return TYPE_UNKNOW;
		}

		if (!isChecksumValid(packet, length)) {
			return TYPE_UNKNOW;
		}

		return packet[2] & 0xFF;
	}

	public static int getPacketTypeCode(byte[] packet) {
		return getPacketTypeCode(packet, packet.length);
	}
	
	 /**
	  * Replaces the bits of addrdata selected by the mask bitposition with data. 0xFF −
	  * bitposition is the mask's complement within one byte, which clears those bits and anything
	  * above bit 7. Adding data then acts as an OR as long as data lies inside the mask. Worked
	  * example: addrdata 0x1F, Code39_Check_Digit_BP 0x18 and Code39_Check_Digit_Not_Output 0x08
	  * give (0x1F & 0xE7) + 0x08 = 0x07 + 0x08 = 0x0F.
	  */
	 public static int parseData(int addrdata,int bitposition,int data){
		 int value=-1;
		 value = (addrdata&(0xFF-bitposition))+data;
		 return value;
	 }
	 
	 /**
	  * Accepts only a reply whose checksum passes, whose first byte is PREFIX_2 and whose type
	  * byte is TYPE_SUCCESS; each getter redoes the CRC, so it runs twice. The payload runs from
	  * offset 4 up to the checksum, dataLength − 6 bytes, and is returned as the text
	  * OdmUtil.bytesToHexString gives for it. Worked example: a 10-byte reply passes bytes 4 to 7,
	  * a count of 4. Any other packet yields null.
	  */
	 public static String parseDecodeData(byte[] dataBuf, int dataLength) {
		 	String snStr = null;
		 	if (getPacketPrefixCode(dataBuf, dataLength) == PREFIX_2
					&& getPacketTypeCode(dataBuf, dataLength)==TYPE_SUCCESS) {					
					snStr = OdmUtil.bytesToHexString(dataBuf, PcktIdRetDataStart, dataLength-PcktIdRetDataStart-PACKET_CHECKSUM_LENGTH);				
			} 		
			return snStr;
	 }
	 
	 /**
	  * Uses dataBuf.length, so the array must hold exactly one reply.
	  */
	 public static String parseDecodeData(byte[] dataBuf) {
			return parseDecodeData(dataBuf, dataBuf.length);
	 }
}
