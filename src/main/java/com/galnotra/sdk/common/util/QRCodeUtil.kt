/*
 * Renders text as a QR code bitmap: ZXing's QRCodeWriter encodes content at the requested size
 * with optional charset, error-correction and margin hints, and the resulting bit matrix is copied
 * pixel by pixel into an ARGB_8888 Bitmap in two colours. Empty content, a non-positive size or a
 * WriterException yields null.
 */
package com.galnotra.sdk.common.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Hashtable
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object QRCodeUtil {

    /**
     * JvmOverloads gives Java callers overloads that drop trailing defaulted parameters.
     */
    @JvmOverloads
    @JvmStatic
    fun createQRCodeBitmap(
        content: String?,
        width: Int,
        height: Int,
        character_set: String? = "UTF-8",
        error_correction: String? = "H",
        margin: String? = "2",
        color_black: Int = Color.BLACK,
        color_white: Int = Color.WHITE
    ): Bitmap? {
        return try {
            if (content.isNullOrEmpty() || width <= 0 || height <= 0) {
                return null
            }
            // A null or empty hint string leaves that hint out, so ZXing's own default applies.
            val hints = Hashtable<EncodeHintType, String?>()
            if (!character_set.isNullOrEmpty()) {
                hints[EncodeHintType.CHARACTER_SET] = character_set
            }
            if (!error_correction.isNullOrEmpty()) {
                hints[EncodeHintType.ERROR_CORRECTION] = error_correction
            }
            if (!margin.isNullOrEmpty()) {
                hints[EncodeHintType.MARGIN] = margin
            }
            val bitMatrix = QRCodeWriter()
                .encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            val pixels = IntArray(width * height)
            /**
             * 下面这里按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
             */
            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (bitMatrix[x, y]) {
                        // Row-major index: with width 200, the module at x=3, y=1 lands at
                        // pixels[203].
                        pixels[y * width + x] = color_black
                    } else {
                        pixels[y * width + x] = color_white
                    }
                }
            }
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, width, 0, 0, width, height)
            }
        } catch (e: WriterException) {
            e.printStackTrace()
            null
        }
    }
}
