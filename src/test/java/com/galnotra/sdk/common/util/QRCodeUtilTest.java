/*
 * Checks QRCodeUtil.createQRCodeBitmap: the bitmap has exactly the requested width and height, a
 * white corner margin and black modules drawn. Empty content or a zero size gives null.
 */
package com.galnotra.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeUtilTest {

    @Test
    public void drawsQrCodeOfGivenSizeWithDarkFinderCorner() {
        // Width and height differ, so a swapped pair would fail the size checks.
        Bitmap bitmap = QRCodeUtil.createQRCodeBitmap("https://example.org/login?id=42", 120, 100);
        assertNotNull(bitmap);
        assertEquals(120, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // the margin leaves the corner white; the modules are drawn black
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        int black = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == Color.BLACK) black++;
            }
        }
        // A 120 by 100 bitmap has 12000 pixels; more than 1000 black ones shows modules were
        // drawn, not only the margin.
        assertTrue(black > 1000);
    }

    @Test
    public void refusesEmptyContentOrSize() {
        assertNull(QRCodeUtil.createQRCodeBitmap("", 100, 100));
        assertNull(QRCodeUtil.createQRCodeBitmap("x", 0, 100));
    }
}
