package rhen.taxiandroid.ngui.register

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.ngui.AppHarness
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.ngui.register.image.InputNumberView
import rhen.taxiandroid.ngui.register.image.LoadPhotoWidget
import rhen.taxiandroid.ngui.register.image.PhoneNumberInput
import rhen.taxiandroid.ngui.register.image.TextInput
import rhen.taxiandroid.register.RegisterDataHolder
import java.io.File
import java.util.Base64

/** Registering a new driver over HTTP: from the start screen, against the stand-in web service's form of three steps. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @get:Rule val h = AppHarness()

    /** The holder lives as long as the process: each test starts as a fresh one. */
    @Before fun freshProcess() {
        // The error list is reset along with the data.
        RegisterDataHolder.clean()
        RegisterDataHolder.errors = listOf()
    }

    private inline fun <reified T : View> widget(which: (T) -> Boolean = { true }): T {
        val list = h.view<ViewGroup>(ViewIds.llElements)
        // Only direct children of llElements are searched, and the first match wins.
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<T>().first(which)
    }

    /**
     * Step 2 has two number widgets: an unfiltered lookup gets the year, so the engine one is
     * found by its id.
     */
    private fun engine() = widget<InputNumberView> { it.descrView.id == "engine" }

    /** Types as the keyboard does, a character at a time (the phone widget puts in its dashes). */
    private fun type(field: EditText, text: String) = text.forEach { field.append(it.toString()) }

    /**
     * The step number is read from the screen's intent.
     */
    private fun step(n: Int) = h.waitFor<frmRegister> { it.intent.getIntExtra("param_current_step", 0) == n }

    /** Opens the registration from the start screen and fills the three steps; the photo is taken with the camera and looked at. */
    private fun fillAndSend(engineVolume: String) {
        h.start()
        h.click("Регистрация")
        step(1)
        type(widget<TextInput>().findViewById(ViewIds.etValue), "Иванов Иван Иванович")
        type(widget<PhoneNumberInput>().findViewById(ViewIds.etValue), "9123456789")
        type(h.view(ViewIds.seriesEdit), "0234")
        type(h.view(ViewIds.passportNumberEdit), "567890")
        // The first tap takes the photo; the second opens the viewer.
        h.view<View>(ViewIds.photoFrame).performClick()
        h.click("Сделать фото")
        h.view<View>(ViewIds.photoFrame).performClick()
        h.waitFor<frmRegisterPhotoViewer>()
        assertNotNull(h.view<ImageView>(ViewIds.photoView).drawable)
        h.click("Закрыть")
        // Closing the viewer leaves no IMAGE_FILE_NAME file in baseDir.
        assertFalse(File(h.app.prefs.baseDir, LoadPhotoWidget.IMAGE_FILE_NAME).exists())
        h.click("Далее")
        step(2)
        h.view<Spinner>(ViewIds.selectSpinner).setSelection(2)
        type(h.view(ViewIds.etVehicleNum), "а123вс96")
        type(h.view(ViewIds.etVehicleVin), "XTA21099043512345")
        type(widget<InputNumberView>().findViewById(ViewIds.etValue), "2015")
        type(engine().findViewById(ViewIds.etValue), engineVolume)
        h.click("Далее")
        step(3)
        h.click("Согласен с условиями работы")
        h.click("Отправить")
    }

    @Test fun aFilledFormIsPostedInTheShapesItsWidgetsWriteAndShowsUnderReview() {
        fillAndSend("")
        h.waitFor<frmRegisterInfo> { "Статус: на рассмотрении" in h.texts() }
        val request = h.web.registrations.values.single()
        val sent = request.elements.associate { it.id to it.data }
        assertEquals("912-345-6789", sent["phone"])
        // The passport goes as JSON text of two numbers (the series' leading zero is lost), the photo as
        // base64 of a JPEG, in lines; a photo not taken as null.
        assertEquals("{\"series\":234,\"number\":567890}", sent["passport"])
        val photo = sent["passport_photo"] as String
        assertTrue(photo.contains('\n'))
        // 0xFF 0xD8 is the JPEG start-of-image marker; the MIME decoder accepts the line breaks.
        assertEquals(listOf(0xFF, 0xD8), Base64.getMimeDecoder().decode(photo).take(2).map { it.toInt() and 0xFF })
        assertEquals(null, sent["car_photo"])
        assertEquals(true, sent["agree"])
        // The request is kept: read back from the settings it names the same request.
        h.app.prefs.loadPreferences()
        assertEquals(request.requestId, h.app.prefs.registerData!!.requestId)
    }

    @Test fun aFieldTheServiceRefusesComesBackAsThatFieldsRemark() {
        // The widget asks only for a number; the service allows one decimal place.
        fillAndSend("1.65")
        h.waitFor<frmRegisterInfo> { "Статус: частично отклонена" in h.texts() }
        h.click("Продолжить")
        step(1)
        h.click("Далее")
        step(2)
        // The refused value is kept in the field next to the remark.
        assertEquals("1.65", engine().findViewById<EditText>(ViewIds.etValue).text.toString())
        val remark = engine().findViewById<TextView>(ViewIds.remarkText)
        assertTrue(remark.isShown)
        assertEquals("Неверное значение", remark.text.toString())
    }

    @Test fun anEmptyRequiredFieldStopsTheStepWithTheWidgetsOwnMessage() {
        h.start()
        h.click("Регистрация")
        step(1)
        h.click("Далее")
        assertTrue("Необходимо указать: ФИО*, Номер телефона, Серию паспорта, Номер паспорта, Фото паспорта*" in h.texts())
        h.click("Ок")
        step(1)
        // The refused step leaves a single frmRegister and stores no elements.
        assertEquals(1, h.screens.count { it is frmRegister })
        assertTrue(RegisterDataHolder.registerData.elements.isEmpty())
    }

    @Test fun theFirstStepsLinkOpensAndItsPhotoOutlivesTheScreenBehindTheCamera() {
        h.start()
        h.click("Регистрация")
        step(1)
        // The note's link opens the page in the browser.
        val note = h.withText("условия работы").single() as TextView
        (note.text as Spanned).getSpans(0, note.text.length, ClickableSpan::class.java).single().onClick(note)
        h.settle()
        assertEquals("http://127.0.0.1:8080/license", h.outside.last().data.toString())
        // The screen is made again while the camera is in front; the photo still lands on its widget.
        h.lowMemoryWhileCamera = true
        h.view<View>(ViewIds.photoFrame).performClick()
        h.click("Сделать фото")
        h.view<View>(ViewIds.photoFrame).performClick()
        h.waitFor<frmRegisterPhotoViewer>()
    }
}
