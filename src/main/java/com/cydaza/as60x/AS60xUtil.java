/*
 * Builds and parses the framed packets exchanged with a fingerprint module, and turns the module's
 * raw image data into an Android Bitmap. A packet is a 9-byte header followed by a data part. The
 * header holds the two-byte start token, a 4-byte module address, a type byte and a 2-byte length,
 * and that length counts the whole data part including its trailing 16-bit checksum. The builders
 * fill the header first, then the payload, then the checksum, because the checksum sums the bytes
 * written before it. The readers first pass through isValidHeader, and isValidPacket adds the
 * checksum comparison, so callers normally validate a packet before pulling fields out of it.
 * Apart from constants the class keeps no fields, and every method is static.
 */
package com.cydaza.as60x;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cydaza.OdmUtil;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class AS60xUtil {
	private static final String TAG = "AS60xUtil";
	/**
	 * Gates only the warnings in startWithHeaderToken, isValidHeader and isValidPacket; the other
	 * Log calls in this class run whatever its value.
	 */
	private static final boolean DEBUG = true;
	
	// Packet Parameters
	public static final int PACKET_HEADER_TOKEN_LENGTH = 2;
	public static final int PACKET_IC_ADDR_LENGTH = 4;
	public static final int PACKET_TYPE_TOKEN_LENGTH = 1;
	public static final int PACKET_LENGTH_TOKEN_LENGTH = 2;
	public static final int PACKET_CHECKSUM_LENGTH = 2;
	public static final int PACKET_CMD_TYPE_LENGTH = 1;
	public static final int PACKET_RESULT_CODE_LENGTH = 1;
	
	public static final int PACKET_DATA_TOKEN_SIZE = PACKET_CMD_TYPE_LENGTH + PACKET_CHECKSUM_LENGTH;
	/**
	 * Comes to 3, the same as PACKET_DATA_TOKEN_SIZE. getParaDataLength subtracts this value, so
	 * one count serves both command and ack packets, whose byte 9 holds the command code or the
	 * result code.
	 */
	public static final int PACKET_MIN_DATA_SIZE = PACKET_RESULT_CODE_LENGTH + PACKET_CHECKSUM_LENGTH;
	public static final int PACKET_MAX_DATA_SIZE = 256;
	/**
	 * 2 + 4 + 1 + 2 = 9 bytes; every offset below up to PacketOffset_CmdToken falls inside this
	 * header.
	 */
	public static final int PACKET_HEADER_LENGTH = PACKET_HEADER_TOKEN_LENGTH + PACKET_IC_ADDR_LENGTH +
														PACKET_TYPE_TOKEN_LENGTH + PACKET_LENGTH_TOKEN_LENGTH;
	/**
	 * 9 + 3 = 12 bytes, the shortest packet getChecksum and fillChecksum accept: header, one code
	 * byte and the checksum.
	 */
	public static final int PACKET_MIN_LENGTH = PACKET_HEADER_LENGTH + PACKET_MIN_DATA_SIZE;
	/**
	 * 9 + 256 = 265 bytes.
	 */
	public static final int PACKET_MAX_LENGTH = PACKET_HEADER_LENGTH + PACKET_MAX_DATA_SIZE;
	
	/**
	 * A read buffer of this size can hold the largest packet described by PACKET_MAX_LENGTH.
	 */
	public static final int READ_BUF_LENGTH = PACKET_MAX_LENGTH;
	
	// Packet Offset
	public static final int PacketOffset_Header = 0;
	public static final int PacketOffset_IcAddr = PacketOffset_Header + PACKET_HEADER_TOKEN_LENGTH;	// 2
	public static final int PacketOffset_TypeToken = PacketOffset_IcAddr + PACKET_IC_ADDR_LENGTH;	// 6
	public static final int PacketOffset_LengthToken = PacketOffset_TypeToken + PACKET_TYPE_TOKEN_LENGTH;	// 7
	public static final int PacketOffset_CmdToken = PacketOffset_LengthToken + PACKET_LENGTH_TOKEN_LENGTH;	// 9
	/**
	 * An ack carries its result code where a command carries its command code, so both readers use
	 * byte 9.
	 */
	public static final int PacketOffset_ResultCode = PacketOffset_CmdToken;	// Ack packet result code, same to CmdToken, 9
	public static final int PacketOffset_ParaData = PacketOffset_CmdToken + PACKET_CMD_TYPE_LENGTH;	// Ack&Cmd packet ParaData, 10
	
	/**
	 * Data and last-data packets have no command byte, so their payload starts at 9, one byte
	 * earlier than PacketOffset_ParaData.
	 */
	public static final int DataPacketOffset_ParaData = PacketOffset_CmdToken;	// Data&LastData packet ParaData, 9
	
	// Ack packet ParaData's length
	public static final int AckParaDataLen_NoParaData = 0;
	/**
	 * These lengths are passed as expectAckParaDataLen to isExpectAckPacket and
	 * getExpectAckPacketLen; for example Search's 4 gives an ack of 10 + 4 + 2 = 16 bytes.
	 */
	public static final int AckParaDataLen_Match = 2;
	public static final int AckParaDataLen_Search = 4;
	public static final int AckParaDataLen_ReadSysPara = 16;
	public static final int AckParaDataLen_Enroll = 2;
	public static final int AckParaDataLen_Identify = 4;
	public static final int AckParaDataLen_GetRandomCode = 4;
	public static final int AckParaDataLen_ReadNotepad = 32;
	public static final int AckParaDataLen_HighSpeedSearch = 4;
	public static final int AckParaDataLen_ValidTempleteNum = 2;
	public static final int AckParaDataLen_UserGPIOCommand = 1;
	public static final int AckParaDataLen_ReadIndexTable = 32;
	
	// System Parameters
	public static final int Default_DeviceAddress = 0xFFFFFFFF;
	public static final int Default_PassWord = 0x00000000;
	public static final int Default_BaudRate = 57600;
	public static final int Default_DataSize = 128;
	/**
	 * SysPara multiplies the stored rate factor by this value, so a factor of 6 gives 57600, equal
	 * to Default_BaudRate.
	 */
	public static final int Base_BaudRate = 9600;
	public static final int Normal_BaudRate = 115200;
	public static final int BaudRate_460800 = 460800;
	public static final int Max_BaudRate = 921600;
	public static final int Max_DataSize = 256;
	
	// System Parameter Data size
	public static final int MinSysParaDataSize = 32;
	public static final int MaxSysParaDataSize = 256;
	
	// Flash Operation Parameters
	public static final int Flash_Info_Page_Size = 512;
	public static final int Notepad_Total_Size = 512;	// 用户记事本总大小(512 bytes)
	public static final int Notepad_File_Size = 32;		// 1 page size
	/**
	 * 512 / 32 = 16 notepad slots.
	 */
	public static final int Notepad_File_Count = Notepad_Total_Size / Notepad_File_Size;	// 16
	
	// RAM Buffers' Size Definition (Buffers in AS608)
	public static final int ImageBuffer_Size = 73728;	// 144row * 512byte = 73728
	public static final int CharBuffer1_Size = 512;
	public static final int CharBuffer2_Size = 512;
	
	// Flash-based Buffers' Size Definition
	public static final int FP_Char_Size = 512;		// FP characteristic data
	public static final int FP_Template_Size = 512;	// Fingerprint template
	
	public static final int BufferID_CharBuffer1 = 0x01;
	public static final int BufferID_CharBuffer2 = 0x02;
	
	// Packet Type
	public static final byte[] PACKET_HEADER_TOKEN = new byte[]{(byte)0xEF, (byte)0x01};	// big endian: ef01
	/**
	 * getPacketType returns this when the header check fails, and isValidPacketType rejects it.
	 */
	public static final int PACKET_TYPE_UNKNOW = -1;
	public static final int PACKET_TYPE_CMD = 0x01;
	public static final int PACKET_TYPE_ACK = 0x07;
	public static final int PACKET_TYPE_DATA = 0x02;
	public static final int PACKET_TYPE_LAST_DATA = 0x08;
	
	// Command Parameters
	public static final int PS_CmdTypeUnknow = -1;
	
	/**
	 * Command codes sit in byte 9 of a command packet. getCmdName has one case per code, so a code
	 * added here needs a case there or it is reported as UnknowCmdType.
	 */
	public static final int PS_GetImage = 0x01;
	public static final int PS_GenChar = 0x02;
	public static final int PS_Match = 0x03;
	public static final int PS_Search = 0x04;
	
	public static final int PS_RegModel = 0x05;
	public static final int PS_StoreChar = 0x06;
	
	public static final int PS_LoadChar = 0x07;
	public static final int PS_UpChar = 0x08;
	public static final int PS_DownChar = 0x09;
	public static final int PS_UpImage = 0x0A;
	public static final int PS_DownImage = 0x0B;
	
	public static final int PS_DeletChar = 0x0C;
	public static final int PS_Empty = 0x0D;
	
	public static final int PS_WriteReg = 0x0E;
	public static final int PS_ReadSysPara = 0x0F;
	
	public static final int PS_Enroll = 0x10;
	public static final int PS_Identify = 0x11;
	public static final int PS_SetPwd = 0x12;
	public static final int PS_VfyPwd = 0x13;
	public static final int PS_GetRandomCode = 0x14;
	public static final int PS_SetChipAddr = 0x15;
	public static final int PS_ReadINFpage = 0x16;
	public static final int PS_PortControl = 0x17;
	
	public static final int PS_WriteNotepad = 0x18;		// 额外补充的命令
	public static final int PS_ReadNotepad = 0x19;		// 额外补充的命令
	public static final int PS_BurnCode = 0x1A;			// 额外补充的命令
	public static final int PS_HighSpeedSearch = 0x1B;	// 额外补充的命令
	public static final int PS_GenBinImage = 0x1C;		// 额外补充的命令
	public static final int PS_ValidTempleteNum = 0x1D;	// 额外补充的命令
	public static final int PS_UserGPIOCommand = 0x1E;	// 额外补充的命令
	public static final int PS_ReadIndexTable = 0x1F;	// 额外补充的命令
	
	// Command Result Code
	public static final int RetCode_OK = 0x00;
	/**
	 * Device result codes are single bytes, read with & 0xFF by getResultCode, so they land in
	 * 0..255. getResultCodeStr needs a case for each code added.
	 */
	public static final int RetCode_ReceiveError = 0x01;
	public static final int RetCode_NoFinger = 0x02;
	public static final int RetCode_GetFailed = 0x03;
	public static final int RetCode_TooDry = 0x04;
	public static final int RetCode_TooDamp = 0x05;
	public static final int RetCode_TooRandom = 0x06;
	public static final int RetCode_TooLittleChar = 0x07;
	public static final int RetCode_NotMatch = 0x08;
	public static final int RetCode_SearchFailed = 0x09;
	public static final int RetCode_MergeFailed = 0x0A;
	public static final int RetCode_PageIDInvalid = 0x0B;
	public static final int RetCode_ReadFailed = 0x0C;
	public static final int RetCode_UpCharFailed = 0x0D;
	public static final int RetCode_DownFailed = 0x0E;
	public static final int RetCode_UpImageFailed = 0x0F;
	public static final int RetCode_DeleteFailed = 0x10;
	public static final int RetCode_EmptyFailed = 0x11;
	public static final int RetCode_SleepFailed = 0x12;
	public static final int RetCode_PasswdInvalid = 0x13;
	public static final int RetCode_ResetFailed = 0x14;
	public static final int RetCode_GinFailed = 0x15;
	public static final int RetCode_UpdateFailed = 0x16;
	public static final int RetCode_TheSameChar = 0x17;
	public static final int RetCode_FlashIOError = 0x18;
	public static final int RetCode_DataReceived = 0xF0;
	public static final int RetCode_CmdDataReceived = 0xF1;
	public static final int RetCode_ChecksumInvalid = 0xF2;
	public static final int RetCode_HeaderInvalid = 0xF3;
	public static final int RetCode_PacketLenInvalid = 0xF4;
	public static final int RetCode_CodeLenInvalid = 0xF5;
	public static final int RetCode_WriteFailed = 0xF6;
	
	/// 以下为命令返回的其他错误码, SDK 补充扩展
	public static final int RetCode_GenericError = 0x19;
	public static final int RetCode_InvalidRegId = 0x1A;
	public static final int RetCode_InvalidRegValue = 0x1B;
	public static final int RetCode_InvalidNotepadId = 0x1C;
	public static final int RetCode_PortControlFailed = 0x1D;
	public static final int RetCode_EnrollFailed = 0x1E;
	public static final int RetCode_DatabaseFull = 0x1F;
	
	/**
	 * getResultCode also returns this when the header is invalid; being negative, it cannot be
	 * confused with a byte read from a packet.
	 */
	public static final int RetCode_Unknow = -1;
	// SDK 结果码：从 0x100 开始, 与底层结果码区分开.
	public static final int RetCode_AckTimeout = 0x100;
	/**
	 * Like RetCode_AckTimeout, this is above 0xFF, so it can never collide with a result byte
	 * taken from an ack.
	 */
	public static final int RetCode_SendFailed = 0x101;
	public static final int RetCode_ParamInvalid = 0x103;
	
	// 用于 WriteReg() 的寄存器地址
	public static final int WriteReg_RegBaudRate = 0x04;
	public static final int WriteReg_RegCmpLevel = 0x05;
	public static final int WriteReg_RegDataSize = 0x06;
	
	// 搜索等级(CmpLevel)
	public static final int CmpLevel_1 = 1;
	public static final int CmpLevel_2 = 2;
	public static final int CmpLevel_3 = 3;
	public static final int CmpLevel_4 = 4;
	public static final int CmpLevel_5 = 5;
	
	// BurnCode UpadateMode
	public static final int BurnCode_Mode_UpdateInfo = 0;
	public static final int BurnCode_Mode_UpdateAll = 1;
	
	// 指纹模组图像类型
	public static final int BinImgType_0 = 0;
	public static final int BinImgType_1 = 1;
	public static final int BinImgType_2 = 2;
	
	// IndexTable ID
	public static final int IndexTable_Id_0 = 0;
	public static final int IndexTable_Id_1 = 1;
	public static final int IndexTable_Id_2 = 2;
	public static final int IndexTable_Id_3 = 3;
	
	// IndexTable Flag(INFpage 索引表初始化标签)
	public static final int TableFlag_TotalInit = 0x1234;
	public static final int TableFlag_Part1Init = 0x0204;
	
	// System Parameter Data size
	public static final int SysPara_DataSize32 = 0;
	/**
	 * convertPacketDataSize maps these codes 0..3 to 32, 64, 128 and 256 bytes; each step doubles
	 * the size.
	 */
	public static final int SysPara_DataSize64 = 1;
	public static final int SysPara_DataSize128 = 2;	// default
	public static final int SysPara_DataSize256 = 3;
	
	// Fingerprint image (bitmap)
	//	Pixels whose value is 0xf0 in the image data are replaced by this color.
	public static final byte GND_COLOR = (byte)0xfd;	// -3
	/**
	 * 1078 = the 54 bytes of HEAD_DATA plus 256 four-byte palette entries that getImgBitmap fills
	 * in.
	 */
	public static final int HEAD_SIZE = 1078;
	public static final int IMAGE_X = 256;
	public static final int IMAGE_Y = 288;
	/**
	 * 256 * 288 / 2 = 36864, since each raw byte packs two 4-bit pixels; getImgBitmap returns null
	 * for any other input length.
	 */
	public static final int IMG_RAW_SIZE = (IMAGE_X * IMAGE_Y / 2);
	
	/**
	 * Plain value holder: the constructor stores its arguments without any checks, and the three
	 * classes below follow the same pattern.
	 */
	public static class MatchRet{
		public int mResultCode;
		public int mMatchScore;

		public MatchRet(int resultCode, int matchScore) {
			super();
			this.mResultCode = resultCode;
			this.mMatchScore = matchScore;
		}
	}
	
	public static class SearchRet{
		public int mResultCode;
		public int mPageId;
		public int mMatchScore;
		
		public SearchRet(int resultCode, int pageId, int matchScore) {
			super();
			this.mResultCode = resultCode;
			this.mPageId = pageId;
			this.mMatchScore = matchScore;
		}
	}
	
	public static class EnrolRet{
		public int mResultCode;
		public int mPageId;

		public EnrolRet(int resultCode, int pageId) {
			super();
			this.mResultCode = resultCode;
			this.mPageId = pageId;
		}
	}
	
	public static class IdentifyRet{
		public int mResultCode;
		public int mPageId;
		public int mMatchScore;

		public IdentifyRet(int resultCode, int pageId, int matchScore) {
			super();
			this.mResultCode = resultCode;
			this.mPageId = pageId;
			this.mMatchScore = matchScore;
		}
	}
	
	/**
	 * 模块系统参数.数据为大端顺序.<br>
	 */
	public static class SysPara{
		public int mSysRegister;	// system-register
		public int mSensorType;		// sensor type
		public int mDatabaseSize;	// database size
		public int mSecurityLevel;	// security grade: 1~5
		public int mIcAddr;			// device address
		public int mDataSize;		// data package length
		public int mSerialRate;		// serial baudrate
		
		/**
		 * Reads exactly 16 bytes, advancing offset by each field's width: four 2-byte fields, a
		 * 4-byte address, then two 2-byte codes (2+2+2+2+4+2+2 = 16). Null or any other length
		 * returns null instead of a partly filled object.
		 */
		public static SysPara parseFromParaData(byte[] paraData){
			if (paraData == null || paraData.length != AckParaDataLen_ReadSysPara){
				return null;
			}

			SysPara sysPara = new SysPara();
			int offset = 0;
			
			// uint16
			sysPara.mSysRegister = OdmUtil.bytesToIntBe(paraData, offset, offset+2);
			offset += 2;
			
			// uint16
			sysPara.mSensorType = OdmUtil.bytesToIntBe(paraData, offset, offset+2);
			offset += 2;
			
			// uint16
			sysPara.mDatabaseSize = OdmUtil.bytesToIntBe(paraData, offset, offset+2);
			offset += 2;
			
			// uint16
			sysPara.mSecurityLevel = OdmUtil.bytesToIntBe(paraData, offset, offset+2);
			offset += 2;
			
			// uint32
			sysPara.mIcAddr = OdmUtil.bytesToIntBe(paraData, offset, offset+4);
			offset += 4;
			
			// uint16: ((0:32byte, 1:64byte, 2:128byte, 3:256byte))
			sysPara.mDataSize = convertPacketDataSize(OdmUtil.bytesToIntBe(paraData, offset, offset+2));
			offset += 2;
			
			// uint16: 9600*N
			sysPara.mSerialRate = Base_BaudRate * OdmUtil.bytesToIntBe(paraData, offset, offset+2);
			
			// The last field needs no offset step after it. mSerialRate is already scaled (a
			// stored factor of 12 gives 115200), and mDataSize is already in bytes, or 0 for a
			// code outside 0..3.
			return sysPara;
		}
		
		/**
		 * Goes through getParaData, so only the header is checked, not the checksum. The ack's
		 * length token must be 19 (16 + 3) for parsing to succeed; otherwise the result is null.
		 */
		public static SysPara parseFromPacket(byte[] data, int offset, int length){
			byte[] paraData = getParaData(data, offset, length);
			return parseFromParaData(paraData);
		}
		
		public static SysPara parseFromPacket(byte[] packet){
			byte[] paraData = getParaData(packet);
			return parseFromParaData(paraData);
		}
		
		@Override
		public String toString() {
			return "SysPara: mSysRegister=" + mSysRegister
					+ ", mSensorType=" + mSensorType
					+ ", mDatabaseSize=" + mDatabaseSize
					+ ", mSecurityLevel=" + mSecurityLevel
					+ ", mIcAddr=0x" + Integer.toHexString(mIcAddr)
					+ ", mDataSize=" + mDataSize
					+ ", mSerialRate=" + mSerialRate;
		}
	}
	
	/**
	 * Flash 模块信息(INFpage).数据为大端顺序
	 */
	public static class SysInfo{
		public SysPara mSysPara;	// 系统参数 16bytes
		public int mCFG_VID;		// Cortex-M3的VID. 2bytes
		public int mCFG_PID;		// Cortex-M3的PID. 2bytes
		public String mProductSN;	// 产品序列号. 8bytes
		public String mSoftwareVersion;	// 软件版本号. 8bytes
		public String mManufacturer;	// 厂家信息. 8bytes
		public String mSensorName;		// 传感器名称. 8bytes
		public int mPassWord;			// 模块握手口令. 4bytes
		public int mJtagLockFlag;		// JTAG 加密状态有效标志. 4bytes
		public int mSensorInitEntry;	// Sensor initialize entry.
		public int mSensorGetImageEntry;	// Sensor get-image entry.
		public int mParaTableFlag;		// IndexTable initialize flag.
		
		/**
		 * Needs exactly 512 bytes or returns null. The first 16 bytes are parsed as a SysPara. The
		 * other fields are read at fixed byte offsets: numbers through bytesToIntBe over [start,
		 * end), strings through bytesToAscii(data, start, count).
		 */
		public static SysInfo parseFromINFPage(byte[] infoData){
			if (infoData == null || infoData.length != Flash_Info_Page_Size){
				return null;
			}

			SysInfo sysInfo = new SysInfo();
			
			// SysPara.
			sysInfo.mSysPara = SysPara.parseFromParaData(Arrays.copyOfRange(infoData, 0, 16));
			
			// Cortex-M3的VID. uint16
			sysInfo.mCFG_VID = OdmUtil.bytesToIntBe(infoData, 16, 18);
			
			// Cortex-M3的PID. uint16
			sysInfo.mCFG_PID = OdmUtil.bytesToIntBe(infoData, 18, 20);
			
			// 产品序列号.  char[8]
			sysInfo.mProductSN = OdmUtil.bytesToAscii(infoData, 28, 8);
			
			// 软件版本号.  char[8]
			sysInfo.mSoftwareVersion = OdmUtil.bytesToAscii(infoData, 36, 8);
			
			// 厂家信息.      char[8]
			sysInfo.mManufacturer = OdmUtil.bytesToAscii(infoData, 44, 8);
			
			// 传感器名称.      char[8]
			sysInfo.mSensorName = OdmUtil.bytesToAscii(infoData, 52, 8);
			
			// 模块握手口令.     uint32
			sysInfo.mPassWord = OdmUtil.bytesToIntBe(infoData, 60, 64);
			
			//  JTAG 加密状态有效标志. uint32
			sysInfo.mJtagLockFlag = OdmUtil.bytesToIntBe(infoData, 64, 68);
			
			// Sensor init entry.  uint16
			sysInfo.mSensorInitEntry = OdmUtil.bytesToIntBe(infoData, 68, 70);
			
			// Sensor get-image entry.  uint16
			sysInfo.mSensorGetImageEntry = OdmUtil.bytesToIntBe(infoData, 70, 72);
			
			// IndexTable initialize flag.  uint16
			sysInfo.mParaTableFlag = OdmUtil.bytesToIntBe(infoData, 126, 128);
			
			return sysInfo;
		}
		
		@Override
		public String toString(){
			return "SysInfo: mCFG_VID=" + mCFG_VID
					+ ", mCFG_PID=" + mCFG_PID
					+ ", mProductSN=" + mProductSN
					+ ", mSoftwareVersion=" + mSoftwareVersion
					+ ", mManufacturer=" + mManufacturer
					+ ", mSensorName=" + mSensorName
					+ "\n"
					+ ", mPassWord=0x" + Integer.toHexString(mPassWord)
					+ ", mJtagLockFlag=" + mJtagLockFlag
					+ ", mSensorInitEntry=0x" + Integer.toHexString(mSensorInitEntry)
					+ ", mSensorGetImageEntry=0x" + Integer.toHexString(mSensorGetImageEntry)
					+ ", mParaTableFlag=0x" + Integer.toHexString(mParaTableFlag)
					+ "\n"
					+ mSysPara;
		}
	}
	
	/**
	 * 获取数据包中保存的校验和(包末尾 2byte).<br>
	 * 成功返回校验和，并转为int型(大端byte顺序).<br>
	 * 失败返回-1, 打印相关 Warning 信息.
	 */
	public static int getChecksum(byte[] data, int offset, int length){
		// The stored checksum is taken as the last two bytes of the given range; a 12-byte packet,
		// for example, reads bytes 10 and 11. The -1 returned for null or short input lies outside
		// the 0..0xFFFF range of any real sum.
		if (data == null || length < PACKET_MIN_LENGTH){
			Log.w(TAG, "get checksum: input param ivalid!");
			return -1;
		}
		
		return OdmUtil.bytesToIntBe(data, offset + length - PACKET_CHECKSUM_LENGTH,
				offset + length);
	}
	
	/**
	 * A null packet returns -1 without a log message.
	 */
	public static int getChecksum(byte[] packet){
		return packet == null ? -1 : getChecksum(packet, 0, packet.length);
	}
	
	/**
	 * 计算得到包校验和。
	 * 传入的数据需为完整的一包数据.<br>
	 * 校验和为从包标识(包类型)开始到校验和之前的字节之和，不计校验和自身 2byte.<br>
	 * 返回计算得到的校验和，如果计算的校验和超过两个字节，则只留两个字节.<br>
	 *
	 */
	public static int calcuChecksum(byte[] data, int offset, int length){
		// Does no argument checks of its own; fillChecksum and isValidPacket run their checks
		// before calling it. Each byte is masked to 0..255 so that negative Java bytes do not
		// subtract from the sum.
		int sum = 0;	// uint16
		
		// sum data from packet type to data checksum
		for (int i = PacketOffset_TypeToken; i < length - PACKET_CHECKSUM_LENGTH; ++i){
			sum += (0x000000FF & data[i + offset]);
		}
		
		// Keeping only the low 16 bits lets the result compare equal to the two-byte value
		// getChecksum reads; a running sum of 0x10005 becomes 0x0005.
		return (0x0000FFFF & sum);
	}
	
	public static int calcuChecksum(byte[] packet){
		return packet == null ? -1 : calcuChecksum(packet, 0, packet.length);
	}
	
	/**
	 * 在数据包中填写校验和.成功返回0;失败返回-1，打印相关Warning信息.<br>
	 */
	public static int fillChecksum(byte[] data, int offset, int length){
		// Overwrites the last two bytes of the range, so the header and payload must already be in
		// place. Returns 0 on success, or -1 for null or input shorter than 12 bytes.
		if (data == null || length < PACKET_MIN_LENGTH){
			Log.w(TAG, "fill checksum: input param ivalid!");
			return -1;
		}
		
		// 计算校验和
		int sum = calcuChecksum(data, offset, length);
		
		// 填写校验和.
		OdmUtil.byteArraySetWordBe(data, sum, offset + length - PACKET_CHECKSUM_LENGTH);
		return 0;
	}
	
	public static int fillChecksum(byte[] packet){
		return packet == null ? -1 : fillChecksum(packet, 0, packet.length);
	}
	
	/**
	 * 在数据包头部填写数据包头信息.<br>
	 */
	public static void fillPacketHeader(byte[] packet, int icAddr, int packetType, int packetDataLen){
		// Writes bytes 0..8 only, so the packet must be at least 9 bytes long. packetDataLen must
		// count the payload plus the 2 checksum bytes, plus 1 for the command byte in command
		// packets.
		OdmUtil.byteArraySetBytes(packet, PACKET_HEADER_TOKEN, PacketOffset_Header);
		OdmUtil.byteArraySetIntBe(packet, icAddr, PacketOffset_IcAddr);
		OdmUtil.byteArraySetByte(packet, packetType, PacketOffset_TypeToken);
		OdmUtil.byteArraySetWordBe(packet, packetDataLen, PacketOffset_LengthToken);
	}
	
	/**
	 * 在数据包头部填写数据包头信息.
	 */
	public static void fillPacketHeader(byte[] packet, int icAddr, int packetType, int packetDataLen, int cmdType){
		// Adds the command code at byte 9, so the array must be at least 10 bytes long.
		fillPacketHeader(packet, icAddr, packetType, packetDataLen);
		OdmUtil.byteArraySetByte(packet, cmdType, PacketOffset_CmdToken);
	}
	
	/**
	 * 在数据包中填充数据部分
	 */
	public static void fillParaData(byte[] packet, byte[] dataBuf, int dataOffset, int dataLength){
		// The copy lands at offset 10, after the command byte; data packets instead put their
		// payload at DataPacketOffset_ParaData.
		System.arraycopy(dataBuf, dataOffset, packet, PacketOffset_ParaData, dataLength);
	}
	
	/**
	 * 在数据包中填充参数数据部分
	 */
	public static void fillParaData(byte[] packet, byte[] paraData){
		OdmUtil.byteArraySetBytes(packet, paraData, PacketOffset_ParaData);
	}
	
	/**
	 * 获取包头标识
	 */
	public static byte[] getPacketHeaderToken(byte[] data, int offset, int length){
		// Returns a copy of the first two bytes at offset, or null when fewer than two bytes are
		// declared.
		if (data == null || length < PACKET_HEADER_TOKEN_LENGTH){
			Log.w(TAG, "get header token: input param ivalid!");
			return null;
		}
		
		return Arrays.copyOfRange(data, offset, offset + PACKET_HEADER_TOKEN_LENGTH);
	}
	
	/**
	 * 判断数据是否以包标识开始
	 */
	public static boolean startWithHeaderToken(byte[] data, int offset, int length){
		// Arrays.equals returns false when the copy is null, so short or null input simply fails
		// the test.
		if (Arrays.equals(PACKET_HEADER_TOKEN, getPacketHeaderToken(data, offset, length))){
			return true;
		}
		if (DEBUG){
			Log.w(TAG, "data not start with header token!");
		}
		return false;
	}
	
	public static boolean startWithHeaderToken(byte[] packet){
		return packet == null ? false : startWithHeaderToken(packet, 0, packet.length);
	}
	
	/**
	 * 判断数据是否为有效的包头
	 */
	public static boolean isValidHeader(byte[] data, int offset, int length){
		boolean ret = false;
		// The start token is tested first, then the length of at least 9; a 5-byte input beginning
		// with the token passes the first test and fails the second. Neither the type nor the
		// checksum is checked here.
		if (data != null && startWithHeaderToken(data, offset, length) && length >= PACKET_HEADER_LENGTH){
			ret = true;
		}
		if (DEBUG && !ret){
			Log.w(TAG, "data not start with packert header!");
		}
		return ret;
	}
	
	public static boolean isValidHeader(byte[] data){
		return data == null ? false : isValidHeader(data, 0, data.length);
	}
	
	/**
	 * 获取包类型
	 */
	public static int getPacketType(byte[] data, int offset, int length){
		int type = PACKET_TYPE_UNKNOW;
		if (isValidHeader(data, offset, length)){
			// The & 0xFF turns the signed byte into 0..255; a stored 0x07, for example, gives
			// PACKET_TYPE_ACK. Whether the value is a known type is left to isValidPacketType.
			type = data[offset + PacketOffset_TypeToken] & 0xFF;
		}
		return type;
	}
	
	public static int getPacketType(byte[] packet){
		return packet == null ? PACKET_TYPE_UNKNOW : getPacketType(packet, 0, packet.length);
	}
	
	/**
	 * 判断是否是数据包，包含 Data包和 Last_Data包. 是返回 true，不是返回 false
	 */
	public static boolean isDataPacket(int packetType){
		// True for both 0x02 and 0x08; isValidPacketType covers the full set of four types.
		return (packetType == PACKET_TYPE_DATA || packetType == PACKET_TYPE_LAST_DATA);
	}
	
	/**
	 * 获取命令码
	 * @return -1为无效命令包，其他为命令包的命令码
	 */
	public static int getCmdType(byte[] data, int offset, int length){
		int type = PS_CmdTypeUnknow;
		if (isValidHeader(data, offset, length)){
			// Byte 9 is the command code only in command packets; in an ack the same byte is the
			// result code.
			type = data[offset + PacketOffset_CmdToken] & 0xFF;
		}
		return type;
	}
	
	public static int getCmdType(byte[] packet){
		return packet == null ? PS_CmdTypeUnknow : getCmdType(packet, 0, packet.length);
	}
	
	/**
	 * 获取应答包确认码
	 * @return -1为无效应答包，其他为应答包的确认码
	 */
	public static int getResultCode(byte[] data, int offset, int length){
		int resultCode = RetCode_Unknow;
		if (isValidHeader(data, offset, length)){
			// A result byte of 0x09, for example, gives RetCode_SearchFailed; the masking keeps
			// device codes within 0..255.
			resultCode = data[offset + PacketOffset_ResultCode] & 0xFF;
		}
		return resultCode;
	}
	
	public static int getResultCode(byte[] ackPacket){
		return ackPacket == null ? RetCode_Unknow : getResultCode(ackPacket, 0, ackPacket.length);
	}
	
	/**
	 * 获取包内所带数据总长度
	 */
	public static int getPacketDataLength(byte[] data, int offset, int length){
		int dataLength = -1;	// uint16
		if (isValidHeader(data, offset, length)){
			// The length token sits in bytes 7..8 and counts the data part including the checksum;
			// 0x0003, for example, is a command with no parameters.
			dataLength = OdmUtil.bytesToIntBe(data, offset + PacketOffset_LengthToken,
					offset + PacketOffset_LengthToken + PACKET_LENGTH_TOKEN_LENGTH);
		}
		return dataLength;
	}
	
	public static int getPacketDataLength(byte[] packet){
		return packet == null ? -1 : getPacketDataLength(packet, 0, packet.length);
	}
	
	/**
	 * 获取包内数据部分参数数据(ParaData)长度
	 */
	public static int getParaDataLength(byte[] data, int offset, int length){
		int packetDataLen = 0;
		
		packetDataLen = getPacketDataLength(data, offset, length);
		// The -1 from an invalid header also fails this test. A valid ReadSysPara ack with a token
		// of 19 yields 19 - 3 = 16.
		if (packetDataLen < PACKET_MIN_DATA_SIZE){
			Log.e(TAG, "Packet data length invalid!");
			return -1;
		}

		return packetDataLen - PACKET_MIN_DATA_SIZE;
	}
	
	public static int getParaDataLength(byte[] packet){
		return packet == null ? -1 : getParaDataLength(packet, 0, packet.length);
	}
	
	/**
	 * 获取包长度
	 */
	public static int getPacketLength(byte[] packetHeader){
		// Works from the 9-byte header alone, so a reader can learn the full packet size before
		// the rest arrives: a token of 0x0013 gives 9 + 19 = 28. Returns -1 for an unknown type or
		// a token below 3.
		int packetType = getPacketType(packetHeader);
		int dataLength = getPacketDataLength(packetHeader);
		if (isValidPacketType(packetType) && dataLength >= PACKET_MIN_DATA_SIZE){
			return PACKET_HEADER_LENGTH + dataLength;
		}else{
			Log.e(TAG, "get packet length failed. packetHeader: "
					+ OdmUtil.bytesToHexString(packetHeader));
			return -1;
		}
	}
	
	/**
	 * 判断是否是有效的数据包，并打印相关Warning信息
	 * @return 是返回 true；否则返回false
	 */
	public static boolean isValidPacket(byte[] data, int offset, int length){
		boolean ret = false;
		
		if (!isValidHeader(data, offset, length)){
			return false;
		}
		
		// Both values cover the range the caller passes; the length token is not compared with
		// length here. A 9..11-byte input makes getChecksum return -1, which never equals a masked
		// sum, so such input is rejected.
		int calcSum = calcuChecksum(data, offset, length);
		int paktSum = getChecksum(data, offset, length);
		if (calcSum == paktSum){
			ret = true;
		}else{
			if (DEBUG){
				Log.w(TAG, "packet invalid: calcSum=0x" + Integer.toHexString(calcSum)
						+ ", paktSum=0x" + Integer.toHexString(paktSum));
			}
			ret = false;
		}
		
		return ret;
	}
	
	public static boolean isValidPacket(byte[] packet){
		return packet == null ? false : isValidPacket(packet, 0, packet.length);
	}
	
	/**
	 * 判断是否是有效的包类型
	 * 包含 Cmd包，Data包，Ack包，LastData包.
	 */
	public static boolean isValidPacketType(int packetType){
		boolean isValid = false;
		
		// Only 0x01, 0x02, 0x07 and 0x08 are accepted; PACKET_TYPE_UNKNOW and any other value fall
		// through to default.
		switch (packetType) {
		case PACKET_TYPE_CMD:
			isValid = true;
			break;
		case PACKET_TYPE_DATA:
			isValid = true;
			break;
		case PACKET_TYPE_ACK:
			isValid = true;
			break;
		case PACKET_TYPE_LAST_DATA:
			isValid = true;
			break;
		default:
			isValid = false;
			break;
		}
		
		return isValid;
	}
	
	/**
	 * 判断是否是 Ack 包. 是返回 true，否则返回 false
	 */
	public static boolean isAckPacket(byte[] data, int offset, int length){
		// The checksum is checked first, then the type; getPacketType runs the header check a
		// second time.
		return isValidPacket(data, offset, length) && PACKET_TYPE_ACK == getPacketType(data, offset, length);
	}
	
	public static boolean isAckPacket(byte[] packet){
		return isValidPacket(packet) && PACKET_TYPE_ACK == getPacketType(packet);
	}
	
	public static boolean isExpectAckPacket(byte[] data, int offset, int length, int expectAckParaDataLen){
		if (isAckPacket(data, offset, length)){
			// A Match ack, for example, must carry 2 parameter bytes, that is a length token of 5.
			return (expectAckParaDataLen == getParaDataLength(data, offset, length));
		}else{
			return false;
		}
	}
	
	public static boolean isExpectAckPacket(byte[] packet, int expectAckParaDataLen){
		if (isAckPacket(packet)){
			return (expectAckParaDataLen == getParaDataLength(packet));
		}else{
			return false;
		}
	}
	
	/**
	 * 根据有效负载长度计算 Ack包 总长度
	 */
	public static int getExpectAckPacketLen(int expectAckParaDataLen){
		// 10 + para + 2; for ReadSysPara's 16 that is 28 bytes, matching getPacketLength's 9 + 19
		// for the same ack.
		return PacketOffset_ParaData + expectAckParaDataLen + PACKET_CHECKSUM_LENGTH;
	}
	
	/**
	 * 获取命令包或 Ack包 中的参数数据(ParaData)
	 */
	public static byte[] getParaData(byte[] data, int offset, int length){
		int paraDataLen = 0;
		
		paraDataLen = getParaDataLength(data, offset, length);
		// An ack with only a result code has a parameter length of 0 and also gets null here, so
		// null means either "no parameters" or "invalid packet".
		if (paraDataLen <= 0){
			Log.w(TAG, "Packet has no para data.");
			return null;
		}
		
		return Arrays.copyOfRange(data, offset + PacketOffset_ParaData,
				offset + PacketOffset_ParaData + paraDataLen);
	}
	
	public static byte[] getParaData(byte[] packet){
		return packet == null ? null : getParaData(packet, 0, packet.length);
	}
	
	/**
	 * 获取数据包或 LastData包 中的实际数据(不包含校验和)
	 */
	public static byte[] getDataPacketData(byte[] data, int offset, int length){
		int paraDataLen = 0;
		
		// Data packets have no command byte, so only the checksum is subtracted: a token of 130
		// gives 128 bytes copied from offset 9. An invalid header gives -1 - 2 = -3 and therefore
		// null.
		paraDataLen = getPacketDataLength(data, offset, length) - PACKET_CHECKSUM_LENGTH;
		if (paraDataLen <= 0){
			Log.w(TAG, "Invalid data packet.");
			return null;
		}
		
		return Arrays.copyOfRange(data, offset + PacketOffset_CmdToken,
				offset + PacketOffset_CmdToken + paraDataLen);
	}
	
	public static byte[] getDataPacketData(byte[] packet){
		return packet == null ? null : getDataPacketData(packet, 0, packet.length);
	}
	
	/**
	 * 获取命令包
	 * @param icAddr 模块地址
	 * @param cmdType 命令类型码
	 * @param paraData 命令参数
	 */
	public static byte[] getCmdPacket(int icAddr, int cmdType, byte[] paraData){
		// The data part is 1 + parameter length + 2; 4 parameter bytes, for example, give a token
		// of 7 and a 16-byte array.
		int packetDataLen = 0;
		byte[] cmdPacket = null;
		
		if (paraData != null){
			packetDataLen = PACKET_CMD_TYPE_LENGTH + paraData.length + PACKET_CHECKSUM_LENGTH;
		}else{
			packetDataLen = PACKET_CMD_TYPE_LENGTH + PACKET_CHECKSUM_LENGTH;
		}
		
		cmdPacket = new byte[PACKET_HEADER_LENGTH + packetDataLen];
		
		// 填写包头信息
		fillPacketHeader(cmdPacket, icAddr, PACKET_TYPE_CMD, packetDataLen, cmdType);
		
		// 填充参数数据
		if (paraData != null){
			// Parameters must be written before fillChecksum runs, because the checksum sums them;
			// writing them afterwards would leave a checksum that no longer matches.
			fillParaData(cmdPacket, paraData);
		}
		
		// 填写包校验和
		fillChecksum(cmdPacket);
		
		return cmdPacket;
	}
	
	/**
	 * 获取无命令参数的命令包
	 */
	public static byte[] getCmdPacket(int icAddr, int cmdType){
		// Produces a 12-byte packet with a length token of 3.
		return getCmdPacket(icAddr, cmdType, null);
	}
	
	/**
	 * 获取数据包
	 * @param icAddr 模块地址
	 * @param dataBuf 数据缓存
	 * @param dataOffset 数据偏移
	 * @param dataLength 数据长度
	 * @param isLastData 是否是 Last_Data包
	 */
	public static byte[] getDataPacket(int icAddr, byte[] dataBuf, int dataOffset, int dataLength, boolean isLastData){
		// Copies dataLength bytes of dataBuf, starting at dataOffset, to offset 9; the token is
		// dataLength + 2, so 128 bytes give 130 and a 139-byte packet. isLastData only chooses
		// type 0x08 over 0x02.
		int packetDataLen = 0;
		byte[] dataPacket = null;
		
		if (dataBuf == null){
			return null;
		}
		
		packetDataLen = dataLength + PACKET_CHECKSUM_LENGTH;
		dataPacket = new byte[PACKET_HEADER_LENGTH + packetDataLen];
		
		// 填写包头信息
		int packetType = isLastData ? PACKET_TYPE_LAST_DATA : PACKET_TYPE_DATA;
		fillPacketHeader(dataPacket, icAddr, packetType, packetDataLen);
		
		// 填充数据(数据包的数据紧跟包头)
		System.arraycopy(dataBuf, dataOffset, dataPacket, DataPacketOffset_ParaData, dataLength);
		
		// 填写包校验和
		fillChecksum(dataPacket);
		
		return dataPacket;
	}
	
	/**
	 * 获取数据包
	 * @param icAddr 模块地址
	 * @param paraData 数据
	 * @param isLastData 是否是 Last_Data包
	 */
	public static byte[] getDataPacket(int icAddr, byte[] paraData, boolean isLastData){
		// Same layout as the ranged overload, using the whole array as the payload.
		int packetDataLen = 0;
		byte[] dataPacket = null;
		
		if (paraData == null){
			return null;
		}
		
		packetDataLen = paraData.length + PACKET_CHECKSUM_LENGTH;
		dataPacket = new byte[PACKET_HEADER_LENGTH + packetDataLen];
		
		// 填写包头信息
		int packetType = isLastData ? PACKET_TYPE_LAST_DATA : PACKET_TYPE_DATA;
		fillPacketHeader(dataPacket, icAddr, packetType, packetDataLen);
		
		// 填充数据(数据包的数据紧跟包头)
		System.arraycopy(paraData, 0, dataPacket, DataPacketOffset_ParaData, paraData.length);
		
		// 填写包校验和
		fillChecksum(dataPacket);
		
		return dataPacket;
	}
	
	/**
	 * 获取命令名称.
	 */
	public static String getCmdName(int cmdType){
		// Any code without a case, including -1 from getCmdType, returns "UnknowCmdType".
		String cmdName = "UnknowCmdType";
		
		switch (cmdType) {
		case PS_GetImage:
			cmdName = "PS_GetImage";
			break;
		case PS_GenChar:
			cmdName = "PS_GenChar";
			break;
		case PS_Match:
			cmdName = "PS_Match";
			break;
		case PS_Search:
			cmdName = "PS_Search";
			break;
		case PS_RegModel:
			cmdName = "PS_RegModel";
			break;
		case PS_StoreChar:
			cmdName = "PS_StoreChar";
			break;
		case PS_LoadChar:
			cmdName = "PS_LoadChar";
			break;
		case PS_UpChar:
			cmdName = "PS_UpChar";
			break;
		case PS_DownChar:
			cmdName = "PS_DownChar";
			break;
		case PS_UpImage:
			cmdName = "PS_UpImage";
			break;
		case PS_DownImage:
			cmdName = "PS_DownImage";
			break;
		case PS_DeletChar:
			cmdName = "PS_DeletChar";
			break;
		case PS_Empty:
			cmdName = "PS_Empty";
			break;
		case PS_WriteReg:
			cmdName = "PS_WriteReg";
			break;
		case PS_ReadSysPara:
			cmdName = "PS_ReadSysPara";
			break;
		case PS_Enroll:
			cmdName = "PS_Enroll";
			break;
		case PS_Identify:
			cmdName = "PS_Identify";
			break;
		case PS_SetPwd:
			cmdName = "PS_SetPwd";
			break;
		case PS_VfyPwd:
			cmdName = "PS_VfyPwd";
			break;
		case PS_GetRandomCode:
			cmdName = "PS_GetRandomCode";
			break;
		case PS_SetChipAddr:
			cmdName = "PS_SetChipAddr";
			break;
		case PS_ReadINFpage:
			cmdName = "PS_ReadINFpage";
			break;
		case PS_PortControl:
			cmdName = "PS_PortControl";
			break;
		case PS_WriteNotepad:
			cmdName = "PS_WriteNotepad";
			break;
		case PS_ReadNotepad:
			cmdName = "PS_ReadNotepad";
			break;
		case PS_BurnCode:
			cmdName = "PS_BurnCode";
			break;
		case PS_HighSpeedSearch:
			cmdName = "PS_HighSpeedSearch";
			break;
		case PS_GenBinImage:
			cmdName = "PS_GenBinImage";
			break;
		case PS_ValidTempleteNum:
			cmdName = "PS_ValidTempleteNum";
			break;
		case PS_UserGPIOCommand:
			cmdName = "PS_UserGPIOCommand";
			break;
		case PS_ReadIndexTable:
			cmdName = "PS_ReadIndexTable";
			break;
		default:
			break;
		}
		
		return cmdName;
	}
	
	/**
	 * 获取命令包的命令名称
	 */
	public static String getCmdName(byte[] cmdPacket){
		// An invalid or null packet makes getCmdType return -1, which becomes "UnknowCmdType".
		return getCmdName(getCmdType(cmdPacket));
	}
	
	/**
	 * 获取结果码字符串
	 */
	public static String getResultCodeStr(int resultCode){
		// -1 has its own case, "RetCode_Unknow"; every other unlisted value returns
		// "Invalid_RetCode".
		String resultCodeStr = "Invalid_RetCode";
		
		switch (resultCode) {
		case RetCode_Unknow:
			resultCodeStr = "RetCode_Unknow";
			break;
			
		case RetCode_OK:
			resultCodeStr = "RetCode_OK";
			break;
		case RetCode_ReceiveError:
			resultCodeStr = "RetCode_ReceiveError";
			break;
		case RetCode_NoFinger:
			resultCodeStr = "RetCode_NoFinger";
			break;
		case RetCode_GetFailed:
			resultCodeStr = "RetCode_GetFailed";
			break;
		case RetCode_TooDry:
			resultCodeStr = "RetCode_TooDry";
			break;
		case RetCode_TooDamp:
			resultCodeStr = "RetCode_TooDamp";
			break;
		case RetCode_TooRandom:
			resultCodeStr = "RetCode_TooRandom";
			break;
			
		case RetCode_TooLittleChar:
			resultCodeStr = "RetCode_TooLittleChar";
			break;
		case RetCode_NotMatch:
			resultCodeStr = "RetCode_NotMatch";
			break;
		case RetCode_SearchFailed:
			resultCodeStr = "RetCode_SearchFailed";
			break;
		case RetCode_MergeFailed:
			resultCodeStr = "RetCode_MergeFailed";
			break;
		case RetCode_PageIDInvalid:
			resultCodeStr = "RetCode_PageIDInvalid";
			break;
		case RetCode_ReadFailed:
			resultCodeStr = "RetCode_ReadFailed";
			break;
		case RetCode_UpCharFailed:
			resultCodeStr = "RetCode_UpCharFailed";
			break;
			
		case RetCode_DownFailed:
			resultCodeStr = "RetCode_DownFailed";
			break;
		case RetCode_UpImageFailed:
			resultCodeStr = "RetCode_UpImageFailed";
			break;
		case RetCode_DeleteFailed:
			resultCodeStr = "RetCode_DeleteFailed";
			break;
		case RetCode_EmptyFailed:
			resultCodeStr = "RetCode_EmptyFailed";
			break;
		case RetCode_SleepFailed:
			resultCodeStr = "RetCode_SleepFailed";
			break;
		case RetCode_PasswdInvalid:
			resultCodeStr = "RetCode_PasswdInvalid";
			break;
		case RetCode_ResetFailed:
			resultCodeStr = "RetCode_ResetFailed";
			break;
		case RetCode_GinFailed:
			resultCodeStr = "RetCode_GinFailed";
			break;
		case RetCode_UpdateFailed:
			resultCodeStr = "RetCode_UpdateFailed";
			break;
		case RetCode_TheSameChar:
			resultCodeStr = "RetCode_TheSameChar";
			break;
		case RetCode_FlashIOError:
			resultCodeStr = "RetCode_FlashIOError";
			break;

		case RetCode_DataReceived:
			resultCodeStr = "RetCode_DataReceived";
			break;
		case RetCode_CmdDataReceived:
			resultCodeStr = "RetCode_CmdDataReceived";
			break;
		case RetCode_ChecksumInvalid:
			resultCodeStr = "RetCode_ChecksumInvalid";
			break;
		case RetCode_HeaderInvalid:
			resultCodeStr = "RetCode_HeaderInvalid";
			break;
		case RetCode_PacketLenInvalid:
			resultCodeStr = "RetCode_PacketLenInvalid";
			break;
		case RetCode_CodeLenInvalid:
			resultCodeStr = "RetCode_CodeLenInvalid";
			break;
		case RetCode_WriteFailed:
			resultCodeStr = "RetCode_WriteFailed";
			break;
			
		case RetCode_GenericError:
			resultCodeStr = "RetCode_GenericError";
			break;
		case RetCode_InvalidRegId:
			resultCodeStr = "RetCode_InvalidRegId";
			break;
		case RetCode_InvalidRegValue:
			resultCodeStr = "RetCode_InvalidRegValue";
			break;
		case RetCode_InvalidNotepadId:
			resultCodeStr = "RetCode_InvalidNotepadId";
			break;
		case RetCode_PortControlFailed:
			resultCodeStr = "RetCode_PortControlFailed";
			break;
		case RetCode_EnrollFailed:
			resultCodeStr = "RetCode_EnrollFailed";
			break;
		case RetCode_DatabaseFull:
			resultCodeStr = "RetCode_DatabaseFull";
			break;
			
		case RetCode_AckTimeout:
			resultCodeStr = "RetCode_AckTimeout";
			break;
		case RetCode_SendFailed:
			resultCodeStr = "RetCode_SendFailed";
			break;
		case RetCode_ParamInvalid:
			resultCodeStr = "RetCode_ParamInvalid";
			break;
		default:
			break;
		}
		
		return resultCodeStr;
	}
	
	/**
	 * 获取应答包确认码对应的结果码字符串
	 */
	public static String getResultCodeStr(byte[] ackPacket){
		// An invalid ack gives -1 from getResultCode and so "RetCode_Unknow", not
		// "Invalid_RetCode".
		return getResultCodeStr(getResultCode(ackPacket));
	}
	
	/**
	 * 获取包类型字符串
	 */
	public static String getPacketTypeStr(int packetType){
		String packetTypeStr = "Invalid_PacketType";
		
		switch (packetType) {
		case PACKET_TYPE_CMD:
			packetTypeStr = "PacketType_Cmd";
			break;
		case PACKET_TYPE_DATA:
			packetTypeStr = "PacketType_Data";
			break;
		case PACKET_TYPE_ACK:
			packetTypeStr = "PacketType_Ack";
			break;
		case PACKET_TYPE_LAST_DATA:
			packetTypeStr = "PacketType_LastData";
			break;
		default:
			break;
		}
		
		return packetTypeStr;
	}
	
	/**
	 * 根据系统参数中的数据包大小编号转换对应的数据包长度.
	 */
	public static int convertPacketDataSize(int sysParaDataSize){
		// A code outside 0..3 returns 0, which SysPara stores as mDataSize unchanged.
		int dataSize = 0;
		
		switch (sysParaDataSize) {
		case SysPara_DataSize32:
			dataSize = 32;
			break;
		case SysPara_DataSize64:
			dataSize = 64;
			break;
		case SysPara_DataSize128:
			dataSize = 128;
			break;
		case SysPara_DataSize256:
			dataSize = 256;
			break;
		default:
			break;
		}
		
		return dataSize;
	}
	
	/**
	 * This 54-byte prefix is copied to the start of every image header; getImgBitmap then
	 * overwrites bytes 18..25 and appends the palette after it.
	 */
	public static final byte[] HEAD_DATA = new byte[]{
		0x42, 0x4D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x36, 0x04, 0x00, 0x00, 0x28, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00,	0x00, 0x00, 0x01, 0x00, 0x08, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00};
	
	/**
	 * 将指纹图像数据转换为bitmap.
	 * @param imgRawData 底层返回的指纹图像的原始数据
	 * @param needRotate true:旋转 180 度 false：不旋转
	 */
	public static Bitmap getImgBitmap(byte[] imgRawData, boolean needRotate){
		// Assembles an in-memory image file made of the header, a 256-entry gray palette and one
		// byte per pixel, then lets BitmapFactory decode it.
		Bitmap bitmap = null;
		
		// Only an input of exactly 36864 bytes is converted; anything else returns null.
		if (imgRawData == null || imgRawData.length != IMG_RAW_SIZE){
			return bitmap;
		}
		
		// The capacity is 1078 + 73728 = 74806 bytes, exactly the size of the header plus the
		// pixels appended below.
		ByteArrayBuffer bmpFileData = new ByteArrayBuffer(HEAD_SIZE + IMG_RAW_SIZE * 2);

		byte[] head = new byte[HEAD_SIZE];
		System.arraycopy(HEAD_DATA, 0, head, 0, HEAD_DATA.length);

		long sizeTmp = IMAGE_X;
		
		// IMAGE_X is stored least significant byte first across bytes 18..21: 256 becomes 00 01 00
		// 00.
		head[18] = (byte) (sizeTmp & 0xFF);
		sizeTmp >>= 8;
		head[19] = (byte) (sizeTmp & 0xFF);
		sizeTmp >>= 8;
		head[20] = (byte) (sizeTmp & 0xFF);
		sizeTmp >>= 8;
		head[21] = (byte) (sizeTmp & 0xFF);

		sizeTmp = IMAGE_Y;
		
		// Same byte order for bytes 22..25: 288 = 0x120 becomes 20 01 00 00.
		head[22] = (byte) (sizeTmp & 0xFF);
		sizeTmp >>= 8;
		head[23] = (byte) (sizeTmp & 0xFF);
		sizeTmp >>= 8;
		head[24] = (byte) (sizeTmp & 0xFF);
		sizeTmp >>= 8;
		head[25] = (byte) (sizeTmp & 0xFF);

		// grayscale palette
		for (int i = HEAD_DATA.length, j = 0; i < HEAD_SIZE; i += 4, ++j){
			// Entry j gets three equal bytes j and a zero fourth byte; i runs from 54 to 1074,
			// giving 256 entries for j = 0..255, so pixel value v shows as gray level v.
			head[i + 2] = head[i + 1] = head[i] = (byte) (j & 0xFF);
			head[i + 3] = 0;
		}

		// The header goes in first so the pixel bytes start at offset 1078.
		bmpFileData.append(head, 0, head.length);
		
		// each raw byte holds two 4-bit pixels
		byte[] data = new byte[IMAGE_X * IMAGE_Y];
		byte pixel;
		for (int i = 0; i < imgRawData.length; ++i){
			// The high nibble stays in the top four bits. Raw 0x3F gives 0x30 for the first pixel;
			// its low nibble shifted left becomes 0xF0, which is replaced by GND_COLOR (0xFD).
			// Writing i*2 then i*2+1 keeps the pixels in their raw order.
			pixel = (byte) (imgRawData[i] & 0xF0);
			// The comparison casts 0xF0 to byte because pixel is a signed byte (-16); an int
			// literal would never match.
			if (pixel == (byte)0xF0){
				pixel = GND_COLOR;
			}
			data[i * 2] = pixel;
			
			pixel = (byte)((imgRawData[i] & 0x0F) << 4);
			if (pixel == (byte)0xF0){
				pixel = GND_COLOR;
			}
			data[i * 2 + 1] = pixel;
		}
		
		bmpFileData.append(data, 0, data.length);
		// Decodes only the appended length() bytes of the backing buffer.
		bitmap = BitmapFactory.decodeByteArray(bmpFileData.buffer(), 0, bmpFileData.length());
		
		if (needRotate){
			// OdmUtil.bitmapRotate turns the decoded image by 180 degrees when the caller asks for
			// it.
			bitmap = OdmUtil.bitmapRotate(bitmap, 180);
		}
		
		return bitmap;
	}
}
