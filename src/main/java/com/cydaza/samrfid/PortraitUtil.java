/*
 * Turns a raw portrait blob into an Android Bitmap using a native unpacker. The native routine
 * fills a pixel buffer, and getPortraitBitmap wraps those pixels in a 24-bit BMP file built in
 * memory so BitmapFactory can decode them. The image size, the header values and the copy loops
 * all follow the SamRfidUtil width and height constants.
 */
package com.cydaza.samrfid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cydaza.OdmUtil;

import org.apache.http.util.ByteArrayBuffer;

public class PortraitUtil {
    private static final String TAG = "PortraitUtil";

    public static final int BMP_FILE_HEADER_LENGTH = 54;
    
    static {
        // A failed load is only logged, and each later native call then throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("unpackjni");
        } catch(UnsatisfiedLinkError ule) {
            Log.e(TAG, "WARNING: Could not load unpackjni.so");
        }
    }
    
    /**
     * Returns the native result unchanged; getPortraitBitmap treats 1 as success.
     */
    public static int portraitUnpack(byte[] srcData, byte[] dstData, int bmpSave) {
        return nativePortraitUnpack(srcData, dstData, bmpSave);
    }

    /**
     * Returns null when the unpack does not report 1, or when BitmapFactory cannot decode the
     * assembled file.
     */
    public static Bitmap getPortraitBitmap(byte[] srcRaw) {
        Bitmap bm = null;
        byte[] dstData = new byte[SamRfidUtil.BMP_IMAGE_MAX_LENGTH];
        int ret = 0;
        ret = nativePortraitUnpack(srcRaw, dstData, 0);
        if (1 == ret) {
            int ScanLineSize = SamRfidUtil.BMP_IMAGE_WIDTH * 3;
            // BMP rows are padded to a multiple of 4 bytes. Width 102 gives 306 bytes and 306 % 4
            // = 2, so 2 pad bytes make each row 308 bytes; the outer % 4 turns a pad of 4 into 0
            // when a row is already aligned.
            int PaddingSize  = (4 - (ScanLineSize % 4)) % 4;
            int ImageHeight  = SamRfidUtil.BMP_IMAGE_HEIGHT;
            int ImageWidth   = SamRfidUtil.BMP_IMAGE_WIDTH;
            int ImageSize    = (ScanLineSize + PaddingSize) * ImageHeight;
            int BitCount     = 24;
            // A 14-byte file header plus a 40-byte info header.
            int ImageOffset  = BMP_FILE_HEADER_LENGTH;
            // With the current constants, 308 * 126 = 38808 pixel bytes, and adding 54 gives
            // 38862, the value of BMP_IMAGE_MAX_LENGTH.
            int FileSize     = ImageOffset + ImageSize;
            int Planes       = 1;
            int XPelsPerMeter= 0;
            int YPelsPerMeter= 0;
            int ClrUsed      = 0;
            int ClrImportant = 0;
            int Index        = 0;
            
            ByteArrayBuffer bmpFileData = new ByteArrayBuffer(FileSize);
            
            //C: BITMAPFILEHEADER
            bmpFileData.append(new byte[] {0x42}, 0, 1);  //bfType
            bmpFileData.append(new byte[] {0x4D}, 0, 1);
            // Appending only the first 2 or 4 bytes of each converted value sets each field's
            // width, so the file header totals 2+4+2+2+4 = 14 bytes.
            bmpFileData.append(OdmUtil.intToBytesLe(FileSize), 0, 4); //bfSize
            bmpFileData.append(OdmUtil.intToBytesLe(0), 0, 2);            //bfReserved1
            bmpFileData.append(OdmUtil.intToBytesLe(0), 0, 2);            //bfReserved2
            bmpFileData.append(OdmUtil.intToBytesLe(ImageOffset), 0, 4); //bfOffBits
            
            //C: BITMAPINFOHEADER
            bmpFileData.append(OdmUtil.intToBytesLe(40), 0, 4);            //biSize
            bmpFileData.append(OdmUtil.intToBytesLe(ImageWidth), 0, 4);  //biWidth
            // A positive height marks a bottom-up BMP, so source row 0 appears at the bottom of
            // the decoded image.
            bmpFileData.append(OdmUtil.intToBytesLe(ImageHeight), 0, 4);  //biHeight
            bmpFileData.append(OdmUtil.intToBytesLe(Planes), 0, 2);          //biPlanes
            bmpFileData.append(OdmUtil.intToBytesLe(BitCount), 0, 2);      //biBitcount
            bmpFileData.append(OdmUtil.intToBytesLe(0), 0, 4);            //biCompression
            bmpFileData.append(OdmUtil.intToBytesLe(ImageSize), 0, 4); //biSizeImage
            bmpFileData.append(OdmUtil.intToBytesLe(XPelsPerMeter), 0, 4);  //biXPelsPerMeter
            bmpFileData.append(OdmUtil.intToBytesLe(YPelsPerMeter), 0, 4);  //biYPelsPerMeter
            bmpFileData.append(OdmUtil.intToBytesLe(ClrUsed), 0, 4);            //biClrUsed
            bmpFileData.append(OdmUtil.intToBytesLe(ClrImportant), 0, 4); //biClrImportant
            
            //C: Picture Data, the 3 bytes of each pixel in reverse order
            for(int i=0; i<SamRfidUtil.BMP_IMAGE_HEIGHT; i++) {
                for(int j=0; j<SamRfidUtil.BMP_IMAGE_WIDTH; j++) {
                    // dstData rows are packed at width*3 bytes with no padding between them.
                    Index = ((i*SamRfidUtil.BMP_IMAGE_WIDTH + j)*3);
                    // BMP stores 24-bit pixels as blue, green, red, so a red-green-blue triple in
                    // dstData comes out in the order BMP expects.
                    bmpFileData.append(new byte[] {dstData[Index+2]}, 0, 1);
                    bmpFileData.append(new byte[] {dstData[Index+1]}, 0, 1);
                    bmpFileData.append(new byte[] {dstData[Index]}, 0, 1);
                }
                for(int j=0; j<PaddingSize; j++) {
                    bmpFileData.append(new byte[] {0x00}, 0, 1);
                }
            }

            // buffer() may be longer than the bytes written, so length() limits the decode to the
            // assembled file.
            bm = BitmapFactory.decodeByteArray(bmpFileData.buffer(), 0, bmpFileData.length());
        }
        
        return bm;
    }
     
    private static native int nativePortraitUnpack(byte[] srcData, byte[] dstData, int bmpSave);
}
