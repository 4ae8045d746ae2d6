/*
 * Runs AS60xDevice against the simulated fingerprint module AS60xModule across a TtyPair, with the
 * control pins in the file made by Board.pins. Each test starts from a freshly enabled device,
 * which has already read the module's information at power on; tearDown disables and closes it
 * before closing the port. Tests set mModule.finger to choose what the sensor sees, then call the
 * device's commands and check the results, the module's state or the bytes on the line.
 */
package com.cydaza.as60x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cydaza.board.Board;
import com.cydaza.board.as60x.AS60xModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AS60xDeviceTest {
    private Board.TtyPair mPort;
    /**
     * The tests read and set the module's fields finger, lastRandom, burnt and address.
     */
    private AS60xModule mModule = new AS60xModule();
    private File mPins;
    private AS60xDevice mDevice;

    @Before
    public void setUp() throws Exception {
        mPins = Board.pins("/dev/as602ctl");
        mPort = new Board.TtyPair().answerWith(mModule);
        mDevice = new AS60xDevice(mPort.path);
        assertTrue(mDevice.deviceEnable());
    }

    @After
    public void tearDown() throws Exception {
        mDevice.deviceDisable();
        mDevice.deviceClose();
        mPort.close();
    }

    /**
     * Byte i is i * 7 + seed cut to eight bits, so pattern(3, 1) is 1, 8, 15; another seed gives a
     * different finger, template or image.
     */
    private static byte[] pattern(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7 + seed);
        }
        return data;
    }

    @Test
    public void powerOnReadsTheInfPage() throws Exception {
        assertEquals(AS60xUtil.BaudRate_460800, mDevice.getBaudRate());
        assertEquals("SN000123", mDevice.getProductSN());
        assertEquals("V1.2.3.4", mDevice.getSwVersion());
        assertEquals("MAKER001", mDevice.getManufacturer());
        assertEquals("SENSOR01", mDevice.getSensorName());
        assertEquals(9, mDevice.getSensorType());
        assertEquals(300, mDevice.getDatabaseSize());
        assertEquals(3, mDevice.getSecurityLevel());
        assertEquals(32, mDevice.getDataSize());
        assertEquals(AS60xUtil.Default_DeviceAddress, mDevice.getIcAddr());
        assertTrue(mDevice.isParaTableInited());
        // Both control pins are high once the device is enabled.
        assertEquals(1, Board.pin(mPins, 0));
        assertEquals(1, Board.pin(mPins, 1));

        // A hardware reset leaves pin 0 high again; disabling then drops both pins.
        assertEquals(0, mDevice.hwReset());
        assertEquals(1, Board.pin(mPins, 0));
        assertTrue(mDevice.deviceDisable());
        assertEquals(0, Board.pin(mPins, 0));
        assertEquals(0, Board.pin(mPins, 1));
    }

    @Test
    public void enrollAndIdentify() throws Exception {
        mModule.finger = pattern(AS60xUtil.ImageBuffer_Size, 1);
        assertEquals(0, mDevice.doGetImage());
        assertEquals(0, mDevice.doGenChar(AS60xUtil.BufferID_CharBuffer1));
        assertEquals(0, mDevice.doGetImage());
        assertEquals(0, mDevice.doGenChar(AS60xUtil.BufferID_CharBuffer2));
        // Both captures came from the same pattern, so the two char buffers match with score 100.
        assertEquals(100, mDevice.doMatch().mMatchScore);
        assertEquals(0, mDevice.doRegModel());
        assertEquals(0, mDevice.doStoreChar(AS60xUtil.BufferID_CharBuffer1, 5));
        // Searching 100 pages from page 0 finds the template stored at page 5; starting at page 6
        // misses it and gives RetCode_SearchFailed.
        assertEquals(5, mDevice.doSearch(AS60xUtil.BufferID_CharBuffer1, 0, 100).mPageId);
        assertEquals(5, mDevice.doHighSpeedSearch(AS60xUtil.BufferID_CharBuffer2, 0, 100).mPageId);
        assertEquals(AS60xUtil.RetCode_SearchFailed, mDevice.doSearch(AS60xUtil.BufferID_CharBuffer1, 6, 100).mResultCode);

        AS60xUtil.IdentifyRet identified = mDevice.doIdentify();
        assertEquals(0, identified.mResultCode);
        assertEquals(5, identified.mPageId);
        // A second, different finger is enrolled as a new entry and reported at page 0.
        mModule.finger = pattern(AS60xUtil.ImageBuffer_Size, 2);
        AS60xUtil.EnrolRet enrolled = mDevice.doEnroll();
        assertEquals(0, enrolled.mResultCode);
        assertEquals(0, enrolled.mPageId);

        mModule.finger = null;
        assertEquals(AS60xUtil.RetCode_NoFinger, mDevice.doGetImage());
        // The wait and clear drop bytes still in flight, so the empty result below shows that
        // buffer id 3 was refused with 259 without anything being sent.
        Thread.sleep(50);
        mPort.clearReceived();
        assertEquals(259, mDevice.doGenChar(3));
        assertArrayEquals(new byte[0], mPort.received());
    }

    @Test
    public void templatesAndImagesGoBothWays() throws Exception {
        byte[] template = pattern(AS60xUtil.FP_Template_Size, 3);
        assertEquals(0, mDevice.doDownChar(AS60xUtil.BufferID_CharBuffer1, template));
        assertArrayEquals(template, mDevice.doUpChar(AS60xUtil.BufferID_CharBuffer1));
        assertEquals(0, mDevice.doStoreChar(AS60xUtil.BufferID_CharBuffer1, 9));
        // Page 9 now holds the template, so loading it into the second buffer gives the same bytes
        // back; page 10, never written, fails with RetCode_ReadFailed.
        assertEquals(0, mDevice.doLoadChar(AS60xUtil.BufferID_CharBuffer2, 9));
        assertArrayEquals(template, mDevice.doUpChar(AS60xUtil.BufferID_CharBuffer2));
        assertEquals(AS60xUtil.RetCode_ReadFailed, mDevice.doLoadChar(AS60xUtil.BufferID_CharBuffer2, 10));

        // images in packets of 256 bytes, once the device has read the new size at power on
        assertEquals(0, mDevice.setDataSize(AS60xUtil.SysPara_DataSize256));
        assertTrue(mDevice.deviceDisable());
        assertTrue(mDevice.deviceEnable());
        assertEquals(256, mDevice.getDataSize());
        byte[] image = pattern(AS60xUtil.IMG_RAW_SIZE, 4);
        assertEquals(0, mDevice.doDownImage(image));
        assertArrayEquals(image, mDevice.doUpImage());
    }

    @Test
    public void fingerImageGoesUpAsABitmap() {
        byte[] finger = pattern(AS60xUtil.ImageBuffer_Size, 9);
        mModule.finger = finger;
        assertEquals(0, mDevice.doGetImage());
        byte[] raw = mDevice.doUpImage();

        // a gray level a pixel from the high nibble, 0xF0 shown as GND_COLOR, the first row at the bottom
        Bitmap bitmap = AS60xUtil.getImgBitmap(raw, false);
        int[] pixels = new int[AS60xUtil.IMAGE_X * AS60xUtil.IMAGE_Y];
        bitmap.getPixels(pixels, 0, AS60xUtil.IMAGE_X, 0, 0, AS60xUtil.IMAGE_X, AS60xUtil.IMAGE_Y);
        // Pixel i lands in column i % IMAGE_X and in row i / IMAGE_X counted from the bottom. A
        // byte 0x3A gives gray 0x30, so the pixel 0xFF303030, while 0xF5 gives GND_COLOR.
        for (int i = 0; i < finger.length; i++) {
            int gray = (finger[i] & 0xF0) == 0xF0 ? AS60xUtil.GND_COLOR & 0xFF : finger[i] & 0xF0;
            int row = AS60xUtil.IMAGE_Y - 1 - i / AS60xUtil.IMAGE_X;
            assertEquals("pixel " + i, 0xFF000000 | gray * 0x010101, pixels[row * AS60xUtil.IMAGE_X + i % AS60xUtil.IMAGE_X]);
        }
        Bitmap rotated = AS60xUtil.getImgBitmap(raw, true);
        // Rotation moves column 3 of the bottom row to column IMAGE_X - 4 of the top row.
        assertEquals(bitmap.getPixel(3, AS60xUtil.IMAGE_Y - 1), rotated.getPixel(AS60xUtil.IMAGE_X - 4, 0));

        // A buffer of ImageBuffer_Size bytes, instead of the uploaded length, gives no bitmap.
        assertNull(AS60xUtil.getImgBitmap(Arrays.copyOf(raw, AS60xUtil.ImageBuffer_Size), false));
    }

    @Test
    public void libraryUpkeep() {
        for (int page : new int[] {1, 2, 7}) {
            assertEquals(0, mDevice.doStoreChar(AS60xUtil.BufferID_CharBuffer1, page));
        }
        assertEquals(3, mDevice.doValidTempleteNum());
        byte[] table = mDevice.doReadIndexTable(AS60xUtil.IndexTable_Id_0);
        // One bit a page, lowest bit first: pages 1, 2 and 7 give 0x02 | 0x04 | 0x80 = 0x86 in the
        // first byte and nothing in the second.
        assertEquals((byte) 0x86, table[0]);
        assertEquals(0, table[1]);

        // Removes two pages starting at page 1, so only page 7 is left.
        assertEquals(0, mDevice.doDeletChar(1, 2));
        assertEquals(1, mDevice.doValidTempleteNum());
        assertEquals(0, mDevice.doEmpty());
        assertEquals(0, mDevice.doValidTempleteNum());
        // Index table 4 is refused and gives null.
        assertNull(mDevice.doReadIndexTable(4));
    }

    @Test
    public void moduleSettings() throws Exception {
        assertEquals(0, mDevice.setBaudRate(115200));
        assertEquals(0, mDevice.setCmpLevel(AS60xUtil.CmpLevel_5));
        assertEquals(0, mDevice.setDataSize(AS60xUtil.SysPara_DataSize128));
        AS60xUtil.SysPara sysPara = mDevice.doReadSysPara();
        assertEquals(115200, sysPara.mSerialRate);
        assertEquals(5, sysPara.mSecurityLevel);
        assertEquals(128, sysPara.mDataSize);
        // Comparison level 6 and a rate of 100000 are refused with 259.
        assertEquals(259, mDevice.setCmpLevel(6));
        assertEquals(259, mDevice.setBaudRate(100000));

        assertEquals(0, mDevice.doSetPwd(0x1234));
        assertEquals(0, mDevice.doVfyPwd(0x1234));
        assertEquals(AS60xUtil.RetCode_PasswdInvalid, mDevice.doVfyPwd(0x1235));
        int random = mDevice.doGetRandomCode();
        // The code the device returns is the one the module last produced.
        assertEquals(mModule.lastRandom, random);
        assertEquals(0, mDevice.doPortControl(true));
        assertEquals(0, mDevice.doUserGPIOCommand(1, 1));
        assertEquals(0, mDevice.doGenBinImage(AS60xUtil.BinImgType_1));

        byte[] code = pattern(100, 5);
        assertEquals(0, mDevice.doBurnCode(AS60xUtil.BurnCode_Mode_UpdateInfo, code));
        // Lets the module take in the burnt bytes before they are compared.
        Thread.sleep(100);
        assertArrayEquals(code, mModule.burnt.toByteArray());
        // Burn mode 2 is refused with 259.
        assertEquals(259, mDevice.doBurnCode(2, code));

        assertEquals(0, mDevice.doSetChipAddr(0x11223344));
        assertEquals(0x11223344, mModule.address);
        // After the address change the module is still reached and reports the new address.
        assertEquals(0x11223344, mDevice.doReadSysPara().mIcAddr);
    }

    @Test
    public void notepadIsWrittenAndReadBack() {
        byte[] note = pattern(AS60xUtil.Notepad_File_Size, 6);
        assertEquals(0, mDevice.doWriteNotepad(3, note));
        assertArrayEquals(note, mDevice.doReadNotepad(3));
        // A page never written reads back as 32 zero bytes, and a 31-byte note is refused with
        // 259.
        assertArrayEquals(new byte[32], mDevice.doReadNotepad(4));
        assertEquals(259, mDevice.doWriteNotepad(3, Arrays.copyOf(note, 31)));
    }
}
