package com.lg.rok.camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualarel.unity.R
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Started by Camera.Builder. The device camera takes the photo into Camera.buffer; with needConfirm
 * the graph's image viewer shows it in R.id.fragment_container for OK/Cancel, without it the photo
 * is saved and returned at once. The result is the JPEG's file Uri.
 */
class CameraActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_camera)
    if (savedInstanceState != null) return

    Camera.buffer = StandInCamera.capture()
    if (!intent.getBooleanExtra(Camera.EXTRA_NEED_CONFIRM, false)) {
      returnPhoto()
      return
    }
    val viewer = supportFragmentManager.fragmentFactory.instantiate(classLoader, startDestination())
    viewer.arguments = ImageViewerFragmentArgs(StandInCamera.ORIENTATION).toBundle()
    supportFragmentManager.beginTransaction().add(R.id.fragment_container, viewer).commit()
  }

  /** The class of the nav graph's first destination. */
  private fun startDestination(): String {
    val parser = resources.getXml(com.galnotra.sdk.R.xml.nav_graph)
    try {
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "fragment") {
          return parser.getAttributeValue(ANDROID_NS, "name")
        }
      }
      throw IllegalStateException("nav_graph has no fragment destination")
    } finally {
      parser.close()
    }
  }

  private fun returnPhoto() {
    val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
    val file = File(filesDir, "IMG_${sdf.format(Date())}.jpg")
    file.writeBytes(Camera.buffer)
    setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    Camera.buffer = ByteArray(0)
    finish()
  }

  private companion object {
    const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
  }
}
