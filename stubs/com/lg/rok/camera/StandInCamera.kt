/*
 * Stand-in for the device camera (a device, which the JVM has not got). Each capture yields a
 * small JPEG of three solid colour bands, taken upright.
 */
package com.lg.rok.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

object StandInCamera {
  const val ORIENTATION = ExifInterface.ORIENTATION_NORMAL

  fun capture(): ByteArray {
    val bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint()
    listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { i, color ->
      paint.color = color
      canvas.drawRect(i * 16F, 0F, (i + 1) * 16F, 32F, paint)
    }
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    return out.toByteArray()
  }
}
