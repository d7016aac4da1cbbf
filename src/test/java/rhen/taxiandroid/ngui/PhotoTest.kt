/*
 * Drives the photo inspection on account 126 and the promised payment on account 127 through the
 * harness. The Camera is replaced by JpegCamera, a Robolectric shadow that focuses at once and
 * returns a generated JPEG for each shot. Every shot is recorded in JpegCamera.taken in order, so
 * tests can compare it with three things: the bytes the server stored, the lengths it was sent and
 * what the session's photo storage holds. The helpers connect to the blocking screen, go through
 * the confirmation to the photo screen, and take one photo for a hint.
 */
package rhen.taxiandroid.ngui

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import rhen.taxiandroid.protocol.PacketFirstOsmotrRequest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The photo inspection (account 126, state 2) and the promised payment (account 127, state 5). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhotoTest.JpegCamera::class])
class PhotoTest {
    @get:Rule val h = AppHarness()

    /** A device's camera: it focuses, then hands over a JPEG of the picture size set, each shot a different picture. */
    @Implements(Camera::class)
    class JpegCamera : ShadowCamera() {
        // The camera this shadow acts for; it supplies the picture size and is passed back to the
        // callbacks.
        @RealObject private lateinit var real: Camera

        @Implementation
        override fun autoFocus(callback: Camera.AutoFocusCallback) {
            // Posted to the main looper, so the callback runs after autoFocus has returned rather
            // than inside it.
            Handler(Looper.getMainLooper()).post { callback.onAutoFocus(true, real) }
        }

        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // The image takes the picture size the app set on the camera parameters.
            val size = real.parameters.pictureSize
            val image = BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB)
            // The pattern depends on how many shots came before: the first uses factor 3, the
            // second 4, so no two shots give the same bytes.
            for (x in 0 until size.width) for (y in 0 until size.height) image.setRGB(x, y, (x * y * (taken.size + 3)) xor (y shl 9))
            val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
            // Recorded before delivery; the callback gets a clone, so whatever the app does to its
            // array leaves the recorded bytes as taken.
            taken += bytes
            Handler(Looper.getMainLooper()).post { jpeg?.onPictureTaken(bytes.clone(), real) }
        }

        // Shared by every instance and every test, so it must be cleared before each test.
        companion object { val taken = ArrayList<ByteArray>() }
    }

    @Before fun backCamera() {
        // Clears the shots of earlier tests, then registers a back-facing camera at index 0 for
        // the app to open.
        JpegCamera.taken.clear()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    /**
     * Sets the account and connects; both accounts used here stop at the blocking screen, whose
     * buttons the tests then press.
     */
    private fun connect(callSign: Int) {
        h.start()
        h.setAccount(callSign, "12345")
        h.click("Подключиться")
        h.waitFor<frmBlockByState>()
    }

    /**
     * One hint per photo; shooting them in this order gives the server's photo list the same
     * order.
     */
    private val hints = listOf("Спереди", "Сзади", "Слева", "Справа", "Салон")

    private fun openInspection(button: String = "Пройти фотоосмотр") {
        h.click(button)
        h.waitFor<frmConfirmation>()
        h.click("Фотоосмотр")
        h.waitFor<frmPhotoOsmotr>()
    }

    private fun shoot(hint: String) {
        h.click(hint)
        h.click("СДЕЛАТЬ ФОТО")
        h.click("ОК")
    }

    @Test fun photosTakenWithTheCameraReachTheServerWholeAndTheStateMovesOn() {
        connect(126)
        openInspection()
        hints.forEach(::shoot)
        h.click("ОТПРАВИТЬ")
        h.waitFor<frmStoyanList>()
        val a = h.server.account(126)!!
        assertEquals(5, a.photos.size)
        // Each of the five photos must reach the server byte for byte and in order, and the
        // request's length list must equal the shot sizes.
        for (i in 0 until 5) assertArrayEquals(JpegCamera.taken[i], a.photos[i])
        assertEquals(JpegCamera.taken.map { it.size }, h.server.received<PacketFirstOsmotrRequest>(126).single().lenPhotoList)
        assertEquals(0, a.state)
    }

    @Test fun aLaterInspectionStartsFromThePhotosLastSentAndOneIsViewedAndRetaken() {
        connect(126)
        openInspection()
        hints.forEach(::shoot)
        h.click("ОТПРАВИТЬ")
        h.waitFor<frmStoyanList>()
        // With photoDue set and state 2 pushed, the account is due another inspection; it opens
        // with the five photos sent before.
        h.server.account(126)!!.photoDue = true
        h.server.pushState(126, 2)
        h.waitFor<frmBlockByState>()
        openInspection()
        h.click("Сзади")
        h.click("ПЕРЕСНЯТЬ")
        h.click("СДЕЛАТЬ ФОТО")
        h.click("ОК")
        h.click("ОТПРАВИТЬ")
        h.waitFor<frmStoyanList>()
        val sent = h.server.account(126)!!.photos
        // Only the retaken second photo changes: it is the sixth shot (index 5), the first photo
        // is still the first shot, and local storage holds exactly what was sent.
        assertArrayEquals(JpegCamera.taken[5], sent[1])
        assertArrayEquals(JpegCamera.taken[0], sent[0])
        assertEquals(sent.map { it.contentHashCode() }, h.app.prefs.session!!.photoStorage().photos().map { it.contentHashCode() })
    }

    @Test fun aRefusedUploadKeepsThePhotosOnTheScreen() {
        connect(126)
        openInspection()
        hints.forEach(::shoot)
        // With photoDue false the server refuses the upload: a toast appears, the photo screen
        // stays on top and the storage stays empty.
        h.server.account(126)!!.photoDue = false
        h.click("ОТПРАВИТЬ")
        h.waitUntil("the warning") { ShadowToast.getTextOfLatestToast() == "Фотография не отправлена, попробуйте еще раз!" }
        assertTrue(h.top is frmPhotoOsmotr && h.app.prefs.session!!.photoStorage().photos().isEmpty())
    }

    @Test fun cancellingReturnsToTheStateBefore() {
        connect(126)
        openInspection()
        h.click("ОТМЕНА")
        h.click("Выход")
        h.waitFor<frmBlockByState>()
        // A granted postponement moves the state on to 0; the menu still offers the inspection.
        h.click("Отложить фотоосмотр")
        h.waitFor<frmStoyanList>()
        h.click("Меню")
        openInspection("Фотоосмотр")
        h.click("ОТМЕНА")
        h.click("Выход")
        h.waitFor<frmStoyanList>()
    }

    @Test fun aRefusedPostponementShowsTheServersAnswer() {
        connect(126)
        // An empty delayNote makes the server refuse the postponement; its refusal text is shown
        // in a message.
        h.server.account(126)!!.delayNote = ""
        h.click("Отложить фотоосмотр")
        h.waitFor<frmMessage>()
        assertTrue("Отложить фотоосмотр нельзя" in h.texts())
    }

    @Test fun thePromisedPaymentShowsTheServersMessage() {
        connect(127)
        h.click("Обещанный платёж")
        h.waitFor<frmConfirmation>()
        assertTrue("Баланс: -350 RUB.\nОбещанный платёж 500 RUB на 3 дня." in h.texts())
        h.click("Взять")
        // A balance of -350 plus the promised 500 gives the 150 shown once the payment is taken.
        assertTrue(h.top is frmBlockByState && "Зачислен обещанный платёж 500 RUB. Баланс: 150 RUB" in h.texts())
        h.waitFor<frmStoyanList>()
    }
}
