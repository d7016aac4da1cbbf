/*
 * Shows an image, passed as a URI string under filePathKey in the launching intent's extras, in a
 * zoomable TouchImageView. The screen closes itself when the image cannot be opened or decoded.
 */
package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.ortiz.touchview.TouchImageView

import java.io.FileNotFoundException

import lime.taxi.driver.id191.R

import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.ViewIds

class frmRegisterPhotoViewer: Activity() {
  private fun showBitmap(bitmap: Bitmap) {
    findViewById<TouchImageView>(ViewIds.photoView).setImageBitmap(
      Bitmap.createScaledBitmap(bitmap,
        bitmap.width, bitmap.height, false)
    )
  }

  /**
   * Returns null when the URI cannot be opened or its data cannot be decoded as an image; use
   * closes the stream.
   */
  fun loadBitmap(uri: Uri): Bitmap? {
    try {
      return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: FileNotFoundException) {
      return null
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.frmregisterphotoviewer)

    // Extras are required; without them the !! throws.
    var extras = intent.extras
    val filePath = Uri.parse(extras!!.getString(filePathKey))

    val bitmap = loadBitmap(filePath)
    if (bitmap == null) {
      finish()
    }

    if (bitmap != null) {
      showBitmap(bitmap)
    }

    findViewById<Button>(ViewIds.closeButton).setOnClickListener{onCloseClicked(it)}

  }

  private fun onCloseClicked(view: View) {
    finish()
  }

  override fun onStart() {
    TaxiApplication.getApplication().tracker.reportScreenView(this)
    super.onStart()
  }

  companion object {
    /**
     * Extras key under which callers pass the image URI as a string.
     */
    val filePathKey = "paramFilePath"
  }
}
