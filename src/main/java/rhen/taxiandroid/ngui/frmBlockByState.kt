/*
 * Shows a blocking screen that works in one of two modes. If the activity is started with any
 * intent extras, it reports an incompatible installed app and offers to open that app's system
 * settings. Otherwise it reads the session's client state code and uses it to set the message, the
 * main button's label and icon, and which secondary buttons are visible. updateView runs once from
 * onCreate, after the extras have set appMode. The button handlers branch on the same state codes,
 * and onActivityResult continues the confirmation dialogs they start, matching them by the
 * companion request codes.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import lime.taxi.driver.id191.R

import rhen.taxiandroid.comm.ConnectionLostException

/**
 * Blocking screen with two modes: any intent extras mean an incompatible app was found, otherwise
 * the client state from session picks the text and buttons.
 */
class frmBlockByState : BaseActivity() {
    /**
     * True when the intent carried any extras; it switches both updateView and
     * onClickBtnMainAction away from client-state handling to the incompatible-app message and
     * settings button.
     */
    private var appMode = false
    /**
     * Set after the system settings screen is launched and cleared when this window regains focus.
     */
    private var settingsOpened = false
    /**
     * Package of the conflicting app, handed to openAppSettings; empty when the "pkgname" extra is
     * absent.
     */
    private var pkgName = ""
    private var appName = ""

    /**
     * Each state code sets its own mix of label, icon and visibility; codes not listed here leave
     * the buttons as they already were.
     */
    private fun updateView() {
        if (appMode) {
            findViewById<TextView>(ViewIds.tvMessage).text =
                "Ошибка при запуске программы. Обнаружено несовместимое приложение '" + this.appName + "'."
            findViewById<Button>(ViewIds.btnMainAction).text = "Настройка"
            findViewById<Button>(ViewIds.btnMainAction).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.btnPhotoosmotr).visibility = View.GONE
            findViewById<Button>(ViewIds.btnChangeTariff).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.tvMessage).text =
                session.getClientState().getMessage()
            val st: Int = session.getClientState().getState()
            // State 0 means nothing is blocking, so the screen closes itself.
            if (st == 0)
                this.finish()
            if (st == 1) { //Кнопка открыть смену
                findViewById<Button>(ViewIds.btnMainAction).setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.drawable.open_shift),
                    null,
                    null
                )
                findViewById<Button>(ViewIds.btnMainAction).text = "Открыть смену"
                findViewById<Button>(ViewIds.btnMainAction).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.btnPhotoosmotr).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.btnChangeTariff).visibility = View.VISIBLE
            } else if (st == 2) { //Требуется фотоосмотр
                findViewById<Button>(ViewIds.btnMainAction).setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    resources.getDrawable(R.drawable.shoot),
                    null,
                    null
                )
                findViewById<Button>(ViewIds.btnMainAction).text = "Пройти фотоосмотр"
                findViewById<Button>(ViewIds.btnMainAction).visibility = View.VISIBLE
                // A non-empty delay note turns the secondary button into a delay request, showing
                // the note as its label; onClickBtnPhotoosmotr handles that tap for state 2.
                if (session.getClientState().getPhotoDelayNote().isNotEmpty()) {
                    findViewById<Button>(ViewIds.btnPhotoosmotr).visibility =
                        View.VISIBLE
                    findViewById<Button>(ViewIds.btnPhotoosmotr).text =
                        session.getClientState().getPhotoDelayNote()
                } else findViewById<Button>(ViewIds.btnPhotoosmotr).visibility =
                    View.GONE
                findViewById<Button>(ViewIds.btnChangeTariff).visibility = View.VISIBLE
            } else if (st == 3) {
                findViewById<Button>(ViewIds.btnMainAction).visibility = View.GONE
                findViewById<Button>(ViewIds.btnPhotoosmotr).visibility =
                    View.VISIBLE
                findViewById<Button>(ViewIds.btnChangeTariff).visibility =
                    View.VISIBLE
            } else if (st == 4) {
                findViewById<Button>(ViewIds.btnMainAction).visibility = View.GONE
                findViewById<Button>(ViewIds.btnPhotoosmotr).visibility = View.GONE
                findViewById<Button>(ViewIds.btnChangeTariff).visibility = View.GONE
                // State 4 also hides pay-by-card, overriding the preference-based visibility set
                // in onCreate.
                findViewById<Button>(ViewIds.btnPayByCard).visibility = View.GONE
            } else if (st == 5) { //Обещанный платёж
                findViewById<Button>(ViewIds.btnMainAction).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.accept),
                    null,
                    null,
                    null
                )
                findViewById<Button>(ViewIds.btnMainAction).text = "Обещанный платёж"
                findViewById<Button>(ViewIds.btnMainAction).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.btnPhotoosmotr).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.btnChangeTariff).visibility = View.VISIBLE
            } else if (st == 11 || st == 15 || st == 151) {
                findViewById<Button>(ViewIds.btnMainAction).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(
                        R.drawable.back
                    ), null, null, null
                )
                findViewById<Button>(ViewIds.btnMainAction).text = "Закрыть"
                findViewById<Button>(ViewIds.btnMainAction).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.layoutButtons).visibility =
                    View.GONE
            } else if (st == 17) { //Нужно подтвердить номер телефона
                findViewById<Button>(ViewIds.btnMainAction).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.accept),
                    null,
                    null,
                    null
                )
                findViewById<Button>(ViewIds.btnMainAction).text = "Подтвердить номер телефона"
                findViewById<Button>(ViewIds.btnMainAction).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.btnPhotoosmotr).visibility = View.GONE
                findViewById<Button>(ViewIds.btnChangeTariff).visibility = View.GONE
                findViewById<Button>(ViewIds.btnPayByCard).visibility = View.GONE
            }
        }
    }

    /**
     * On Gingerbread and later, uses the standard application-details intent with a "package:"
     * URI; older systems target the settings component directly, passing the package under "pkg"
     * on Froyo and under the longer key otherwise.
     */
    private fun openAppSettings(context: Context, packageName: String) {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
        } else {
            val appPkgName =
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) "pkg" else "com.android.settings.ApplicationPkgName"
            intent.action = Intent.ACTION_VIEW
            intent.setClassName(
                "com.android.settings",
                "com.android.settings.InstalledAppDetails"
            )
            intent.putExtra(appPkgName, packageName)
        }
        context.startActivity(intent)
        // Marked after launch so that onWindowFocusChanged can tell the user returned from
        // settings.
        settingsOpened = true
    }

    /**
     * Acts only on RESULT_OK, one branch per request code: a confirmed photo inspection opens
     * frmPhotoOsmotr and closes this screen, a confirmed credit calls takeCredit and shows its
     * message, and a rating is sent before the order is finished.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PHOTO) {
            val intent = Intent(this, frmPhotoOsmotr::class.java)
            startActivity(intent)
            this.finish()
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CONFIRM) {
            try {
                val ai = session.takeCredit()
                findViewById<TextView>(ViewIds.tvMessage).text =
                    ai.message
            } catch (e: ConnectionLostException) {
                session.showError("Ошибка", "Ошибка при отправке сообщения!")
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_RATE) {
            // A null data intent gives null, and a missing "rate" extra gives the default 0;
            // either way the rating sent is 0.
            val rate = data?.getIntExtra("rate", 0)
            session.sendRating(
                session.getClientState().getOrderRecord().idx,
                rate ?: 0
            )
            // Runs after sendRating, so the rating is sent for the order that is still current.
            session.finishOrder()
        }
    }

    fun onClickBtnChangeTariff(view: View) { //Смена тарифа
        val intent = Intent(this, frmNews::class.java)
            .putExtra("showtype", 1) //1 - смена тариф
        this.startActivity(intent)
    }

    fun onClickBtnExit(view: View) {
        // Shuts the session down before closing this screen.
        session.shutdown(false)
        Toast.makeText(this, "ВЫХОД", Toast.LENGTH_LONG).show()
        this.finish()
    }

    /**
     * In app mode, any state is ignored and the button only opens settings; otherwise the action
     * follows the state code, as in updateView.
     */
    fun onClickBtnMainAction(view: View) {
        if (appMode) {
            openAppSettings(this, pkgName)
        } else {
            val st: Int = session.getClientState().getState()
            if (st == 1)  //Открываем смену
                session.openShift(true)
            else if (st == 2) { //Проходим фотоосмотр
                // The !! throws if the session returns no photo info.
                val ai = session.getAddInfoPhoto()!!
                // Server text holds literal backslash-n pairs; replace turns them into real line
                // breaks for the dialog.
                val intent = Intent(this, frmConfirmation::class.java) //формируем диаложн
                    .putExtra("namebutton", "Фотоосмотр")
                    .putExtra("text", ai.message.replace("\\n", "\n"))
                    .putExtra("iconid", R.drawable.shoot)
                    .putExtra("visiblebtn", ai.isSuccessful)
                // The dialog's OK result returns to onActivityResult under REQUEST_PHOTO.
                this.startActivityForResult(intent, REQUEST_PHOTO)
            } else if (st == 5) {
                val ai = session.getAddInfoCredit()!!
                val intent = Intent(this, frmConfirmation::class.java) //формируем диаложн
                    .putExtra("namebutton", "Взять")
                    .putExtra("text", ai.message.replace("\\n", "\n"))
                    .putExtra("iconid", R.drawable.accept)
                    .putExtra("visiblebtn", ai.isSuccessful)
                // An OK result under REQUEST_CONFIRM leads to session.takeCredit in
                // onActivityResult.
                this.startActivityForResult(intent, REQUEST_CONFIRM)
            } else if (st == 11 || st == 15) {
                session.finishOrder()
            } else if (st == 17) {
                //Подтвердить номер телефона
                val intent = Intent(this, frmNews::class.java).putExtra("showtype", 6)
                this.startActivity(intent)
            } else if (st == 151) {
                session.exitTaxometer()
            }
        }
    }

    fun onClickBtnPayByCard(view: View) {
        // Checks the preference again, so the handler does nothing when card payment is disabled,
        // even if the button is reached.
        if (prefs.isPayByCardEnabled) {
            val intent = Intent(this, frmNews::class.java)
                .putExtra("showtype", 3) //3 - оплата
            startActivity(intent)
        }
    }

    fun onClickBtnPhotoosmotr(view: View) {
        // In state 2 this button carries the delay note, so a tap requests a photo delay; a
        // message is shown only when a packet comes back and reports failure.
        if (session.getClientState().getState() == 2) { //Проходим фотоосмотр
            try {
                val pkt = session.takeDelayPhoto(true)
                if (pkt != null && !pkt.isSuccessful) session.showMessage(
                    "Сообщение",
                    pkt.message
                )
            } catch (e: ConnectionLostException) {
                e.printStackTrace()
                session.showError("Ошибка", "Ошибка при отправке сообщения!")
            }
        } else {
            // In other states it opens the same photo-inspection confirmation as the main button
            // in state 2.
            val ai = session.getAddInfoPhoto()!!
            val intent = Intent(this, frmConfirmation::class.java) //формируем диаложн
                .putExtra("namebutton", "Фотоосмотр")
                .putExtra("text", ai.message.replace("\\n", "\n"))
                .putExtra("iconid", R.drawable.shoot)
                .putExtra("visiblebtn", ai.isSuccessful)
            this.startActivityForResult(intent, REQUEST_PHOTO)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmblockbystate)
        // Reset first, then set again by any extras bundle, even one without "pkgname" or
        // "appname", which then stay empty.
        appMode = false
        val extras = intent.extras
        if (extras != null) {
            pkgName = extras.getString("pkgname") ?: ""
            appName = extras.getString("appname") ?: ""
            appMode = true
        }
        // Set before updateView, which may hide the button again for states 4 and 17.
        if (prefs.isPayByCardEnabled) findViewById<Button>(ViewIds.btnPayByCard).visibility = View.VISIBLE else findViewById<Button>(
            ViewIds.btnPayByCard
        ).visibility = View.GONE
        updateView()
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consumes Back, so the screen can be left only through its buttons or a state change.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyDown(keyCode, event)
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Clears the flag when focus comes back after openAppSettings.
        if (hasFocus && settingsOpened) {
            settingsOpened = false
        }
    }

    /**
     * Request codes that onActivityResult uses to tell apart results from startActivityForResult.
     */
    companion object {
        private val REQUEST_PHOTO = 1
        private val REQUEST_CONFIRM = 2
        private val REQUEST_RATE = 3
    }
}
