package com.cydaza.as60x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AS60xUtilTest {

    @Test
    public void fingerprintImageBecomesBitmap() {
        byte[] raw = new byte[AS60xUtil.IMG_RAW_SIZE];
        raw[0] = 0x3F;  // the first two pixels of the bottom row: gray 0x30, then 15 as GND_COLOR

        Bitmap bitmap = AS60xUtil.getImgBitmap(raw, false);
        assertEquals(256, bitmap.getWidth());
        assertEquals(288, bitmap.getHeight());
        assertEquals(0xFF303030, bitmap.getPixel(0, 287));
        assertEquals(0xFFFDFDFD, bitmap.getPixel(1, 287));

        Bitmap rotated = AS60xUtil.getImgBitmap(raw, true);
        assertEquals(256, rotated.getWidth());
        assertEquals(0xFF303030, rotated.getPixel(255, 0));
        assertEquals(0xFFFDFDFD, rotated.getPixel(254, 0));

        assertNull(AS60xUtil.getImgBitmap(new byte[100], false));
    }
}
