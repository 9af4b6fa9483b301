// Stand-in for the Android camera samples' utils: turns an EXIF orientation value into the Matrix that shows the image upright.
package com.example.android.camera.utils

import android.graphics.Matrix
import android.media.ExifInterface

fun decodeExifOrientation(exifOrientation: Int): Matrix {
    val matrix = Matrix()
    when (exifOrientation) {
        ExifInterface.ORIENTATION_UNDEFINED, ExifInterface.ORIENTATION_NORMAL -> Unit
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        // Mirror about the main diagonal: (x, y) -> (y, x).
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.postScale(-1f, 1f)
            matrix.postRotate(270f)
        }
        // Mirror about the other diagonal: (x, y) -> (-y, -x).
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.postScale(-1f, 1f)
            matrix.postRotate(90f)
        }
        else -> throw IllegalArgumentException("Invalid EXIF orientation $exifOrientation")
    }
    return matrix
}
