package com.cydaza.board.as60x;

import com.cydaza.OdmUtil;
import com.cydaza.as60x.AS60xUtil;
import com.cydaza.board.Board;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;

/**
 * Stand-in of the AS60x fingerprint module, not the module: its side of the serial line on the
 * stand-in board (Board.TtyPair), with its buffers, template library, notepad and registers,
 * answering the command packets and data packets that the host sends. Its image buffer holds a
 * byte a pixel; images go up and come down packed two pixels a byte, the high nibble first.
 */
public class AS60xModule implements Board.Module {
    public int address = AS60xUtil.Default_DeviceAddress;
    int password = 0;
    int dataSizeCode = AS60xUtil.SysPara_DataSize32;
    final int[] registers = new int[16];
    final byte[] infPage = new byte[AS60xUtil.Flash_Info_Page_Size];
    final byte[][] charBuffers = {null, new byte[512], new byte[512]};
    final TreeMap<Integer, byte[]> library = new TreeMap<>();
    final byte[][] notepad = new byte[AS60xUtil.Notepad_File_Count][AS60xUtil.Notepad_File_Size];
    byte[] image = new byte[AS60xUtil.ImageBuffer_Size];
    /** what lies on the sensor, a byte a pixel: null for no finger */
    public byte[] finger;
    public int lastRandom;
    public final ByteArrayOutputStream burnt = new ByteArrayOutputStream();
    /** the command whose data packets are coming in */
    private int mReceiving;
    private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();

    public AS60xModule() {
        registers[4] = 6;
        registers[5] = 3;
        System.arraycopy("SN000123V1.2.3.4MAKER001SENSOR01".getBytes(), 0, infPage, 28, 32);
        OdmUtil.byteArraySetWordBe(infPage, 0x1234, 126);
    }

    @Override
    public int answer(byte[] data, int length, OutputStream toDevice) throws IOException {
        if (length < AS60xUtil.PACKET_HEADER_LENGTH) {
            return 0;
        }
        int packetLength = AS60xUtil.PACKET_HEADER_LENGTH + OdmUtil.bytesToIntBe(data, 7, 9);
        if (length < packetLength) {
            return 0;
        }
        byte[] packet = Arrays.copyOf(data, packetLength);
        int to = OdmUtil.bytesToIntBe(packet, 2, 6);
        if (!AS60xUtil.isValidPacket(packet) || (to != address && to != AS60xUtil.Default_DeviceAddress)) {
            return packetLength;
        }
        if (AS60xUtil.isDataPacket(AS60xUtil.getPacketType(packet))) {
            mIncoming.write(AS60xUtil.getDataPacketData(packet));
            if (AS60xUtil.getPacketType(packet) == AS60xUtil.PACKET_TYPE_LAST_DATA) {
                received(mReceiving, mIncoming.toByteArray());
                mIncoming.reset();
            }
            return packetLength;
        }
        byte[] para = AS60xUtil.getParaData(packet);
        int cmd = AS60xUtil.getCmdType(packet);
        byte[] upload = null;
        int result = AS60xUtil.RetCode_OK;
        byte[] reply = new byte[0];
        switch (cmd) {
            case AS60xUtil.PS_GetImage:
                result = finger == null ? AS60xUtil.RetCode_NoFinger : AS60xUtil.RetCode_OK;
                if (finger != null) {
                    image = finger.clone();
                }
                break;
            case AS60xUtil.PS_GenChar:
                charBuffers[para[0]] = features();
                break;
            case AS60xUtil.PS_Match:
                // Two templates match here only when their bytes are all equal, and the score is
                // then always 100 and otherwise 0; the real module instead scores how alike two
                // fingerprints are, so it can match templates that are not byte-for-byte
                // identical.
                result = Arrays.equals(charBuffers[1], charBuffers[2]) ? 0 : AS60xUtil.RetCode_NotMatch;
                reply = word(result == 0 ? 100 : 0);
                break;
            case AS60xUtil.PS_Search:
            case AS60xUtil.PS_HighSpeedSearch:
                Integer found = search(charBuffers[para[0]], OdmUtil.bytesToIntBe(para, 1, 3),
                        OdmUtil.bytesToIntBe(para, 3, 5));
                result = found == null ? AS60xUtil.RetCode_SearchFailed : 0;
                reply = found == null ? new byte[4] : concat(word(found), word(100));
                break;
            case AS60xUtil.PS_RegModel:
                result = Arrays.equals(charBuffers[1], charBuffers[2]) ? 0 : AS60xUtil.RetCode_MergeFailed;
                break;
            case AS60xUtil.PS_StoreChar:
                library.put(OdmUtil.bytesToIntBe(para, 1, 3), charBuffers[para[0]].clone());
                break;
            case AS60xUtil.PS_LoadChar:
                byte[] template = library.get(OdmUtil.bytesToIntBe(para, 1, 3));
                result = template == null ? AS60xUtil.RetCode_ReadFailed : 0;
                if (template != null) {
                    charBuffers[para[0]] = template.clone();
                }
                break;
            case AS60xUtil.PS_UpChar:
                upload = charBuffers[para[0]];
                break;
            case AS60xUtil.PS_UpImage:
                upload = new byte[image.length / 2];
                for (int i = 0; i < upload.length; i++) {
                    upload[i] = (byte) (image[2 * i] & 0xF0 | (image[2 * i + 1] & 0xF0) >> 4);
                }
                break;
            case AS60xUtil.PS_ReadINFpage:
                System.arraycopy(sysPara(), 0, infPage, 0, 16);
                upload = infPage;
                break;
            case AS60xUtil.PS_ReadNotepad:
                upload = notepad[para[0]];
                break;
            case AS60xUtil.PS_DownChar:
            case AS60xUtil.PS_DownImage:
            case AS60xUtil.PS_BurnCode:
                mReceiving = para == null ? cmd : cmd | para[0] << 8;
                break;
            case AS60xUtil.PS_DeletChar:
                int page = OdmUtil.bytesToIntBe(para, 0, 2);
                library.subMap(page, page + OdmUtil.bytesToIntBe(para, 2, 4)).clear();
                break;
            case AS60xUtil.PS_Empty:
                library.clear();
                break;
            case AS60xUtil.PS_WriteReg:
                registers[para[0]] = para[1] & 0xFF;
                if (para[0] == AS60xUtil.WriteReg_RegDataSize) {
                    dataSizeCode = para[1];
                }
                break;
            case AS60xUtil.PS_ReadSysPara:
                reply = sysPara();
                break;
            case AS60xUtil.PS_Enroll:
                page = 0;
                while (library.containsKey(page)) {
                    page++;
                }
                result = finger == null ? AS60xUtil.RetCode_NoFinger : 0;
                if (finger != null) {
                    image = finger.clone();
                    library.put(page, features());
                }
                reply = word(result == 0 ? page : 0);
                break;
            case AS60xUtil.PS_Identify:
                image = finger == null ? image : finger.clone();
                found = finger == null ? null : search(features(), 0, 0x10000);
                result = finger == null ? AS60xUtil.RetCode_NoFinger : found == null ? AS60xUtil.RetCode_SearchFailed : 0;
                reply = found == null ? new byte[4] : concat(word(found), word(100));
                break;
            case AS60xUtil.PS_SetPwd:
                password = OdmUtil.bytesToIntBe(para, 0, 4);
                break;
            case AS60xUtil.PS_VfyPwd:
                result = password == OdmUtil.bytesToIntBe(para, 0, 4) ? 0 : AS60xUtil.RetCode_PasswdInvalid;
                break;
            case AS60xUtil.PS_GetRandomCode:
                lastRandom = new Random().nextInt();
                reply = OdmUtil.intToBytesBe(lastRandom);
                break;
            case AS60xUtil.PS_SetChipAddr:
                // the ack still comes from the old address
                reply = null;
                toDevice.write(ack(0, new byte[0]));
                address = OdmUtil.bytesToIntBe(para, 0, 4);
                break;
            case AS60xUtil.PS_WriteNotepad:
                notepad[para[0]] = Arrays.copyOfRange(para, 1, 33);
                break;
            case AS60xUtil.PS_ValidTempleteNum:
                reply = word(library.size());
                break;
            case AS60xUtil.PS_UserGPIOCommand:
                reply = new byte[] {para[1]};
                break;
            case AS60xUtil.PS_ReadIndexTable:
                reply = new byte[32];
                for (int stored : library.keySet()) {
                    if (stored / 256 == para[0]) {
                        reply[stored % 256 / 8] |= 1 << (stored % 8);
                    }
                }
                break;
            case AS60xUtil.PS_PortControl:
            case AS60xUtil.PS_GenBinImage:
                break;
            default:
                result = AS60xUtil.RetCode_ReceiveError;
        }
        if (reply != null) {
            toDevice.write(ack(result, reply));
        }
        int size = AS60xUtil.convertPacketDataSize(dataSizeCode);
        for (int pos = 0; upload != null && pos < upload.length; pos += size) {
            int len = Math.min(size, upload.length - pos);
            toDevice.write(AS60xUtil.getDataPacket(address, upload, pos, len, pos + len == upload.length));
        }
        return packetLength;
    }

    private void received(int what, byte[] data) {
        if ((what & 0xFF) == AS60xUtil.PS_DownChar) {
            charBuffers[what >> 8] = data;
        } else if (what == AS60xUtil.PS_DownImage) {
            image = new byte[data.length * 2];
            for (int i = 0; i < data.length; i++) {
                image[2 * i] = (byte) (data[i] & 0xF0);
                image[2 * i + 1] = (byte) (data[i] << 4);
            }
        } else {
            burnt.write(data, 0, data.length);
        }
    }

    /** the stand-in's features of the image: its first 512 bytes */
    private byte[] features() {
        return Arrays.copyOf(image, 512);
    }

    private Integer search(byte[] features, int start, int count) {
        for (int page : library.subMap(start, start + count).keySet()) {
            if (Arrays.equals(library.get(page), features)) {
                return page;
            }
        }
        return null;
    }

    private byte[] sysPara() {
        byte[] para = new byte[16];
        OdmUtil.byteArraySetWordBe(para, 0x0009, 2);
        OdmUtil.byteArraySetWordBe(para, 300, 4);
        OdmUtil.byteArraySetWordBe(para, registers[5], 6);
        OdmUtil.byteArraySetIntBe(para, address, 8);
        OdmUtil.byteArraySetWordBe(para, dataSizeCode, 12);
        OdmUtil.byteArraySetWordBe(para, registers[4], 14);
        return para;
    }

    private byte[] ack(int result, byte[] para) {
        byte[] packet = new byte[AS60xUtil.getExpectAckPacketLen(para.length)];
        AS60xUtil.fillPacketHeader(packet, address, AS60xUtil.PACKET_TYPE_ACK, para.length + 3, result);
        AS60xUtil.fillParaData(packet, para);
        AS60xUtil.fillChecksum(packet);
        return packet;
    }

    private static byte[] word(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
