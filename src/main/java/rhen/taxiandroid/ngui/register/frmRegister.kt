/*
 * Runs one step of a multi-screen registration form. Each instance reads its 1-based step number
 * from the launching intent, builds widgets for that screen from the interface description in the
 * shared RegisterDataHolder, and refills them with values and server error remarks already held
 * there. Next validates every form element; a worker thread then copies their values back into the
 * holder and either starts a new instance for the following step or, on the last step, serialises
 * the whole holder data to JSON and posts it to the registration server. Back saves the same way
 * and finishes, returning to the activity below it in the stack. Worker threads report back
 * through Handlers made on the main thread, which dismiss the shared progress dialog, while photo
 * fields take camera or gallery results in onActivityResult, where the image is downscaled and
 * re-encoded as JPEG before it is shown.
 */
package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.io.ByteArrayOutputStream

import lime.taxi.driver.id191.R

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody


import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.ngui.register.image.CheckAgreeView
import rhen.taxiandroid.ngui.register.image.CheckView
import rhen.taxiandroid.ngui.register.image.FormElement
import rhen.taxiandroid.ngui.register.image.HtmlLabelView
import rhen.taxiandroid.ngui.register.image.InputEmailView
import rhen.taxiandroid.ngui.register.image.InputNumberView
import rhen.taxiandroid.ngui.register.image.InputPassportView
import rhen.taxiandroid.ngui.register.image.InputVehicleVinView
import rhen.taxiandroid.ngui.register.image.LabelView
import rhen.taxiandroid.ngui.register.image.LoadPhotoWidget
import rhen.taxiandroid.ngui.register.image.PhoneNumberInput
import rhen.taxiandroid.ngui.register.image.SelectWidget
import rhen.taxiandroid.ngui.register.image.TextInput
import rhen.taxiandroid.ngui.register.image.VehicleNumberInput
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus
import rhen.taxiandroid.register.spec.Input
import rhen.taxiandroid.register.spec.InputEmail
import rhen.taxiandroid.register.spec.InputNumber
import rhen.taxiandroid.register.spec.InputPassport
import rhen.taxiandroid.register.spec.InputPhoneNumber
import rhen.taxiandroid.register.spec.InputVehicleNum
import rhen.taxiandroid.register.spec.InputVehicleVin
import rhen.taxiandroid.register.spec.Label
import rhen.taxiandroid.register.spec.LabelHtml
import rhen.taxiandroid.system.AppSettings
import rhen.taxiandroid.system.MetricaTracker

class frmRegister : Activity() {

    /**
     * Screen list for all steps, taken from the holder in onCreate; screens.size is the last step
     * number, and on that step Next becomes the send button.
     */
    private lateinit var interfaceDescription: RegisterInterfaceDescription
    /**
     * 1-based: step n shows screens[n - 1]; read from the param_current_step extra.
     */
    private var currentStep: Int = 0

    /**
     * File path the camera result is read from, parsed as a URI in onActivityResult; assigned here
     * only when restoring saved state, and saved in onSaveInstanceState once set.
     */
    lateinit var currentPhotoPath : String
    /**
     * Index into imageInputs of the photo widget whose camera or gallery request is pending;
     * onActivityResult delivers the picture to that widget. Defaults to 0.
     */
    var choosedPhoto : Int = 0

    /**
     * Both dialogs are created lazily once and reused; onDestroy dismisses them.
     */
    private var progressDialog: ProgressDialog? = null
    private var alertDialog : AlertDialog? = null

    /**
     * Every widget built for the current screen, in spec order; that order sets layout order, save
     * order into the holder and which invalid field takes focus first.
     */
    private val elementViews = ArrayList<View>()
    /**
     * Photo widgets only; each was given its position in this list as its index.
     */
    private val imageInputs = ArrayList<LoadPhotoWidget>()

    private val logger : Logger = LoggerFactory.getLogger(frmRegister::class.java)
    /**
     * The what codes that sendDataHandler tells apart.
     */
    private val msgRegisterOk = 1
    private val msgRegisterError = 2

    private val tracker: MetricaTracker
    /**
     * Appended to the register_url string resource to form the send endpoint.
     */
    val sendPath = "/senddata"

    /**
     * RegisterDataHolder is a single shared object, so every step's instance reads and writes the
     * same register data, errors and interface description.
     */
    val dataHolder = RegisterDataHolder

    /**
     * What saveAndNavigate does after saving: SEND posts the data, NEXT opens the next step, BACK
     * finishes this step.
     */
    private enum class Mode {
        SEND, NEXT, BACK
    }

    init {
        tracker = TaxiApplication.getApplication().tracker
    }

    /**
     * Copies every form element's current value into the shared dataHolder on a worker thread,
     * then hands navigation back to the main thread through a Handler. Elements are matched by id:
     * an existing entry has its data overwritten, and an unknown id is appended. Revisiting a step
     * therefore never duplicates entries. SEND posts the whole data once the save is done.
     */
    private fun saveAndNavigate(mode : Mode) {
        // Shown before the worker starts; the handler reached at the end of each mode dismisses
        // it.
        showProgress()

        // Widgets are read and the holder written off the main thread; every path back to the UI
        // goes through a Handler or runOnUiThread.
        val viewDataReadThread = Thread {
            for (view in elementViews) {
                if (view is FormElement) {
                    var saved = false
                    // Linear search by id. Example: holder holds a and x and the screen saves x
                    // and y; x is updated in place and y is appended, giving a, x, y.
                    for (data in dataHolder.registerData.elements) {
                        if (data.id  == view.getData().id) {
                            saved = true
                            data.data = view.getData().data
                            break
                        }
                    }
                    if (!saved)
                        dataHolder.registerData.elements.add(view.getData())
                }
            }

            // NEXT and BACK post empty messages to main-thread handlers; SEND runs
            // sendRegisterData on the UI thread, which starts its own worker for the network call.
            when (mode) {
                Mode.NEXT -> nextStepHandler.sendMessage(Message())
                Mode.BACK -> finishHandler.sendMessage(Message())
                Mode.SEND -> runOnUiThread { sendRegisterData() }
            }

        }
        viewDataReadThread.start()
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * It starts a new instance for currentStep + 1 and leaves this one in the stack, so Back on
     * the next step returns here.
     */
    private val nextStepHandler = object: Handler() {
        override fun handleMessage (msg: Message) {
            val bnd = Bundle()
            bnd.putInt("param_current_step", currentStep + 1)

            startActivity(Intent(this@frmRegister, frmRegister::class.java).putExtras(bnd))

            progressDialog?.dismiss()
        }
    }

    /**
     * Dismisses progress before finish so the dialog does not outlive the window.
     */
    private val finishHandler = object: Handler() {
        override fun handleMessage (msg: Message) {
            progressDialog?.dismiss()

            finish()
        }
    }

    /**
     * errorData is either a String, which sendDataHandler shows as a toast, or a server error
     * list, which makes it open the info screen.
     */
    private fun sendErrorMessage(errorData: Any) {
        val msg = sendDataHandler.
            obtainMessage(msgRegisterError, errorData)
        msg.sendToTarget()
    }

    /**
     * Posts the whole holder data as JSON from a worker thread and parses the reply as
     * RegisterStatus; every outcome reaches sendDataHandler.
     */
    private fun sendRegisterData() {
        showProgress()

        val sendDataThread = Thread {

            try {
                val req = ObjectMapper().registerKotlinModule()
                    .writeValueAsString(dataHolder.registerData)

                // postJson returns an empty string on any network failure, so such failures end in
                // the parse below rather than in the outer catch.
                val res = postJson(resources.getString(R.string.register_url) + sendPath, req)

                var registerResponse: RegisterStatus? = null

                // A reply that is not valid RegisterStatus JSON, the empty string included, leaves
                // registerResponse null and falls to the generic send-error branch.
                try {
                    registerResponse = ObjectMapper().
                        registerKotlinModule()
                        .readValue(res, RegisterStatus::class.java)
                } catch (e : Exception) {
                }

                when {
                    // Нормальный ответ
                    registerResponse?.code == RegisterStatus.STATUS_CODE_IN_PROCESS -> {
                        val msg = sendDataHandler.obtainMessage(msgRegisterOk, "")
                        msg.sendToTarget()
                        tracker.reportRegistrationSendDataSuccess()
                    }
                    // Ошибка в полученных данных
                    (registerResponse != null)&&(registerResponse.errors.size > 0) -> {
                        // Example: a reply whose code is not the in-process code but which carries
                        // two errors sends that list, so the handler opens the info screen instead
                        // of a toast.
                        sendErrorMessage(registerResponse.errors)
                    }
                    // По какой - то причине не получили ответа с сервера
                    else -> {
                        sendErrorMessage("Ошибка отправки данных")
                    }
                }

            } catch (e : Exception) {
                // Reached when serialising or posting throws outside postJson; the exception text
                // also goes to the tracker.
                e.printStackTrace()
                val msg = sendDataHandler.obtainMessage(msgRegisterError, "Ошибка отправки данных")
                msg.sendToTarget()
                tracker.reportRegistrationSendDataError(e.toString())
            }
        }

        sendDataThread.start()

    }

    /**
     * Runs on the main thread. Success opens the info screen and saves the sent data in prefs; a
     * String error becomes a toast and keeps the user on this step; any other error payload opens
     * the info screen. Progress is dismissed in every case.
     */
    private var sendDataHandler: Handler = object: Handler() {
        override fun handleMessage (msg: Message) {
            if (msg.what == msgRegisterOk) {
                openInfoScreen()
                TaxiApplication.getApplication().prefs.saveRegisterData(dataHolder.registerData)
            }

            if (msg.what == msgRegisterError) {
                if (msg.obj is String)
                     Toast.makeText(this@frmRegister, msg.obj.toString(), Toast.LENGTH_SHORT).show()
                else
                    openInfoScreen()
            }

            progressDialog?.dismiss()
        }
    }

    /**
     * Resets every widget's error state before validation, so only the current round's problems
     * stay marked.
     */
    private fun clearErrors() {

        for (view in elementViews) {
            if (view is FormElement) {
                view.clearError()
            }
        }
    }

    /**
     * Each input kind keeps its EditText under its own id; the matching one gets focus, the cursor
     * goes to the end of its text and the soft keyboard is requested. Any other kind, such as a
     * select, check or photo widget, hides the keyboard instead.
     */
    private fun focusInput(inputView : View) {
        if (inputView is TextInput) {
            val inputViewChild = inputView.findViewById<EditText>(ViewIds.etValue)
            inputViewChild.requestFocus()
            inputViewChild.setSelection(inputViewChild.text.length)

            showKeyboard(inputViewChild)
        } else if (inputView is PhoneNumberInput) {
            val inputViewChild = inputView.findViewById<EditText>(ViewIds.etValue)
            inputViewChild.requestFocus()
            inputViewChild.setSelection(inputViewChild.text.length)

            showKeyboard(inputViewChild)
        } else if (inputView is VehicleNumberInput) {
            val inputViewChild = inputView.findViewById<EditText>(ViewIds.etVehicleNum)
            inputViewChild.requestFocus()
            inputViewChild.setSelection(inputViewChild.text.length)

            showKeyboard(inputViewChild)
        } else if (inputView is InputVehicleVinView) {
            val inputViewChild = inputView.findViewById<EditText>(ViewIds.etVehicleVin)
            inputViewChild.requestFocus()
            inputViewChild.setSelection(inputViewChild.text.length)

            showKeyboard(inputViewChild)
        } else if (inputView is InputEmailView) {
            val inputViewChild = inputView.findViewById<EditText>(ViewIds.emailEdit)
            inputViewChild.requestFocus()
            inputViewChild.setSelection(inputViewChild.text.length)

            showKeyboard(inputViewChild)
        } else if (inputView is InputNumberView) {
            val inputViewChild = inputView.findViewById<EditText>(ViewIds.etValue)
            inputViewChild.requestFocus()
            inputViewChild.setSelection(inputViewChild.text.length)

            showKeyboard(inputViewChild)
        } else {
            hideKeyboard()
        }
    }

    private fun showKeyboard(elementView: EditText) {
        val im = this@frmRegister.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        im.showSoftInput(elementView, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Builds the dialog once and reuses it; it cannot be cancelled, so the user cannot dismiss it
     * while a worker thread is still running.
     */
    private fun showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT)
            progressDialog?.setMessage("Пожалуйста подождите...")
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(false)
        }

        progressDialog?.show()
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP: if frmRegisterInfo is already in the task, the activities above it
     * are removed and it comes to the front.
     */
    private fun openInfoScreen() {
        val intent = Intent(this, frmRegisterInfo::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        startActivity(intent)
    }

    /**
     * Builds this step's widgets from its screen spec, gives each input its saved value and server
     * error by id, attaches them in order and ends with a bottom spacer.
     */
    private fun buildViews() {
        val registerData = ArrayList<ElementData>()
        if (dataHolder.registerData.elements.size >= currentStep) {
            registerData.addAll(dataHolder.registerData.elements)
        }

        // Precondition: currentStep is within 1..screens.size.
        val screenDescription = interfaceDescription.screens[currentStep - 1]

        // Each spec picks its widget by type; for inputs, the server remark for the same id is set
        // first, then the saved value when there is one. A spec of no listed type gets no widget.
        for (view in screenDescription.views) {
            val elementData = findElementData(registerData, view.id)
            val errorMessage = getErrorMessage(view.id)

            if (view is Label) {
                val labelWidget = LabelView(this, view)
                elementViews.add(labelWidget)
            } else if (view is LabelHtml) {
                val labelWidget = HtmlLabelView(this, view)
                elementViews.add(labelWidget)
            } else if (view is Input) {
                val inputWidget = TextInput(this, view)
                if (errorMessage != null) {
                    inputWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    inputWidget.setData(elementData)
                }
                elementViews.add(inputWidget)
            } else if (view is InputEmail) {
                val inputWidget = InputEmailView(this, view)
                if (errorMessage != null) {
                    inputWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    inputWidget.setData(elementData)
                }
                elementViews.add(inputWidget)
            } else if (view is InputNumber) {
                val inputWidget = InputNumberView(this, view)
                if (errorMessage != null) {
                    inputWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    inputWidget.setData(elementData)
                }
                elementViews.add(inputWidget)
            } else if (view is InputPhoneNumber) {
                val inputWidget = PhoneNumberInput(this, view)
                if (errorMessage != null) {
                    inputWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    inputWidget.setData(elementData)
                }
                elementViews.add(inputWidget)
            } else if (view is InputVehicleNum) {
                val inputWidget = VehicleNumberInput(this, view)
                if (errorMessage != null) {
                    inputWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    inputWidget.setData(elementData)
                }
                elementViews.add(inputWidget)
            } else if (view is InputVehicleVin) {
                val inputWidget = InputVehicleVinView(this, view)
                if (errorMessage != null) {
                    inputWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    inputWidget.setData(elementData)
                }
                elementViews.add(inputWidget)
            } else if (view is InputPassport) {
                val inputWidget = InputPassportView(this, view)
                if (errorMessage != null) {
                    inputWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    inputWidget.setData(elementData)
                }
                elementViews.add(inputWidget)
            } else if (view is rhen.taxiandroid.register.spec.Select) {
                val inputWidget = SelectWidget(this, view)
                if (errorMessage != null) {
                    inputWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    inputWidget.setData(elementData)
                }
                elementViews.add(inputWidget)
            } else if (view is rhen.taxiandroid.register.spec.LoadImage) {
                // The index is the list size read before adding, so the first photo widget gets 0
                // and the second 1, matching their positions in imageInputs.
                val photoWidget = LoadPhotoWidget(this, view, imageInputs.size)
                if (errorMessage != null) {
                    photoWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    photoWidget.setData(elementData)
                }
                elementViews.add(photoWidget)
                imageInputs.add(photoWidget)
            } else if (view is rhen.taxiandroid.register.spec.Check) {
                val checkWidget = CheckView(this, view)
                if (errorMessage != null) {
                    checkWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    checkWidget.setData(elementData)
                }
                elementViews.add(checkWidget)
            } else if (view is rhen.taxiandroid.register.spec.CheckAgree) {
                val checkWidget = CheckAgreeView(this, view)
                if (errorMessage != null) {
                    checkWidget.setRemark(errorMessage)
                }
                if (elementData != null) {
                    checkWidget.setData(elementData)
                }
                elementViews.add(checkWidget)
            }
        }

        // Widgets are attached only after all are built, in spec order.
        for (view in elementViews) {
            findViewById<LinearLayout>(ViewIds.llElements)
                .addView(view)
        }

        // Empty spacer after the last element: it borrows llTemplate's layout params and pads its
        // bottom by 10 dp, converted by dpToPx with the screen's display metrics.
        var elementMargin = 10

        val margin = LinearLayout(this)
        margin.layoutParams = findViewById<LinearLayout>(ViewIds.llTemplate)
            .layoutParams

        val density = resources.displayMetrics

        val marginRaw = dpToPx(elementMargin, density)
        margin.setPadding(0, 0, 0, marginRaw)

        findViewById<LinearLayout>(ViewIds.llElements)
            .addView(margin)
    }

    /**
     * Validates every form element and returns their messages joined; an empty result means the
     * screen is valid.
     */
    private fun collectMessage() : String {
        clearErrors()

        val errorMessage = StringBuilder()

        var focused = false
        for (view: View in elementViews) {
            if (view is FormElement) {
                val validationMessage = view.validationMessage()
                // Only the first invalid element in screen order takes focus and the scroll; later
                // ones only add their messages. view.top is its offset inside the element list,
                // used as the scroll target.
                if (!focused && validationMessage != "") {
                    focusInput(view)

                    // Попровуем прокрутить до первого неправильного поля
                    findViewById<ScrollView>(ViewIds.svForm)
                        .smoothScrollTo(0, view.top)

                    focused = true
                }

                errorMessage.append(validationMessage)
            }
        }

        // Cuts the last two characters off the joined text; a length of 2 or less is left as is.
        // Example: 9 characters become 7.
        if (errorMessage.length > 2) {
            errorMessage.delete(errorMessage.length - 2, errorMessage.length)
        }

        return errorMessage.toString()
    }

    private fun hideKeyboard() {
        val imMn = this@frmRegister.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imMn.hideSoftInputFromWindow(this@frmRegister.window.decorView.windowToken, 0)
    }

    /**
     * Requires the preview to hold a BitmapDrawable; re-encodes it at JPEG quality 100 so
     * compressImage can work from bytes.
     */
    private fun imageToJpegBytes(imageView : ImageView) : ByteArray {
        val bitmapDrawable = imageView.drawable as BitmapDrawable
        val bitmap = bitmapDrawable.bitmap
        val os = ByteArrayOutputStream()

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)

        return os.toByteArray()
    }

    /**
     * Scales the image to fit one size limit while keeping its aspect ratio and re-encodes it as
     * JPEG at quality 70. Undecodable bytes are returned unchanged.
     */
    private fun compressImage(rawImage : ByteArray) : ByteArray {
        val originalBitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.size)
        if (originalBitmap == null) {
            logger.info("BitmapFactory.decodeByteArray failed !")
            return rawImage
        }

        val srcW = originalBitmap.width
        val srcH = originalBitmap.height

        val maxW: Int
        val maxH: Int

        // Landscape caps width at 2048, or else height at 1536; portrait caps width at 1536, or
        // else height at 2048. Only the first limit exceeded is applied. Example: 4000 × 3000
        // gives 2048 × 1536; 3000 × 4000 gives 1536 × 2048.
        if (srcW > srcH) {
            // Landscape
            if (srcW > 2048) {
                maxW = 2048
                maxH = (srcH * (maxW.toFloat() / srcW)).toInt()
            }
            else if (srcH > 1536) {
                maxH = 1536
                maxW = (srcW * (maxH.toFloat() / srcH)).toInt()
            }
            else {
                maxW = srcW
                maxH = srcH
            }
        } else {
            // Portrait
            if (srcW > 1536) {
                maxW = 1536
                maxH = (srcH * (maxW.toFloat() / srcW)).toInt()
            }
            else if (srcH > 2048) {
                maxH = 2048
                maxW = (srcW * (maxH.toFloat() / srcH)).toInt()
            }
            else {
                maxW = srcW
                maxH = srcH
            }
        }

        // Both factors are at most 1, so the image is never enlarged; when no limit is hit both
        // are 1 and only the re-encode at quality 70 remains.
        val scaleWidth = maxW.toFloat() / srcW
        val scaleHeight = maxH.toFloat() / srcH

        // createa matrix for the manipulation
        val matrix = Matrix()
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight)
        // recreate the new Bitmap
        val resizedBitmap =  Bitmap.createBitmap(originalBitmap, 0, 0, srcW, srcH,
            matrix, false)

        val os = ByteArrayOutputStream()

        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, os)

        return os.toByteArray()
    }

    /**
     * Returns the first element with this id, or null when none matches or the list is empty.
     */
    private fun findElementData(elementDataList: List<ElementData>, id : String) :  ElementData? {

        for (elementData in elementDataList) {
            if (elementData.id == id)
                return elementData
        }

        return null
    }

    /**
     * First server error for this id from the holder, or null; the widget shows it as its remark.
     */
    private fun getErrorMessage(id : String) : String? {

        for (error in dataHolder.errors) {
            if (error.id == id)
                return error.msg
        }

        return null
    }


    /**
     * Takes the image already placed in the preview, shrinks and re-encodes it, and shows the
     * decoded result through the widget.
     */
    private fun scaleAndSetImage(loadPhotoWidget : LoadPhotoWidget) {
        val imageViewChild = loadPhotoWidget.findViewById<ImageView>(ViewIds.previewImage)

        val originalJpeg = imageToJpegBytes(imageViewChild)
        // Two passes, because one pass applies only one limit. Example: 4000 × 3500 becomes 2048 ×
        // 1792; the height still exceeds 1536, so the second pass gives 1755 × 1536. Each pass
        // re-encodes at quality 70.
        val normSizeImage = compressImage(compressImage(originalJpeg))
        val imageBitmap = BitmapFactory.decodeByteArray(normSizeImage,0, normSizeImage.size)
        val scaledBmp =  Bitmap.createScaledBitmap(imageBitmap, imageBitmap.width, imageBitmap.height, false)

        loadPhotoWidget.showBitmap(scaledBmp)
    }

    /**
     * Validates the screen; any problems are listed in the reused alert dialog, whose message is
     * replaced each time, otherwise the values are saved and the flow moves on.
     */
    private fun onNextClick(v: View) {
        val errorMessage = collectMessage()

        if (errorMessage != "") {
            if (alertDialog == null) {
                alertDialog = AlertDialog.Builder(this)
                    .setTitle("Внимание!")
                    .setPositiveButton("Ок") { dialog, _ -> onDialogOk(dialog)}
                    .create()

                alertDialog?.setOnShowListener { dialog -> onAlertShow(dialog) }
            }

            alertDialog?.setMessage("Необходимо указать: $errorMessage")
            alertDialog?.show()
        }
        else {
            // On the last step, such as 3 of 3, the data is sent; any earlier step opens the next
            // one.
            if (currentStep  == interfaceDescription.screens.size) {
                saveAndNavigate(Mode.SEND)
            } else {
                saveAndNavigate(Mode.NEXT)
            }
        }
    }

    private fun onDialogOk(dialog: DialogInterface?) {
        dialog?.dismiss()
    }

    /**
     * The dialog's buttons are available once it is shown, so the OK button is stretched to full
     * width here.
     */
    private fun onAlertShow(dialog: DialogInterface?) {
        val okButton = alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)
        okButton?.layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
    }

    /**
     * Back still saves the screen's values, so a later visit to this step or a send from a later
     * step keeps them.
     */
    private fun onBackClick(v: View) {
        saveAndNavigate(Mode.BACK)
    }

    /**
     * Blocking POST, so it is called only from a worker thread. Returns the response body whatever
     * the HTTP status, or an empty string when the body is missing or any exception is thrown; use
     * closes the response.
     */
    private fun postJson(url: String, jsonBody: String): String {
        return try {
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = RequestBody.create(mediaType, jsonBody)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            val response = frmRegisterInfo.createHttpClient().newCall(request).execute()
            response.use { response.body?.string() ?: ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)

        // Runs for every request code, so choosedPhoto must index an existing photo widget here.
        val photoWidget = imageInputs.get(choosedPhoto)

        if (requestCode == LoadPhotoWidget.CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Camera result: the image is read from currentPhotoPath instead of the returned
                // intent, then shrunk and marked as shown.
                photoWidget.findViewById<ImageView>(ViewIds.previewImage)
                    .setImageURI(Uri.parse(currentPhotoPath))
                scaleAndSetImage(photoWidget)
                photoWidget.setPhotoShown(true)
            }
        } else if (requestCode == LoadPhotoWidget.GALLERY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                val imageView = photoWidget.findViewById<ImageView>(ViewIds.previewImage)
                // Gallery result: the picked image's URI comes from the returned intent.
                imageView.setImageURI(imageReturnedIntent!!.data)
                scaleAndSetImage(photoWidget)
                photoWidget.setPhotoShown(true)
            }
        } else if (requestCode == LoadPhotoWidget.VIEW_REQUEST) {
            // No result code is checked; coming back from viewing removes the shown image through
            // LoadPhotoWidget.
            LoadPhotoWidget.deleteShownImage(this)
        }
    }

    /**
     * Reads the step, restores pending photo state, sets the step title and button texts, wires
     * the buttons and builds the screen; buildViews needs interfaceDescription and currentStep set
     * first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmregister)

        // initialization
        var bnd = intent.extras!!
        // Extras are required; for later steps nextStepHandler sets param_current_step to the
        // previous step plus one.
        currentStep = bnd.getInt("param_current_step")
        // A screen made again while the camera was in front takes back the photo it waits for.
        savedInstanceState?.getString("currentPhotoPath")?.let { currentPhotoPath = it }
        // 0 on first creation, when there is no saved state.
        choosedPhoto = savedInstanceState?.getInt("choosedPhoto") ?: 0

        interfaceDescription = dataHolder.registerInterfaceDescription

        findViewById<TextView>(ViewIds.tvStep).setText("Шаг $currentStep из ${interfaceDescription.screens.size}")

        // The last step labels Next as the send button, matching onNextClick's choice of SEND.
        if (currentStep == interfaceDescription.screens.size)
            findViewById<Button>(ViewIds.btnNext).setText("Отправить")
        else
            findViewById<Button>(ViewIds.btnNext).setText("Далее")

        findViewById<Button>(ViewIds.btnNext).setOnClickListener { onNextClick(it) }
        findViewById<Button>(ViewIds.btnBack).setOnClickListener { onBackClick(it) }

        buildViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reading an unset lateinit throws, so the path is saved only once a value exists.
        if (::currentPhotoPath.isInitialized) outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putInt("choosedPhoto", choosedPhoto)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissed here so no dialog window outlives the activity.
        progressDialog?.dismiss()
        alertDialog?.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning false skips the default back handling, so the hardware key does not leave the
        // step; leaving goes through btnBack, which saves the entered data first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        // Each start of a step screen, returns from other activities included, is reported as a
        // screen view.
        tracker.reportScreenView(this)
        super.onStart()
    }


}
