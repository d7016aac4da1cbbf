/*
 * Menu for a single stoyan, opened with the extras stoyanidx, stoyanname, checked and
 * checkedfinish, which onCreate copies into fields and uses to label the buttons. The check button
 * calls ekipCheckOn directly when the driver is not checked on anywhere. Checking on while already
 * checked elsewhere, or checking off, first opens frmConfirmation, and onActivityResult performs
 * the session call once the result is RESULT_OK. Almost every action ends by finishing the menu,
 * so the state it shows is only what was passed at launch.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import lime.taxi.driver.id191.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class frmStoyanMenu : BaseActivity() {
    private val logger: Logger = LoggerFactory.getLogger(frmStoyanMenu::class.java)
    /**
     * These are set once from the launching intent in onCreate and are never reloaded from the
     * session.
     */
    private var stoyanIdx = 0
    private lateinit var stoyanName: String
    private var checked = false
    private var checkedFinish = false

    /**
     * The two request codes tell apart the result of the check-off confirmation and the result of
     * the check-on-elsewhere confirmation.
     */
    private val requestCodeClose = 1
    private val requestCodeMark = 2


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both branches require RESULT_OK, so a cancelled confirmation leaves the menu open and
        // makes no session call.
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeClose) {

            session.checkOutOfStoyan()

            finish()

        }
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeMark) {
            session.ekipCheckOn(stoyanIdx)

            finish()

        }
    }

    fun onClickBtnBack(view: View) {
        finish()
    }

    fun onClickBtnCheck(view: View) {

        if (!checked) {
            // уже отмечен на другой стоянке - нужно подтверждение
            if (session.getStoyanResponse().isCheckedOnStoyan) {
                val frm = Intent(this, frmConfirmation::class.java)
                frm.putExtra("namebutton", "Отметить на другой стоянке")
                frm.putExtra("text", "ВЫ УВЕРЕНЫ ?")
                frm.putExtra("iconid", R.drawable.accept)
                frm.putExtra("visiblebtn", true)

                startActivityForResult(frm, requestCodeMark)
            } else {
                session.ekipCheckOn(stoyanIdx)


                finish()
            }
        } else {

            var frm = Intent(this, frmConfirmation::class.java)
            frm.putExtra("namebutton", "Снять с отметки?")
            frm.putExtra("text", "ВЫ УВЕРЕНЫ ?")
            frm.putExtra("iconid", R.drawable.close_red)
            frm.putExtra("visiblebtn", true)

            startActivityForResult(frm, requestCodeClose)
        }
    }

    fun onClickBtnCheckFinish(view: View) {
        // Toggles based on the checkedfinish extra; both branches finish the menu right after the
        // session call.
        if (!checkedFinish) {
            session.ekipCheckOnFinish(stoyanIdx)
            finish()
        } else {
            session.ekipCheckOffFinish(stoyanIdx)
            finish()
        }

    }

    fun onClickBtnEkips(view: View) {
        session.showEkipList(stoyanIdx, stoyanName)
        finish()
    }

    fun onClickBtnFreeOrder(view: View) {
        logger.debug("getSession().getPrefs().getShowFreeOrder_strict()= " + session.getPrefs().showFreeOrder_strict)
        // Uses the same GPS and check-on gate as frmStoyanList.openFreeOrderList, except that this
        // version also finishes the menu after starting the list.
        if (session.getPrefs().showFreeOrder_strict == true) {
            var manager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            logger.debug("manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            logger.debug("getSession().getStateStorage().isCheckedOnStoyan()= " + session.getStoyanResponse().isCheckedOnStoyan)

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !session.getStoyanResponse().isCheckedOnStoyan) {

                val builder = AlertDialog.Builder(this)
                builder.setMessage("Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS")
                        .setCancelable(true)
                        .setNegativeButton("Закрыть", null)


                val alert = builder.create()
                alert.show()

                return
            }
        }

        val frm = Intent(this, frmFreeOrderList::class.java)
                .putExtra("stoyanidx", stoyanIdx)
                .putExtra("stoyanname", stoyanName)
                .putExtra("freelist", true)
        startActivity(frm)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.frmstoyanmenu)

        val extras = intent.extras
        // Requires a launching intent with extras. A missing name becomes an empty string, and a
        // missing index or flag reads as 0 or false.
        stoyanIdx = extras!!.getInt("stoyanidx")
        stoyanName = extras.getString("stoyanname") ?: ""
        checked = extras.getBoolean("checked")
        checkedFinish = extras.getBoolean("checkedfinish")

        findViewById<TextView>(R.id.textView1).text = stoyanName
        if (!checked) {
            findViewById<Button>(R.id.button2).text = "Отметить на стоянке"
            findViewById<Button>(R.id.button2).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.accept), null, null)
        } else {
            findViewById<Button>(R.id.button2).text = "Снять со стоянки"
            findViewById<Button>(R.id.button2).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.close_red), null, null)
        }

        // The finish-area button is disabled when maxFinishRayonCnt is 0, whatever the
        // checkedfinish extra says.
        findViewById<Button>(R.id.button4).setEnabled(if (session.getPrefs().maxFinishRayonCnt == 0) false else true)


        if (!checkedFinish) {
            findViewById<Button>(R.id.button4).text = "Район окончания"
            findViewById<Button>(R.id.button4).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.accept), null, null)
        } else {
            findViewById<Button>(R.id.button4).text = "Убрать район окончания"
            findViewById<Button>(R.id.button4).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.close_red), null, null)
        }


    }


}
