/*
 * Runs a guided photo inspection: a grid has one slot per hint record from the session, each slot
 * is filled by taking a camera picture, and the whole set is then uploaded in chunks. A single
 * integer mode plus doAction form a state machine. Every user or camera event goes through
 * doAction, which may change mode and then posts updateButtons to redraw the screen for the new
 * mode. The camera is opened in surfaceCreated or onResume and released in onPause, and its flash
 * controls are rebuilt after every open. The upload runs on a worker thread and reports progress
 * to the main thread through handlers.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.IOException

import lime.taxi.driver.id191.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.PhotoRecord

/**
 * Implements the surface, autofocus and picture callbacks itself, so the camera and the preview
 * surface report straight into this activity and from there into doAction.
 */
class frmPhotoOsmotr : BaseActivity(), SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.AutoFocusCallback {
    /**
     * The SurfaceView that shows the camera preview.
     */
    private lateinit var previewView: SurfaceView

    /**
     * Filled in onCreate. Its densityDpi drives ToPx, and its pixel size sets maxDimension and
     * minDimension.
     */
    private lateinit var displayMetrics: DisplayMetrics

    private lateinit var previewHolder: SurfaceHolder

    /**
     * Null while no camera is held. It is set by openCamera or switchCamera and cleared in onPause
     * after release.
     */
    private var camera: Camera? = null
    /**
     * Written by the upload thread in sendPhotoChunks and read on the main thread by onChunkSent
     * and onLastChunkSent, which move the progress bar in KB.
     */
    private var bytesSent: Int = 0

    /**
     * Runs once the preview surface exists. It opens the camera if none is held, binds the
     * surface, fixes capture at 640x480 with JPEG quality 70, and then enters the state machine.
     * An IOException from binding and any rejection of the parameters are swallowed, so the screen
     * still starts.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        logger.debug("surfaceCreated")
        try {
            if (null == camera) {
                logger.debug("camera=null")
                camera = openCamera()
                setupFlashButton()
            }

            camera!!.setPreviewDisplay(holder)
        } catch (e: IOException) {
        }

        val parameters = camera!!.getParameters()
        parameters.setPictureSize(640, 480)
        parameters.setJpegQuality(70)
        parameters.setJpegThumbnailQuality(1)
        parameters.setRotation(0)
        try {
            camera!!.setParameters(parameters)
        } catch (ex: Exception) {
        }

        // Mode is not preview here, so this resets to idle. updateButtons then either shows the
        // grid or, when there is a single slot, moves straight into preview.
        doAction(ACTION_START)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    override fun onClick(v: View) {
        // ignore
    }

    /**
     * Back is consumed, so the screen can only be left through the cancel button and its
     * confirmation, or by a finished upload.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable back button
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Bound from the layout. What cancel does depends on the current mode; doAction decides.
     */
    fun onbtnClickCancel(v: View) {
        doAction(ACTION_CANCEL)
    }

    /**
     * Lays out one cell per slot in a fixed number of columns. Cell size comes from the longer
     * screen side, and cells keep roughly a 4:3 shape.
     */
    private inner class PhotoGridAdapter(cntCol: Int) : BaseAdapter() {

        private val columns: Int
        private var entries: List<PhotoEntry> = ArrayList<PhotoEntry>()
        private val cellWidth: Int
        private val cellHeight: Int

        init {
            columns = cntCol
            // Integer division comes first. maxDimension 1280 with 3 columns gives a width of 426,
            // and 426 / 4 * 3 gives a height of 318.
            cellWidth = maxDimension / cntCol
            cellHeight = cellWidth / 4 * 3
        }

        private fun ToPx(i: Int): Int {
            // Multiplied before dividing, so 240 dpi gives 1.5 times i and 120 dpi 0.75 times i.
            return (i * displayMetrics.densityDpi / 160)
        }

        fun setEntries(photoEntries: List<PhotoEntry>) {
            this.entries = photoEntries
        }

        override fun getCount(): Int {
            return entries.size
        }

        override fun getItem(position: Int): PhotoEntry {
            return entries.get(position)
        }


        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Shows the slot's hint. If a picture exists, it shows a thumbnail with an accepted or
         * rejected mark; if not, it shows a white placeholder with the add icon.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var cv: View?

            if (null == convertView) {
                cv = layoutInflater.inflate(R.layout.photoosmotrgrid, parent, false)
                // Only freshly inflated cells get the base size here; recycled views keep whatever
                // layout params they already carry.
                cv!!.setLayoutParams(AbsListView.LayoutParams(cellWidth, cellHeight))
            } else {
                cv = convertView
            }

            val iv: ImageView
            val ivAdd: ImageView
            val ivAccepted: ImageView
            val tv: TextView

            iv = cv!!.findViewById<View>(R.id.ivPreview) as ImageView
            ivAdd = cv.findViewById<View>(R.id.ivAdd) as ImageView
            ivAccepted = cv.findViewById<View>(R.id.ivAccepted) as ImageView
            tv = cv.findViewById<View>(R.id.tvHint) as TextView

            tv.setText(getItem(position).record.hint)

            val lp = iv.getLayoutParams()
            // Leaves a 16 dp margin inside the cell around the thumbnail.
            lp.width = cellWidth - ToPx(16)
            lp.height = cellHeight - ToPx(16)
            iv.setLayoutParams(lp)

            // Worked example with 3 columns: 7 entries give lastRowCells (6 % 3) + 1 = 1, so the
            // test below picks positions above 5, only position 6. With 6 entries lastRowCells is
            // 3, so positions 3, 4 and 5 qualify.
            val entryCount = entries.size
            val lastRowCells: Int

            // the number of cells in the last row, a full row included
            lastRowCells = (entryCount - 1) % columns + 1

            // cells of the last row get extra height for the buttons panel
            if (entries.size - 1 - lastRowCells - position < 0) {
                val lp1 = cv.getLayoutParams()
                // The panel height is read from the live layout, so it counts as 0 while that
                // panel has not been measured yet.
                lp1.height = cellHeight + findViewById<View>(R.id.buttonslayout).getHeight()
                cv.setLayoutParams(lp1)
            }

            ivAccepted.setImageDrawable(null)
            // The mark appears only for a slot that already has a picture and whose record has
            // isAccepted set; null leaves no mark.
            if (null != getItem(position).getImage()) {
                val accepted = getItem(position).record.isAccepted
                if (null != accepted) {
                    if (accepted) {
                        ivAccepted.setImageDrawable(resources.getDrawable(R.drawable.accept))
                    } else {
                        ivAccepted.setImageDrawable(resources.getDrawable(R.drawable.close))
                    }
                }

                var photoData = getItem(position).getImage()

                // The stored JPEG is decoded on every bind and stretched to the full cell,
                // whatever its own aspect.
                var bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData!!.size)
                iv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, cellWidth, cellHeight, false))

                ivAdd.setVisibility(View.INVISIBLE)
            } else {
                iv.setImageResource(R.drawable.roundrect_white)
                ivAdd.setVisibility(View.VISIBLE)
            }

            return cv
        }

    }

    /**
     * Called by the exit dialog's positive button. It re-applies the session's current state and
     * sub-state unchanged; the activity does not call finish here itself.
     */
    private fun onExitConfirmed(di: DialogInterface?, i: Int) {
        session.setState(session.stateInfo().state, session.stateInfo().subState)
    }

    /**
     * Pairs a hint record with the JPEG for that slot, which is null while no picture exists.
     * Entries are not edited in place; addPhotoToList swaps in a new one.
     */
    private inner class PhotoEntry(record: PhotoRecord, image: ByteArray?) {
        private val image: ByteArray?
        val record: PhotoRecord

        init {
            this.record = record
            this.image = image
        }

        fun getImage(): ByteArray? {
            return image
        }
    }

    /**
     * Sets up the window, measures the screen, builds slots from session.addInfoPhoto, and wires
     * the grid, preview surface and buttons. The camera itself is only opened later, by onResume
     * or surfaceCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        camera = null
        // the base activity is created with the orientation setting temporarily replaced
        val app = applicationContext as TaxiApplication
        val sets = app.prefs
        val orig = sets.orientation
        sets.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        sets.orientation = orig

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmphotoosmotr)

        displayMetrics = DisplayMetrics()
        this@frmPhotoOsmotr.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The longer side becomes maxDimension whatever the orientation. Full-screen photos are
        // later scaled to maxDimension by minDimension, which is a landscape frame.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            maxDimension = displayMetrics.widthPixels
            minDimension = displayMetrics.heightPixels
        } else {
            maxDimension = displayMetrics.heightPixels
            minDimension = displayMetrics.widthPixels
        }

        val tvPhotoHint = findViewById<View>(R.id.tvPhotoHint) as TextView
        // Hint and rejection texts are both capped at half the longer screen side.
        tvPhotoHint.setMaxWidth(maxDimension / 2)

        val tvRejectReason = findViewById<View>(R.id.tvRejectReason) as TextView
        tvRejectReason.setMaxWidth(maxDimension / 2)

        // session.addInfoPhoto must be set before this screen starts, or the !! throws.
        val data = session.addInfoPhoto!!
        val photoHints = data.photoHintList
        // The hint list decides how many slots there are; stored photos only fill those slots in.
        photoEntries = buildPhotoEntries(photoHints)

        val gvPhotos = findViewById<View>(R.id.gridView) as GridView
        // The column count here and the one given to the adapter must agree, because getView's
        // last-row test uses the adapter's value.
        gvPhotos.setNumColumns(3)

        gridAdapter = PhotoGridAdapter(3)
        gridAdapter.setEntries(photoEntries)
        gvPhotos.setAdapter(gridAdapter)
        gvPhotos.setOnItemClickListener { parent, v, position, id -> onPhotoItemClick(parent, v, position, id) }

        previewView = findViewById<View>(R.id.preview) as SurfaceView
        previewHolder = previewView.getHolder()
        previewHolder.addCallback(this)
        // Older Android versions need this for camera preview surfaces; newer ones ignore it.
        @Suppress("DEPRECATION")
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

        val btnSwitchCamera = findViewById<View>(R.id.btnSwitchCamera) as Button
        btnSwitchCamera.setOnClickListener { v -> onSwitchCameraClick(v) }

        val btnFlash = findViewById<View>(R.id.btnFlash) as Button
        btnFlash.setOnClickListener(flashClickListener)
    }

    /**
     * Pairs hint i with stored photo i. With 4 hints and 2 stored photos, slots 2 and 3 get null
     * images; stored photos beyond the hint count are ignored.
     */
    private fun buildPhotoEntries(photoHints: List<PhotoRecord>): MutableList<PhotoEntry> {
        val storedPhotos = session.photoStorage().photos()
        val result = ArrayList<PhotoEntry>()

        for (i in photoHints.indices) {
            var image: ByteArray? = null

            if (storedPhotos.size > i) {
                image = storedPhotos.get(i)
            }
            val photoEntry = PhotoEntry(photoHints.get(i), image)
            result.add(photoEntry)
        }

        return result
    }

    /**
     * On first start this opens the camera before the surface exists; surfaceCreated then finds
     * the camera set and only binds the surface. After a pause it reopens the camera that onPause
     * released.
     */
    override fun onResume() {
        logger.debug("onResume called")
        super.onResume()
        if (null == camera) {
            camera = openCamera()
            setupFlashButton()
            try {
                if (null != camera) {
                    camera!!.setPreviewDisplay(previewHolder)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Releases the camera so it doesn't stay allocated while not in use.
     */
    override fun onPause() {
        logger.debug("onPause called")
        super.onPause()
        val camera = this.camera
        if (null != camera) {
            logger.debug("camera release")
            camera.stopPreview()
            camera.release()
            // Nulling the field tells onResume and surfaceCreated that a new camera must be
            // opened.
            this.camera = null
        }
    }

    /**
     * Runs the upload on a new thread. The progress dialog is shown and hidden through handlers
     * created on the main thread, and a failure is handed back to the main thread with
     * handler.post.
     */
    fun sendPhoto() {
        logger.debug("onSendPhoto called")

        object : Thread() {

            override fun run() {

                var m = handler.obtainMessage()

                var size = 0
                for (photoEntry in photoEntries) {
                    size = photoEntry.getImage()!!.size
                }

                // The dialog's maximum is in KB, matching the bytesSent / 1024 progress set by
                // onChunkSent.
                m.arg1 = size / 1024
                progressShowHandler.sendMessage(m)

                val result = uploadPhotos(photoEntries)

                progressHideHandler.sendEmptyMessage(0)

                // On success, doAction stores the photos and closes the screen. On failure, a
                // toast asks for another try and the mode is left as it was.
                if (result) {
                    doAction(ACTION_FINISH)
                } else {
                    handler.post { doAction(ACTION_SEND_FAILED) }
                }
            }
        }.start()

    }

    /**
     * Dismisses the progress dialog if the activity leaves the screen in the middle of an upload.
     */
    override fun onStop() {
        logger.debug("onStop called")
        progressHideHandler.sendEmptyMessage(0)
        super.onStop()
    }

    /**
     * Current step of the state machine. It is read and changed by doAction, updateButtons, the
     * grid click and the camera callbacks.
     */
    private var mode = MODE_IDLE
    private var minDimension: Int = 0
    private var maxDimension: Int = 0
    /**
     * Raw JPEG of the last capture, copied in the camera callback. It is cleared whenever preview
     * starts, a new shot begins or a retake is chosen.
     */
    private var bufPhoto: ByteArray? = null
    /**
     * Index of the camera in use. openCamera sets it, and switchCamera toggles it between 0 and 1.
     */
    private var cameraId: Int = 0
    private var progressDialog: ProgressDialog? = null
    private lateinit var gridAdapter: PhotoGridAdapter
    private lateinit var photoEntries: MutableList<PhotoEntry>
    /**
     * Slot that preview, review and result refer to. A grid tap sets it; otherwise it stays 0,
     * which is the only slot in the single-photo flow.
     */
    private var selectedIndex: Int = 0
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * upload thread run there.
     */
    private val handler = Handler()

    /**
     * Builds a new non-cancelable horizontal dialog on each message, using arg1 as the maximum.
     */
    private val progressShowHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            progressDialog = ProgressDialog(this@frmPhotoOsmotr)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setMessage("Отправка фотографии...")
            progressDialog!!.progress = 0
            progressDialog!!.max = msg.arg1
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }
    }

    /**
     * Copes with a missing dialog, so both the upload thread and onStop may send this message.
     */
    private val progressHideHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (null != progressDialog)
                progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    /**
     * Takes the picture whether or not focusing succeeded. Switching mode to focusing makes any
     * repeated callback do nothing, so one shot yields one picture.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        logger.debug("onAutoFocus called")
        if (mode != MODE_FOCUSING) {
            mode = MODE_FOCUSING
            updateButtons()
            camera.takePicture(null, null, this@frmPhotoOsmotr)
        }
    }


    /**
     * Keeps a copy of the JPEG and moves to review, then lets doAction decode the picture into the
     * full-screen image view.
     */
    override fun onPictureTaken(data: ByteArray?, camera: Camera) {
        logger.debug("onPictureTaken called")
        bufPhoto = data?.clone()

        mode = MODE_REVIEW
        doAction(ACTION_PHOTO_TAKEN)
        camera.cancelAutoFocus()

        TaxiApplication.getApplication().soundPlayer.playPhoto()
    }

    /**
     * One button whose meaning follows the mode: shoot in preview, accept in review, send from the
     * grid, retake from a shown result. In capturing or focusing it does nothing.
     */
    fun onClickBtnShot(view: View) {
        if (mode == MODE_PREVIEW) {
            doAction(ACTION_SHOOT)
        } else if (mode == MODE_REVIEW) {
            doAction(ACTION_ACCEPT)
        } else if (mode == MODE_IDLE) {

            // Sending is allowed only when every slot holds a non-empty picture. uploadPhotos
            // relies on this when it dereferences each image.
            var allOk = true
            for (photoEntry in photoEntries) {
                if (null == photoEntry.getImage() || photoEntry.getImage()!!.isEmpty()) {
                    allOk = false
                    break
                }
            }

            if (allOk) {
                doAction(ACTION_SEND)
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Предупреждение")
                        .setMessage("Для отправки фотографий необходимо сделать все снимки")
                        .setCancelable(true)
                        .setPositiveButton("Ок", null)
                val alert = builder.create()
                alert.show()
            }
        } else if (mode == MODE_RESULT) {
            doAction(ACTION_RETAKE)
        }
    }

    // prefers the first back camera, otherwise the last front camera found
    private fun openCamera(): Camera? {
        val cameraCount = Camera.getNumberOfCameras()
        val cameraInfo = Camera.CameraInfo()

        var frontCameraId: Int? = null

        for (i in 0 until cameraCount) {
            Camera.getCameraInfo(i, cameraInfo)

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i
                // cameraId is recorded so switchCamera can toggle from it.
                return Camera.open(i)
            }

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i
            }
        }

        if (frontCameraId != null) {
            cameraId = frontCameraId
            return Camera.open(frontCameraId)
        }

        // Returned when the device reports neither a back nor a front camera.
        return null
    }

    private val flashModes = ArrayList<String>()
    private var flashMode = Camera.Parameters.FLASH_MODE_AUTO
    private val flashClickListener = View.OnClickListener { v -> onFlashToggled(v) }

    /**
     * Resizes a JPEG to targetWidth by targetHeight and re-encodes it at quality 70. If the JPEG
     * is already 640 wide or cannot be decoded, the input is returned unchanged. A 1280x960
     * picture with targets 640x480 gets factors of 0.5 on both axes and becomes a 640x480 JPEG.
     * Each axis is scaled on its own, so a different aspect ratio is stretched.
     */
    fun scaleJpeg(input: ByteArray, targetHeight: Int, targetWidth: Int): ByteArray {
        val bm = BitmapFactory.decodeByteArray(input, 0, input.size)

        if (bm == null) {
            logger.info("BitmapFactory.decodeByteArray failed !")
            return input
        }

        val width = bm.width
        val height = bm.height

        // Only the width is compared, against the 640 chosen in surfaceCreated.
        if (width == 640) {
            return input
        }

        val scaleWidth = targetWidth.toFloat() / width

        val scaleHeight = targetHeight.toFloat() / height
        val matrix = Matrix()

        matrix.postScale(scaleWidth, scaleHeight)

        val resizedBitmap = Bitmap.createBitmap(bm, 0, 0,
                width, height, matrix, false)

        val stream = ByteArrayOutputStream()
        // Write the bitmap to the stream
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)

        return stream.toByteArray()

    }

    // sends the photo in chunks of 5 KB
    private fun sendPhotoChunks(data: ByteArray, idPhoto: Int) {

        // Chunks are numbered from 1, and only the final chunk, which may be shorter, posts
        // onLastChunkSent. Tracing 12000 bytes: chunk 1 holds bytes 0 to 5119, chunk 2 bytes 5120
        // to 10239, and the remaining 1760 go in chunk 3. Empty data sends nothing.
        var chunk_size = 1024 * 5

        var buf = ByteArray(0)
        var pos = 0
        val size = data.size
        var chunk_pos = 0
        var chunks_count = 0

        while (pos < size) {

            // After this, pos is one past the byte being copied, so the copy below reads data[pos
            // - 1] and remain adds 1 back.
            bytesSent = pos++

            if (chunk_pos == 0 || chunk_pos == chunk_size) {

                // A full buffer is sent before the next one is allocated. On the very first byte
                // the buffer is still empty, so nothing is sent.
                if (buf.size > 0) {
                    chunks_count++
                    session.sendPhotoChunk(buf, chunks_count, idPhoto)

                    handler.post { this@frmPhotoOsmotr.onChunkSent() }
                }

                chunk_pos = 0
                // remain counts the bytes from the current one to the end. At pos 10241 in a
                // 12000-byte photo it is 1760, so the last buffer is cut to exactly that size.
                val remain = size - pos + 1

                if (remain > chunk_size) {
                    buf = ByteArray(chunk_size)
                } else {
                    buf = ByteArray(remain)
                }
            }

            buf[chunk_pos] = data[pos - 1]
            chunk_pos++
        }

        // Sends the last buffer, which the loop itself never flushes.
        if (buf.size > 0) {
            chunks_count++
            session.sendPhotoChunk(buf, chunks_count, idPhoto)
            handler.post { this@frmPhotoOsmotr.onLastChunkSent() }
        }
    }

    /**
     * Runs on the main thread via handler.post. Progress is in KB to match the dialog's maximum.
     */
    private fun onChunkSent() {
        if (null != progressDialog) {
            progressDialog!!.progress = bytesSent / 1024
        }
    }

    private fun onLastChunkSent() {
        if (null != progressDialog) {
            progressDialog!!.progress = bytesSent / 1024
        }
    }

    /**
     * Announces all photo sizes first. Only if the sizes are accepted does it send each photo in
     * chunks tagged with its slot index. It then reports the byte total in every case and returns
     * whatever finishPhotoUpload answers. Every slot must hold a picture.
     */
    private fun uploadPhotos(photoEntries: List<PhotoEntry>): Boolean {

        val sizes = ArrayList<Int>()
        var bytes = 0

        for (pe in photoEntries) {
            sizes.add(pe.getImage()!!.size)
            bytes += pe.getImage()!!.size
        }

        val sizesAccepted = session.sendPhotoSizes(sizes)

        if (sizesAccepted) {
            for (photoEntry in photoEntries) {
                val data = photoEntry.getImage()
                sendPhotoChunks(data!!, photoEntries.indexOf(photoEntry))
            }
        }

        return session.finishPhotoUpload(bytes)
    }

    private fun onSwitchCameraClick(v: View) {
        switchCamera()
    }

    /**
     * Works only while previewing and only on devices with more than one camera. It swaps between
     * ids 0 and 1, reopens the camera, rebuilds the flash controls for it and restarts preview.
     */
    private fun switchCamera() {

        if (mode != MODE_PREVIEW) {
            return
        }

        val numberOfCameras = Camera.getNumberOfCameras()

        if (numberOfCameras > 1) {
            camera!!.stopPreview()
            camera!!.release()
            cameraId = if (cameraId == 0) 1 else 0
            camera = Camera.open(cameraId)
            setupFlashButton()
            try {
                camera!!.setPreviewDisplay(previewHolder)
                camera!!.startPreview()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Redraws the screen for the current mode and is reached through handler.post at the end of
     * doAction. In idle with a single slot it skips the grid: it sets preview and calls
     * doAction(ACTION_START), which starts the camera preview and posts another redraw.
     */
    private fun updateButtons() {

        if (mode == MODE_IDLE) {
            if (photoEntries.size == 1) {
                mode = MODE_PREVIEW
                doAction(ACTION_START)
                return
            }
        }
        if (mode == MODE_REVIEW_GRID || mode == MODE_IDLE) {
            (findViewById<View>(R.id.btnShoot) as Button).text = "ОТПРАВИТЬ"
            (findViewById<View>(R.id.btnShoot) as Button).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.accept), null, null)
            (findViewById<View>(R.id.btnCancel) as Button).text = "ОТМЕНА"

            // Refreshes the grid so newly accepted photos appear as thumbnails.
            gridAdapter.notifyDataSetChanged()

            (findViewById<View>(R.id.gridView) as GridView).visibility = View.VISIBLE

            val iv = findViewById<View>(R.id.ivPhotoOsmotr) as ImageView
            iv.visibility = View.INVISIBLE

        } else if (mode == MODE_PREVIEW) {
            (findViewById<View>(R.id.gridView) as GridView).visibility = View.INVISIBLE

            (findViewById<View>(R.id.btnShoot) as Button).text = "СДЕЛАТЬ ФОТО"
            (findViewById<View>(R.id.btnShoot) as Button).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.shoot), null, null)
            (findViewById<View>(R.id.btnCancel) as Button).text = "НАЗАД"

            val tvPhotoHint = findViewById<View>(R.id.tvPhotoHint) as TextView
            tvPhotoHint.text = photoEntries.get(selectedIndex).record.hint

            // An empty hint hides the text view entirely instead of leaving a gap.
            if (tvPhotoHint.text.toString().isEmpty()) {
                tvPhotoHint.visibility = View.GONE
            } else {
                tvPhotoHint.visibility = View.VISIBLE
            }

            (findViewById<View>(R.id.tvRejectReason) as TextView).visibility = View.INVISIBLE
            (findViewById<View>(R.id.ll_surfaceview) as LinearLayout).visibility = View.VISIBLE

            val iv = findViewById<View>(R.id.ivPhotoOsmotr) as ImageView
            iv.visibility = View.INVISIBLE
        } else if (mode == MODE_REVIEW) {
            (findViewById<View>(R.id.gridView) as GridView).visibility = View.INVISIBLE

            // With one slot, accepting sends at once, so the button reads send instead of OK.
            if (photoEntries.size == 1) {
                (findViewById<View>(R.id.btnShoot) as Button).text = "ОТПРАВИТЬ"
            } else {
                (findViewById<View>(R.id.btnShoot) as Button).text = "ОК"
            }
            (findViewById<View>(R.id.btnShoot) as Button).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.accept), null, null)
            (findViewById<View>(R.id.btnCancel) as Button).text = "НАЗАД"

            (findViewById<View>(R.id.tvRejectReason) as TextView).visibility = View.INVISIBLE
            (findViewById<View>(R.id.ll_surfaceview) as LinearLayout).visibility = View.INVISIBLE
            val iv = findViewById<View>(R.id.ivPhotoOsmotr) as ImageView
            iv.visibility = View.VISIBLE
            (findViewById<View>(R.id.btnShoot) as Button).isEnabled = true
            (findViewById<View>(R.id.btnCancel) as Button).isEnabled = true
            (findViewById<View>(R.id.ll_surfaceview) as LinearLayout).isEnabled = true
        } else if (mode == MODE_CAPTURING) {
            (findViewById<View>(R.id.btnShoot) as Button).isEnabled = false
            (findViewById<View>(R.id.btnCancel) as Button).isEnabled = false
            (findViewById<View>(R.id.ll_surfaceview) as LinearLayout).isEnabled = false
        } else if (mode == MODE_RESULT) {
            (findViewById<View>(R.id.gridView) as GridView).visibility = View.INVISIBLE

            (findViewById<View>(R.id.btnShoot) as Button).text = "ПЕРЕСНЯТЬ"
            (findViewById<View>(R.id.btnShoot) as Button).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.refresh), null, null)
            (findViewById<View>(R.id.btnCancel) as Button).text = "НАЗАД"

            (findViewById<View>(R.id.ll_surfaceview) as LinearLayout).visibility = View.INVISIBLE

            val iv = findViewById<View>(R.id.ivPhotoOsmotr) as ImageView
            iv.visibility = View.VISIBLE


            val tvPhotoHint = findViewById<View>(R.id.tvPhotoHint) as TextView
            tvPhotoHint.text = photoEntries.get(selectedIndex).record.hint

            val tvRejectReason = findViewById<View>(R.id.tvRejectReason) as TextView
            tvRejectReason.text = photoEntries.get(selectedIndex).record.rejectionReason
            // The rejection reason is shown only when the record has one; otherwise the view keeps
            // its previous visibility.
            if (!TextUtils.isEmpty(tvRejectReason.text.toString())) {
                tvRejectReason.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns false when there is no camera, no current flash mode, no supported list, or a list
     * holding only off. A camera offering just off therefore has its flash button hidden.
     */
    private fun hasFlashSupport(): Boolean {
        if (null == camera)
            return false

        var p = camera!!.getParameters()
        if (null == p.flashMode)
            return false
        var modes = p.supportedFlashModes
        if ((null == modes) || (modes.isEmpty()) ||
                ((modes.size == 1) && (modes[0] == Camera.Parameters.FLASH_MODE_OFF))) {
            return false
        }

        return true
    }

    /**
     * Rebuilds the toggle cycle in the fixed order off, on, auto from what the camera supports. If
     * auto is missing, the current mode falls back to off, because auto is the starting value.
     */
    private fun initFlashModes() {
        if (null == camera)
            return

        flashModes.clear()

        val modes = camera!!.getParameters().getSupportedFlashModes()

        if (null == modes)
            return

        if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            flashModes.add(Camera.Parameters.FLASH_MODE_OFF)
        }


        if (modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            flashModes.add(Camera.Parameters.FLASH_MODE_ON)
        }

        if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            flashModes.add(Camera.Parameters.FLASH_MODE_AUTO)
        } else {
            flashMode = Camera.Parameters.FLASH_MODE_OFF
        }

        updateFlashIcon()
    }

    private fun updateFlashIcon() {
        val btn = findViewById<View>(R.id.btnFlash) as Button

        // A mode other than off, on or auto leaves the icon as it was.
        when (flashMode) {
            Camera.Parameters.FLASH_MODE_ON ->
                btn.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.flash_on), null, null, null)
            Camera.Parameters.FLASH_MODE_OFF ->
                btn.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.flash_off), null, null, null)
            Camera.Parameters.FLASH_MODE_AUTO ->
                btn.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.flash_auto), null, null, null)
        }
    }

    /**
     * Called after every camera open. It rebuilds the modes, hides the button for cameras without
     * usable flash, and otherwise pushes the chosen mode to the new camera.
     */
    private fun setupFlashButton() {
        initFlashModes()

        if (!hasFlashSupport()) {
            (findViewById<View>(R.id.btnFlash) as Button).visibility = View.GONE
            return
        }

        (findViewById<View>(R.id.btnFlash) as Button).visibility = View.VISIBLE

        applyFlashMode()
    }

    /**
     * A rejected setting is swallowed, so the icon can show a mode the camera did not take.
     */
    private fun applyFlashMode() {
        if (null == camera)
            return

        val p = camera!!.getParameters()
        p.setFlashMode(flashMode)

        try {
            camera!!.setParameters(p)
        } catch (ex: Exception) {
        }

    }


    /**
     * Advances to the next mode and wraps. With off, on, auto and auto current, index 3 is past
     * the end, so the mode goes back to off. A mode not in the list gives -1 + 1 = 0, the first
     * entry.
     */
    private fun onFlashToggled(v: View) {

        if (flashModes.size == 1)
            return

        var index = flashModes.indexOf(flashMode)
        index++

        if (index <= flashModes.size - 1) {
            flashMode = flashModes[index]
        } else {
            flashMode = flashModes[0]
        }
        updateFlashIcon()
        applyFlashMode()
    }

    /**
     * An empty slot opens the camera for that slot. A filled slot shows its picture with hint and
     * rejection reason, and the button then offers a retake.
     */
    private fun onPhotoItemClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        selectedIndex = position

        var photoData = photoEntries.get(position).getImage()

        if (photoData == null || photoData.isEmpty()) {
            mode = MODE_PREVIEW
            doAction(ACTION_START)
        } else {
            mode = MODE_RESULT
            doAction(ACTION_SHOW_PHOTO)
        }

    }

    /**
     * Shrinks the capture to 640x480 and stores it in the selected slot as a new entry. Only the
     * hint is carried over from the old record.
     */
    private fun addPhotoToList() {

        logger.debug("addPhotoToList called")

        if (null == bufPhoto) {
            logger.info("addPhotoToList - bufPhoto == null ")
        }

        if (null != bufPhoto) {

            logger.debug("addPhotoToList - bufPhoto =! null")

            val scaled = scaleJpeg(bufPhoto as ByteArray, 480, 640)
            photoEntries[selectedIndex] = PhotoEntry(PhotoRecord(photoEntries.get(selectedIndex).record.hint, null, ""), scaled)
        }
    }

    /**
     * Central transition function: it handles the action according to the mode it finds, may
     * change mode, and always posts updateButtons. Outside preview, ACTION_START only resets to
     * idle; in preview it starts the camera preview.
     */
    private fun doAction(action: Int) {
        var action = action

        logger.debug("doAction action=" + action + ", currentmode=" + mode)

        if (ACTION_START == action && mode != MODE_PREVIEW) {
            mode = MODE_IDLE
        } else {
            // Accept from review stores the picture. It then becomes a send when there is one
            // slot, or returns to the grid otherwise; the checks below see the rewritten action.
            if (mode == MODE_IDLE || mode == MODE_REVIEW) {
                if (action == ACTION_ACCEPT && mode == MODE_REVIEW) {
                    addPhotoToList()
                    if (photoEntries.size == 1) {
                        action = ACTION_SEND
                    } else {
                        mode = MODE_IDLE
                    }
                }

                if (action == ACTION_CANCEL) {
                    // From review, cancel drops the new picture and returns to the grid. From
                    // idle, it asks before leaving.
                    if (mode == MODE_REVIEW) {
                        mode = MODE_IDLE
                    } else if (mode == MODE_IDLE) {

                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Выйти?")
                                .setMessage("Завершить процесс прохождения фотоосмотра? Все накопленные данные будут утеряны.")
                                .setCancelable(true)
                                .setPositiveButton("Выход") { di, i -> this@frmPhotoOsmotr.onExitConfirmed(di, i) }
                                .setNegativeButton("Отмена", null)
                        val alert = builder.create()
                        alert.show()

                    }
                }

                if (action == ACTION_PHOTO_TAKEN) {

                    // Shows the picture just taken full screen, stretched to the longer by the
                    // shorter screen side.
                    val photo = BitmapFactory.decodeByteArray(bufPhoto, 0, bufPhoto!!.size)
                    val scaledPhoto = Bitmap.createScaledBitmap(photo, maxDimension, minDimension, false)
                    val iv = findViewById<View>(R.id.ivPhotoOsmotr) as ImageView
                    iv.setImageBitmap(scaledPhoto)
                }

                if (action == ACTION_SEND) {
                    sendPhoto()
                }

                if (action == ACTION_SEND_FAILED) {
                    Toast.makeText(this, "Фотография не отправлена, попробуйте еще раз!", Toast.LENGTH_SHORT).show()
                }

                // Called from the upload thread after a successful upload. It copies every slot's
                // picture into session storage, then closes the screen.
                if (action == ACTION_FINISH) {
                    val list = session.photoStorage().photos()
                    // The stored photos are replaced by this inspection's, not appended to.
                    list.clear()
                    for (pe in photoEntries) {
                        list.add(pe.getImage()!!)
                    }
                    finish()
                }
            } else if (mode == MODE_PREVIEW) {
                if (action == ACTION_START) {
                    camera?.startPreview()
                    bufPhoto = null
                }
                if (action == ACTION_CANCEL) {

                    // With a single slot there is no grid to go back to, so cancel goes through
                    // the session state instead.
                    if (photoEntries.size == 1) {
                        logger.debug("CatchError 23 MODE_PREVIEW  OldState = " + session.stateInfo().state + ",OldSubState = " + session.stateInfo().subState)

                        session.setState(session.stateInfo().state, session.stateInfo().subState)
                    } else {
                        camera?.stopPreview()
                        mode = MODE_IDLE
                    }
                }
                // Cameras in auto or macro focus mode focus first and shoot from onAutoFocus;
                // other focus modes shoot at once.
                if (action == ACTION_SHOOT) {
                    bufPhoto = null
                    if (null != camera) {
                        logger.debug("camera.focusmode=" + camera!!.getParameters().focusMode)
                        mode = MODE_CAPTURING


                        if (camera!!.getParameters().focusMode == Camera.Parameters.FOCUS_MODE_AUTO || camera!!.getParameters().focusMode == Camera.Parameters.FOCUS_MODE_MACRO) {
                            camera!!.autoFocus(this@frmPhotoOsmotr)
                        } else {
                            camera!!.takePicture(null, null, this@frmPhotoOsmotr)
                        }
                    }
                }

                if (action == ACTION_PHOTO_TAKEN) {
                    mode = MODE_REVIEW
                }

            } else if (mode == MODE_RESULT) {

                if (action == ACTION_SHOW_PHOTO) {
                    val photoData = photoEntries.get(selectedIndex).getImage()

                    val photo = BitmapFactory.decodeByteArray(photoData, 0, photoData!!.size)
                    val scaledPhoto = Bitmap.createScaledBitmap(photo, maxDimension, minDimension, false)
                    val iv = findViewById<View>(R.id.ivPhotoOsmotr) as ImageView
                    iv.setImageBitmap(scaledPhoto)
                }

                // Cancel from a shown photo returns to the grid. Retake reopens preview for the
                // same slot, and its next accept overwrites that slot.
                if (action == ACTION_CANCEL) {
                    mode = MODE_IDLE
                }

                if (action == ACTION_RETAKE) {
                    mode = MODE_PREVIEW
                    camera?.startPreview()
                    bufPhoto = null
                }
            }
        }

        logger.debug("doAction finishmode=" + mode)

        handler.post {
            updateButtons()
        }
    }

    /**
     * Modes and actions are plain ints compared by value. Each mode has its own number, as does
     * each action, and the numeric order carries no meaning for the code.
     */
    companion object {
        private val MODE_IDLE = 0
        private val MODE_PREVIEW = 1
        private val MODE_FOCUSING = 2
        private val MODE_CAPTURING = 6
        private val MODE_REVIEW = 3
        private val MODE_REVIEW_GRID = 4
        private val MODE_RESULT = 5
        private val ACTION_START = 1
        private val ACTION_CANCEL = 2
        private val ACTION_SHOOT = 3
        private val ACTION_PHOTO_TAKEN = 4
        private val ACTION_SEND = 5
        private val ACTION_FINISH = 6
        private val ACTION_ACCEPT = 7
        private val ACTION_SEND_FAILED = 8
        private val ACTION_SHOW_PHOTO = 9
        private val ACTION_RETAKE = 10
    }

    private val logger: Logger = LoggerFactory.getLogger(frmPhotoOsmotr::class.java)

}
