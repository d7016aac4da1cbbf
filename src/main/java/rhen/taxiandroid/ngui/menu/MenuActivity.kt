/*
 * Serves as a base for menu screens that show MainMenuRec entries two per row through MenuAdapter,
 * and provides shared dialogs that toggle server-side options or pick a theme. Subclasses supply
 * getMenuItems and reload. refreshMenu pushes a fresh list into menuAdapter, which must be
 * assigned before that call because it is lateinit. In each toggle dialog, a radio click dismisses
 * the dialog, sends the choice through session, saves it to prefs only if no
 * ConnectionLostException was thrown, and then calls reload in either case.
 */
package rhen.taxiandroid.ngui.menu

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import kotlin.math.floor

import lime.taxi.driver.id191.R


import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.ConnectionLostException
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.ngui.frmMessageList
import rhen.taxiandroid.ngui.frmReservationOrderList
import rhen.taxiandroid.system.MainMenuRec

abstract class MenuActivity : BaseActivity() {

    /**
     * Only the most recently created dialog is kept here, so onDestroy dismisses just that one.
     */
    private var currentDialog: Dialog? = null
    inner class MenuAdapter : BaseAdapter() {
        private var items: MutableList<MainMenuRec> = mutableListOf<MainMenuRec>()
        fun setItems(newItems: MutableList<MainMenuRec>) {
            items = newItems
            notifyDataSetChanged()
        }

        // two menu entries per row
        override fun getCount(): Int {
            // Rounds half the item count up to get the row count: 5 items give floor(2.5 + 0.5) =
            // 3 rows, 4 give floor(2 + 0.5) = 2, and 0 gives 0.
            return floor(items.size / 2f + 0.5f).toInt()
        }

        /**
         * Takes an item index, not a row position. getView asks for position*2 and position*2+1,
         * and an index past the end returns null, which marks a missing second entry.
         */
        override fun getItem(position: Int): MainMenuRec? {
            return if (position >= items.size) null else items[position]
        }

        override fun getItemId(position: Int): Long {
            return 0L
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on every call; convertView is not reused.
            val view: View = layoutInflater.inflate(R.layout.mainmenurec, null)
            // This index is always in range, because getCount only rounds up to cover a single odd
            // leftover item.
            val firstItem = getItem(position * 2)!!
            bindMenuButton(view.findViewById(ViewIds.firstButton), firstItem)
            val secondItem = getItem(position * 2 + 1)
            // With an odd count, the last row has one entry: for 5 items, row 2 shows index 4 and
            // hides the second button. INVISIBLE keeps the space the button would occupy.
            if (secondItem != null) bindMenuButton(view.findViewById(ViewIds.secondButton), secondItem) else view.findViewById<Button>(
                ViewIds.secondButton
            ).visibility = View.INVISIBLE
            return view
        }

        private fun bindMenuButton(button: Button, item: MainMenuRec) {
            button.text = item.title
            button.setCompoundDrawablesWithIntrinsicBounds(null, button.resources.getDrawable(item.imageResId), null, null)
            button.setOnClickListener { view -> runMenuAction(item, view) }
            // postInit runs after the text, icon and listener are set but before isEnabled, so
            // item.isEnable overrides any enabled state set inside postInit.
            item.postInit?.invoke(button)
            button.isEnabled = item.isEnable
        }

        /**
         * The clicked view is passed in but not used; only the item's onclick runs.
         */
        private fun runMenuAction(menuRec: MainMenuRec, view: View) {
            menuRec.onclick.invoke()
        }
    }

    protected val logger: Logger = LoggerFactory.getLogger(javaClass)

    protected lateinit var menuAdapter: MenuAdapter

    protected abstract fun reload()

    protected abstract fun getMenuItems(): MutableList<MainMenuRec>


    protected fun openMessageList() {
        val intent = Intent(baseContext, frmMessageList::class.java)
        startActivity(intent)
        // Calling finish after startActivity removes this menu from the back stack.
        finish()
    }


    protected fun openReservationOrderList() {
        val intent = Intent(this, frmReservationOrderList::class.java)
        startActivity(intent)
        finish()
    }

    protected fun showAutoOrderDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(R.string.menu_meet_order_for_auto))
        val rg = dialog.findViewById<RadioGroup>(R.id.radio_group)

        val rbOn = createRadioButton(getString(R.string.rb_on_2))
        // The initial check state mirrors the stored preference, so exactly one of the two buttons
        // starts checked.
        rbOn.isChecked = prefs.isMeetOrderForAuto
        rbOn.setOnClickListener { setAutoOrderOn(dialog, it) }

        val rbOff = createRadioButton(getString(R.string.rb_off_2))
        rbOff.isChecked = !prefs.isMeetOrderForAuto
        rbOff.setOnClickListener { setAutoOrderOff(dialog, it) }

        rg.addView(rbOn)
        rg.addView(rbOff)
        dialog.show()
    }


    private fun setAutoOrderOn(dialog: Dialog, button: View) {
        dialog.dismiss()
        sendAutoOrder(true)
    }

    private fun setAutoOrderOff(dialog: Dialog, button: View) {
        dialog.dismiss()
        sendAutoOrder(false)
    }

    private fun sendAutoOrder(enabled: Boolean) {
        try {
            // prefs is written only after the send returns, so a failed send leaves the stored
            // value unchanged.
            session.sendMeetOrderForAuto(enabled)
            prefs.isMeetOrderForAuto = enabled
        } catch (e: ConnectionLostException) {
            session.showMessage("Ошибка", "Произошла ошибка при отправке данных")
            e.printStackTrace()
        }
        // reload runs whether the send succeeded or failed, so the menu is redrawn from current
        // prefs.
        reload()
    }


    // предварительный заказ для автомобилей
    protected fun showPredvarOrderDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(R.string.menu_predvar_order_for_auto))
        val rg = dialog.findViewById<RadioGroup>(R.id.radio_group)

        val rbOn = createRadioButton(getString(R.string.rb_on_2))
        rbOn.isChecked = prefs.isPredvarOrderForAuto
        rbOn.setOnClickListener { setPredvarOrderOn(dialog, it) }

        val rbOff = createRadioButton(getString(R.string.rb_off_2))
        rbOff.isChecked = !prefs.isPredvarOrderForAuto
        rbOff.setOnClickListener { setPredvarOrderOff(dialog, it) }

        rg.addView(rbOn)
        rg.addView(rbOff)
        dialog.show()
    }

    private fun setPredvarOrderOn(dialog: Dialog, button: View) {
        dialog.dismiss()
        sendPredvarOrder(true)
    }

    private fun setPredvarOrderOff(dialog: Dialog, button: View) {
        dialog.dismiss()
        sendPredvarOrder(false)
    }


    /**
     * Same flow as sendAutoOrder, except that a failure is reported with a Toast instead of a
     * session message.
     */
    private fun sendPredvarOrder(enabled: Boolean) {
        try {
            session.sendPredvarOrderForAuto(enabled)
            prefs.isPredvarOrderForAuto = enabled
        } catch (e: ConnectionLostException) {
            e.printStackTrace()
            Toast.makeText(this, "Ошибка при обращение к серверу!", Toast.LENGTH_SHORT).show()
        }
        reload()
    }



    protected fun refreshMenu() {
        menuAdapter.setItems(getMenuItems())
    }

    fun onClickBtnCancel(view: View) {
        finish()
    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        super.onDestroy()
    }

    protected fun createDialog(): Dialog {
        val dialog = Dialog(this)
        if (prefs.isDayTheme) {
            // The filter multiplies each channel by 0 and adds R.color.White, so the background
            // becomes that color whatever it was before.
            dialog.window!!.decorView.background
                .setColorFilter(LightingColorFilter(Color.BLACK, resources.getColor(R.color.White)))
        }
        // This content view must be set before callers look up R.id.radio_group; otherwise
        // findViewById returns null.
        dialog.setContentView(R.layout.radiobutton_dialog)
        currentDialog = dialog
        return dialog
    }

    protected fun createRadioButton(name: String): RadioButton {
        val rb = RadioButton(this)
        rb.text = name
        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        return rb
    }

    protected fun createThemeButton(dialog: Dialog, type: String): RadioButton {
        val rb = RadioButton(this)
        // Any type other than "auto" or "day" is labeled as the night theme.
        rb.text = if (type == "auto") getString(R.string.theme_name_auto)
                  else if (type == "day") getString(R.string.theme_name_day) else getString(R.string.theme_name_night)
        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
        // The button starts checked only when the stored themeMode equals this type.
        rb.isChecked = prefs.themeMode == type
        rb.setOnClickListener { selectTheme(dialog, type) }
        return rb
    }

    private fun selectTheme(dialog: Dialog, type: String) {
        dialog.dismiss()
        prefs.changeThemeMode(type)
        // The activity finishes after the theme mode is saved.
        finish()
    }


}
