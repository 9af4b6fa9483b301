/*
 * Shows the photo bytes held in Camera.buffer and lets the user accept or cancel them. Once the
 * preview surface exists, the buttons are wired and decoding is posted. decodeBitmap reads the
 * bounds, picks a sample size, decodes, then rotates with the EXIF matrix from the navigation
 * argument. Accepting re-encodes the bitmap as a JPEG in the app's files directory, returns its
 * Uri as the OK result, empties the shared buffer and finishes the activity.
 */
package com.lg.rok.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.navArgs

import com.example.android.camera.utils.decodeExifOrientation
import com.qualarel.unity.R
import com.qualarel.unity.databinding.FragmentImageViewBinding

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageViewerFragment : Fragment() {
  private var _fragmentImageViewBinding: FragmentImageViewBinding? = null
  /**
   * Throws if read before onCreateView assigns the binding.
   */
  private val fragmentImageViewBinding get() = _fragmentImageViewBinding!!
  /**
   * Set only once the decode coroutine runs, so an OK tap before then is ignored.
   */
  private lateinit var bitmap: Bitmap

  private val navController: NavController by lazy {
    Navigation.findNavController(requireActivity(), R.id.fragment_container)
  }

  private val args: ImageViewerFragmentArgs by navArgs()

  /**
   * A single options object is reused by every decode, and decodeBitmap overwrites
   * inJustDecodeBounds and inSampleSize on each call, so the values set here do not reach a
   * decode.
   */
  private val bitmapOptions = BitmapFactory.Options().apply {
    inJustDecodeBounds = false
    if (outHeight > DOWNSAMPLE_SIZE || outWidth > DOWNSAMPLE_SIZE) {
      val scaleX = outWidth / DOWNSAMPLE_SIZE + 1
      val scaleY = outHeight / DOWNSAMPLE_SIZE + 1

      inSampleSize = Math.max(scaleX, scaleY)
    }
  }

  /**
   * Built from args.orientation on the first decode and reused for every later one.
   */
  private val bitmapTransformation: Matrix by lazy { decodeExifOrientation(args.orientation) }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _fragmentImageViewBinding = FragmentImageViewBinding.inflate(inflater, container, false)
    return fragmentImageViewBinding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    fragmentImageViewBinding.viewFinder.holder.addCallback(object : SurfaceHolder.Callback {
      // This runs every time the surface is created, so the listeners are set again and the photo
      // is decoded again.
      override fun surfaceCreated(holder: SurfaceHolder) {
        //Button Listener
        fragmentImageViewBinding.buttonPhotoOk.setOnClickListener { onBtnOKClicked() }
        fragmentImageViewBinding.buttonPhotoCancel.setOnClickListener { onBtnCancelClicked() }
        // Posting defers decoding until after this callback returns.
        view.post { initializePhoto() }
      }

      override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
      ) = Unit

      override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
    })
  }

  /**
   * Runs on Dispatchers.Main, so decoding happens on the UI thread; lifecycleScope cancels it when
   * the fragment is destroyed.
   */
  private fun initializePhoto() = lifecycleScope.launch(Dispatchers.Main) {
    val imgPhoto = fragmentImageViewBinding.imgPhoto
    val bs = loadInputBuffer()
    bitmap = decodeBitmap(bs, 0, bs.size)
    imgPhoto.setImageBitmap(bitmap)
  }

  private fun onBtnOKClicked(){
    if (!::bitmap.isInitialized) return
    val context = requireContext()
    val file = createFile(context, "jpg")

    // Quality 100 re-encodes the downsampled, rotated bitmap, so the saved file differs from the
    // original bytes.
    FileOutputStream(file).use { fileOutputStream ->
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)

      fileOutputStream.flush()
    }

    val intent = Intent()
    val uri = Uri.fromFile(file)
    intent.data = uri

    (requireActivity() as CameraActivity).setResult(Activity.RESULT_OK, intent)
    // Only this accept path empties the buffer; cancelling leaves the bytes in place.
    Camera.buffer = ByteArray(0)
    requireActivity().finish()
  }

  private fun onBtnCancelClicked(){
    activity?.onBackPressed()
  }

  private fun loadInputBuffer(): ByteArray = Camera.buffer

  /** Decodes a [Bitmap] from a byte array */
  private fun decodeBitmap(buffer: ByteArray, start: Int, length: Int): Bitmap {

    // Read the image bounds first so the sample size can be chosen
    bitmapOptions.inJustDecodeBounds = true
    // With inJustDecodeBounds true, this call fills only outWidth and outHeight and allocates no
    // pixels.
    BitmapFactory.decodeByteArray(buffer, start, length, bitmapOptions)
    bitmapOptions.inJustDecodeBounds = false
    // Example: 4000x3000 gives max(4000/1024+1, 3000/1024+1) = max(4, 3) = 4, about 1000x750;
    // 2048x1000 gives 3; an image with both sides at most 1024 keeps 1.
    bitmapOptions.inSampleSize =
      if (bitmapOptions.outHeight > DOWNSAMPLE_SIZE || bitmapOptions.outWidth > DOWNSAMPLE_SIZE) {
        Math.max(
          bitmapOptions.outWidth / DOWNSAMPLE_SIZE + 1,
          bitmapOptions.outHeight / DOWNSAMPLE_SIZE + 1
        )
      } else {
        1
      }

    // Load bitmap from given buffer
    val bitmap = BitmapFactory.decodeByteArray(buffer, start, length, bitmapOptions)


    // Transform bitmap orientation using provided metadata
    return Bitmap.createBitmap(
      bitmap, 0, 0, bitmap.width, bitmap.height, bitmapTransformation, true
    )
  }

  companion object {
    private const val DOWNSAMPLE_SIZE: Int = 1024

    /** Helper function used to create a timestamped file */
    private fun createFile(context: Context, extension: String): File {
      // A millisecond timestamp with Locale.US keeps the name in ASCII digits, so two saves
      // collide only within the same millisecond.
      val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
      return File(context.filesDir, "IMG_${sdf.format(Date())}.$extension")
    }


  }
}
