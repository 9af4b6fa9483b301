/*
 * Starts CameraActivity for a result through a Builder obtained from with(), passing the
 * needConfirm flag as an intent extra. The companion also holds a process-wide byte buffer for
 * photo data, which lives outside the intent.
 */
package com.lg.rok.camera

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle

open class Camera {
  companion object {
    /**
     * Default request code for start(fragment); start(reqCode, fragment) lets the caller choose
     * another.
     */
    const val REQUEST_CODE = 1314
    internal const val EXTRA_NEED_CONFIRM = "needConfirm"

    /* Image bytes shared with ImageViewerFragment, which reads them
    * and clears them once the photo is accepted
    * */
    var buffer: ByteArray = byteArrayOf()

    @JvmStatic
    fun with(activity: Activity, needConfirm: Boolean) = Builder(activity, needConfirm)


  }

  class Builder(private val activity: Activity, private val needConfirm: Boolean) {
    fun start(fragment: Fragment) {
      start(REQUEST_CODE, fragment)
    }

    fun start(reqCode: Int, fragment: Fragment) {
      startActivity(reqCode, fragment)
    }

    private fun getBundle(): Bundle {
      val bundle = Bundle()
      bundle.putBoolean(EXTRA_NEED_CONFIRM, needConfirm)
      return bundle
    }

    private fun startActivity(reqCode: Int, fragment: Fragment?) {
      val intent = Intent(activity, CameraActivity::class.java)
      intent.putExtras(getBundle())
      // When a fragment is given, the result is delivered to it; a null fragment falls back to the
      // activity launching it.
      fragment?.startActivityForResult(intent, reqCode)
        ?: activity.startActivityForResult(intent, reqCode)
    }
  }
}
