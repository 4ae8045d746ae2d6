/*
 * Static helpers shared by the module drivers: a real-time sleep, packing of ints and shorts into
 * byte arrays in either byte order, ASCII checks, and conversion between bytes and hex or ASCII
 * text. Nothing is kept between calls.
 */
package com.cydaza;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.charset.StandardCharsets;

/**
 * Shared helpers of the module drivers: delays, byte order conversions, hex and ASCII text.
 */
public class OdmUtil {
    private static final String TAG = "OdmUtil";

    /**
     * Sleeps for the given milliseconds in real time; every exchange with a module waits on it.
     */
    public static void delayms(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again after sleep has cleared it, so a caller can still see
            // it; the wait simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lowest byte first: 0x11223344 gives 44 33 22 11, where intToBytesBe below gives 11 22 33 44.
     */
    public static byte[] intToBytesLe(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] intToBytesBe(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] shortToBytesLe(short value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    public static boolean isAscii(char c) {
        return c < 0x80;
    }

    /**
     * True when every character of the text is ASCII.
     */
    public static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isAscii(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one character of the text is ASCII.
     */
    public static boolean hasAsciiChar(String text) {
        // Empty text gives false here, but true from isAscii(String).
        for (int i = 0; i < text.length(); i++) {
            if (isAscii(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static String bytesToHexString(byte[] data) {
        return bytesToHexString(data, 0, data.length);
    }

    /**
     * Two upper-case hex digits for each of length bytes from offset.
     */
    public static String bytesToHexString(byte[] data, int offset, int length) {
        StringBuilder builder = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // Masking keeps a negative byte from sign-extending, so 0xAB prints as AB rather than
            // FFFFFFAB.
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }

    public static String bytesToAscii(byte[] data) {
        return bytesToAscii(data, 0, data.length);
    }

    public static String bytesToAscii(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * Reads two hex digits a byte, in either case.
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd last digit is dropped, so "0aF" gives the single byte 0x0A; a pair that is not
        // hex makes parseInt throw NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * The bytes from start up to end (exclusive), most significant first.
     */
    public static int bytesToIntBe(byte[] data, int start, int end) {
        int value = 0;
        for (int i = start; i < end; i++) {
            // Each step shifts the earlier bytes up, so {0x01, 0x02} gives 0x0102. Past four bytes
            // the first ones are shifted out, and start equal to end gives 0.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    public static void byteArraySetByte(byte[] array, int value, int offset) {
        array[offset] = (byte) value;
    }

    public static void byteArraySetWordBe(byte[] array, int value, int offset) {
        // Only the low 16 bits are stored: 0x1234 becomes 12 34.
        array[offset] = (byte) (value >> 8);
        array[offset + 1] = (byte) value;
    }

    public static void byteArraySetIntBe(byte[] array, int value, int offset) {
        System.arraycopy(intToBytesBe(value), 0, array, offset, 4);
    }

    public static void byteArraySetBytes(byte[] dst, byte[] src, int offset) {
        System.arraycopy(src, 0, dst, offset, src.length);
    }

    public static Bitmap bitmapRotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Gives the bitmap turned about its own size, with filtering on for the resampled pixels;
        // a turn of 90 or 270 degrees swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
