/*
 * Lets the user attach one photo for a form entry described by descrView, optionally showing a
 * sample image that Picasso loads from descrView.url. The only photo state is currentBitmap.
 * showBitmap and setData put a bitmap into it, clearPhoto empties it, and getData sends it out as
 * a Base64 JPEG. The camera, gallery and viewer screens are all started through the hosting
 * frmRegister with CAMERA_REQUEST, GALLERY_REQUEST or VIEW_REQUEST, after this widget writes
 * choosedPhoto or currentPhotoPath on that activity. Before the viewer opens, the image is first
 * written to the single file showed_image.jpg under prefs.baseDir, which deleteShownImage removes.
 */
package rhen.taxiandroid.ngui.register.image

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.ngui.register.frmRegister
import rhen.taxiandroid.ngui.register.frmRegisterPhotoViewer
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.LoadImage

class LoadPhotoWidget(context: Context, val descrView: LoadImage, val numPhotoInScreen: Int,
                      attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {

    /**
     * Null means no photo is attached; choosePhoto, getData and clearPhoto all branch on this.
     */
    private var currentBitmap: Bitmap? = null

    companion object {
        /**
         * Request codes passed to frmRegister.startActivityForResult so the three kinds of result
         * can be told apart.
         */
        val CAMERA_REQUEST = 0
        val GALLERY_REQUEST = 1
        val VIEW_REQUEST = 2
        /**
         * One fixed name is reused by saveBitmap, so each viewer launch overwrites the previous
         * file.
         */
        val IMAGE_FILE_NAME = "showed_image.jpg"

        /**
         * File.delete just returns false when the file does not exist, so calling this with
         * nothing saved is harmless.
         */
        fun deleteShownImage(context: Context) {
            val taxiApp = context.applicationContext as TaxiApplication
            val storageDir = File(taxiApp.prefs.baseDir)
            File(storageDir, IMAGE_FILE_NAME).delete()
        }
    }

    /**
     * Decodes only what follows the first comma, so for "prefix,payload" only "payload" is
     * decoded. With no comma, indexOf gives -1 and the +1 makes it 0, so the whole string is
     * decoded. Bad Base64 is caught and returns null, and bytes that BitmapFactory cannot parse
     * also give null.
     */
    private fun decodeImage(data: String): Bitmap? {
        try {
            val encodedDataIdx = data.indexOf(",") + 1
            val imgData = data.substring(encodedDataIdx)
            val decodedBytes = Base64.decode(imgData, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            return null
        }
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.load_photo_widget, this)

        /**Устанавливаем на фотографии одинаковые размеры*/
        val layoutPreviewImage = findViewById<ImageView>(ViewIds.previewImage)
        val layoutParamsPreviewImage = layoutPreviewImage.layoutParams
        // The margin is counted on both sides, so the preview spans the screen width minus two
        // margins.
        val margins = resources.getDimension(R.dimen.frmRegisterMargin).toInt() * 2
        layoutParamsPreviewImage.width = resources.displayMetrics.widthPixels - margins
        // 4:3 box; for example a width of 1000 gives (1000 / 4) * 3 = 750. The frame gets the same
        // params so it lines up exactly with the preview.
        layoutParamsPreviewImage.height = (layoutParamsPreviewImage.width / 4) * 3
        layoutPreviewImage.layoutParams = layoutParamsPreviewImage
        findViewById<ImageView>(ViewIds.previewImageFrame).layoutParams = layoutParamsPreviewImage

        val layoutParamsSmallPreviewImage = findViewById<ImageView>(ViewIds.sampleImage).layoutParams
        // The sample thumbnail is half the preview height at the same 4:3 ratio: a height of 375
        // gives (375 / 3) * 4 = 500 wide.
        layoutParamsSmallPreviewImage.height = layoutParamsPreviewImage.height / 2
        layoutParamsSmallPreviewImage.width = (layoutParamsSmallPreviewImage.height / 3) * 4
        findViewById<ImageView>(ViewIds.sampleImage).layoutParams = layoutParamsSmallPreviewImage

        // The sample block is made visible only when the spec has a URL. The rounded placeholder
        // stays in the view until Picasso finishes loading.
        if (!descrView.url.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.sampleLayout).visibility = View.VISIBLE
            val imageLoader: Picasso = Picasso.Builder(context).downloader(OkHttp3Downloader(context)).build()
            imageLoader.load(descrView.url).placeholder(R.drawable.roundrect_black)
                    .into(findViewById<ImageView>(ViewIds.sampleImage))
        }
        findViewById<TextView>(ViewIds.headText).text = descrView.head
        // Tapping the sample opens it in the viewer, the remove button clears the photo, and the
        // photo frame either asks for a source or shows the current photo.
        findViewById<ImageView>(ViewIds.sampleImage).setOnClickListener { openPhotoViewer(context, it) }
        findViewById<ImageView>(ViewIds.removePhotoButton).setOnClickListener { clearPhoto(it)}
        findViewById<FrameLayout>(ViewIds.photoFrame).setOnClickListener { choosePhoto(context, it)}
    }

    /*
     * Открываем фотографию в просмотрщике
     */
    private fun openPhotoViewer(context: Context, view: View) {
        // Nothing opens until the sample image has loaded: the placeholder shown while it loads,
        // or after it failed, is not a BitmapDrawable.
        val drawable = findViewById<ImageView>(ViewIds.sampleImage).drawable ?: return
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return
        // Writes to the shared showed_image.jpg and passes the viewer a file: URI string under
        // frmRegisterPhotoViewer.filePathKey.
        val file = saveBitmap(bitmap)
        val intent = Intent(context, frmRegisterPhotoViewer::class.java)
        val uri = file.toURI()
        intent.putExtra(frmRegisterPhotoViewer.filePathKey, uri.toString())
        (context as frmRegister).startActivityForResult(intent, VIEW_REQUEST)
    }

    /**
     * Returns the widget to its empty state: the add icon comes back, the placeholder background
     * is restored and the image is cleared.
     */
    private fun clearPhoto(view: View) {
        setPhotoShown(false)
        val previewImage: ImageView = findViewById(ViewIds.previewImage)
        currentBitmap = null
        previewImage.setBackgroundResource(R.drawable.roundrect_black)
        // Resource 0 clears the drawable, which is what validationMessage checks to decide that a
        // required photo is missing.
        previewImage.setImageResource(0)
    }

    /**
     * With no photo, numPhotoInScreen is stored in frmRegister.choosedPhoto before the source
     * dialog opens. With a photo, the current photo opens in the viewer instead of being replaced.
     */
    private fun choosePhoto(context: Context, view: View) {
        if (currentBitmap == null) {
            (context as frmRegister).choosedPhoto = numPhotoInScreen
            showSourceDialog(context)
        } else {
            val file = saveBitmap(currentBitmap as Bitmap)
            val intent = Intent(context, frmRegisterPhotoViewer::class.java)
            val uri = file.toURI()
            intent.putExtra(frmRegisterPhotoViewer.filePathKey, uri.toString())
            (context as frmRegister).startActivityForResult(intent, VIEW_REQUEST)
        }
    }

    @SuppressLint("WrongThread")
    private fun encodeBitmap(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // Quality 100 keeps the upload at full JPEG quality. Base64.DEFAULT inserts line breaks
        // into the encoded text.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        //create unique filename based on time, then create file with this name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val taxiApp = context.applicationContext as TaxiApplication
        val baseDir = taxiApp.prefs.baseDir
        val storageDir = File(baseDir)
        storageDir.mkdirs()
        // createTempFile adds a unique part after the timestamp prefix, so two shots in the same
        // second still get different files. If the file cannot be created, IOException is thrown
        // and dispatchCamera stops.
        val image = File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)

        (context as frmRegister).currentPhotoPath = image.absolutePath

        return image
    }

    /**
     * Paints an opaque rounded rectangle, then draws the bitmap with SRC_IN, which keeps bitmap
     * pixels only where that rectangle has alpha. The corners outside the rectangle stay
     * transparent. Only the paint's alpha matters; its grey colour does not show.
     */
    private fun roundCorners(bitmap: Bitmap, radius: Int): Bitmap {
        val roundedBmp: Bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(roundedBmp)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF: RectF = RectF(rect)

        paint.isAntiAlias = true
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00)
        paint.color = 0xff424242.toInt()
        canvas.drawRoundRect(rectF, radius.toFloat(), radius.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return roundedBmp
    }

    /**
     * Picks the action by comparing the tapped item's text with the labels rather than by index,
     * so the order of items in the dialog does not matter; an item matching neither label does
     * nothing.
     */
    class PhotoChoiceListener(private val sequences: Array<CharSequence>,
                              private val cameraLabel: String, private val widget: LoadPhotoWidget,
                              private val galleryLabel: String): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, item: Int) {
            when {
                sequences[item] == cameraLabel -> widget.dispatchCamera()
                sequences[item] == galleryLabel -> widget.pickFromGallery()
            }
        }
    }

    /**
     * Launches only if some app can handle image capture and the temp file was created. The camera
     * writes to a FileProvider URI whose authority is the package name.
     */
    private fun dispatchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(
                        context, context.packageName, photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                (context as frmRegister).startActivityForResult(takePictureIntent, CAMERA_REQUEST)
            }
        }
    }

    private fun pickFromGallery() {
        //Create an Intent with action as ACTION_PICK
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Launching the Intent
        (context as frmRegister).startActivityForResult(intent, GALLERY_REQUEST)
    }

    /**
     * Compresses at quality 70 into the fixed file. On a write error the stack trace is printed
     * and the same File is still returned.
     */
    @SuppressLint("WrongThread")
    private fun saveBitmap(bitmap: Bitmap): File {
        val taxiApp = context.applicationContext as TaxiApplication
        val baseDir = taxiApp.prefs.baseDir
        val storageDir = File(baseDir)
        storageDir.mkdirs()

        val file = File(storageDir, IMAGE_FILE_NAME)
        try {
            val fOut = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut)
            fOut.flush()
            fOut.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return file
    }

    /**
     * The labels are also the keys that PhotoChoiceListener matches against.
     */
    private fun showSourceDialog(context: Context) {
        val cameraLabel = "Сделать фото"
        val galleryLabel = "Из галереи"
        val items = arrayOf<CharSequence>(cameraLabel, galleryLabel)

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Выберите действие:")
        builder.setItems(items, PhotoChoiceListener(items, cameraLabel, this, galleryLabel))
        builder.show()
    }

    /**
     * Flags only a required entry whose preview has no drawable. It turns the header red and
     * returns the header text followed by ", " so the caller can join the messages; otherwise it
     * returns "".
     */
    override fun validationMessage(): String {
        return if (descrView.required && findViewById<ImageView>(ViewIds.previewImage).drawable == null) {
            findViewById<TextView>(ViewIds.headText).setTextColor(Color.RED)
            findViewById<TextView>(ViewIds.headText).text.toString() + ", "
        } else
            ""
    }

    override fun clearError() {
        findViewById<TextView>(ViewIds.headText).setTextColor(Color.BLACK)
    }

    /**
     * Data is null when no photo is attached; otherwise it is the quality-100 Base64 JPEG.
     */
    override fun getData(): ElementData = ElementData(descrView.id, if (currentBitmap == null) null else encodeBitmap(currentBitmap as Bitmap))

    /**
     * True hides the add icon and the sample block and shows the remove button. False reverses
     * this, bringing the sample block back only when there is a URL.
     */
    fun setPhotoShown(value: Boolean) {
        if (value) {
            findViewById<ImageView>(ViewIds.removePhotoButton).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.addPhotoIcon).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.sampleLayout).visibility = View.GONE
        } else {
            findViewById<ImageView>(ViewIds.removePhotoButton).visibility = View.GONE
            findViewById<ImageView>(ViewIds.addPhotoIcon).visibility = View.VISIBLE
            if (!descrView.url.isNullOrEmpty())
                findViewById<LinearLayout>(ViewIds.sampleLayout).visibility = View.VISIBLE
        }
    }

    override fun setData(obj: ElementData) {
        obj.data?.let {
            // Non-String data becomes "", which decodes to no bitmap. setPhotoShown(true) still
            // runs, so the remove button can appear while the preview stays empty.
            val res: String = it as? String ?: ""
            val bitmap = decodeImage(res)
            bitmap?.let {
                showBitmap(it)
            }
            setPhotoShown(true)
        }?: run {
            setPhotoShown(false)
        }
    }

    override fun setRemark(remark : String){
        findViewById<TextView>(ViewIds.remarkText).apply {
            setText(remark)
            visibility = View.VISIBLE
        }
    }

    /**
     * The corner radius is multiplied by how much the bitmap exceeds the preview box. Width is
     * checked first and height only when the width fits. For example, a 2000-wide bitmap in a
     * 1000-wide box gives scale 2.0, so a 16 px dimen becomes a 32 px radius on the bitmap.
     */
    fun showBitmap(bitmap: Bitmap) {
        currentBitmap = bitmap
        val previewImage = findViewById<ImageView>(ViewIds.previewImage)
        var scale = 1.0
        if (bitmap.width > findViewById<ImageView>(ViewIds.previewImage).layoutParams.width)
            scale = bitmap.width.toDouble() / findViewById<ImageView>(ViewIds.previewImage).layoutParams.width.toDouble()
        else if (bitmap.height > findViewById<ImageView>(ViewIds.previewImage).layoutParams.height)
            scale = bitmap.height.toDouble() / findViewById<ImageView>(ViewIds.previewImage).layoutParams.height.toDouble()
        val cornerRadius = resources.getDimension(R.dimen.load_image_widget_image_radius).toDouble()
        previewImage.setImageBitmap(roundCorners(bitmap, (cornerRadius * scale).toInt()))
        // Clearing the placeholder background stops it from showing through the transparent
        // corners.
        previewImage.setBackgroundColor(Color.TRANSPARENT)
    }
}
