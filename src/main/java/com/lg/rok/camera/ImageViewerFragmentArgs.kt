package com.lg.rok.camera

import android.os.Bundle

/**
 * Arguments of the nav graph's image viewer: the EXIF orientation of the photo in Camera.buffer.
 */
data class ImageViewerFragmentArgs(val orientation: Int) : androidx.navigation.NavArgs {
  fun toBundle(): Bundle = Bundle().apply { putInt(ORIENTATION, orientation) }

  companion object {
    private const val ORIENTATION = "orientation"

    @JvmStatic
    fun fromBundle(bundle: Bundle): ImageViewerFragmentArgs {
      require(bundle.containsKey(ORIENTATION)) { "Required argument \"orientation\" is missing" }
      return ImageViewerFragmentArgs(bundle.getInt(ORIENTATION))
    }
  }
}
