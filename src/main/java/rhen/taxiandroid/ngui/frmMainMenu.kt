/*
 * Shows the driver's main menu as a grid of MainMenuRec entries, each holding a label, an icon, an
 * enabled flag and a click action, and rebuilds the list on each getMenuItems call from the
 * current prefs and session state. Actions that need confirmation start frmConfirmation with
 * request codes 1 to 4, and onActivityResult acts on them: 1 sends the alarm, 2 exits, 3 opens the
 * photo inspection and 4 opens the free taximeter. Region, theme and sound settings use
 * radio-button dialogs that write prefs, and then either refresh the menu or close the activity.
 * onCreate has to set prefs, menuAdapter and appListAdapter before it calls refreshMenu.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Window
import android.widget.GridView
import android.widget.RadioButton
import android.widget.RadioGroup
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.menu.MenuActivity
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.MainMenuRec

class frmMainMenu : MenuActivity() {
    /**
     * Assigned in onCreate and used only by the map item's action, so it must be set before any
     * menu click can happen.
     */
    private lateinit var appListAdapter: NavAppAdapter

    /**
     * Builds one radio button per district and checks the one whose idx matches the current
     * district. Picking a district stores it and closes the whole menu, so the "Регион: …" label
     * is rebuilt the next time the menu opens.
     */
    private fun showRegionDialog() {
        val dialog = createDialog()
        dialog.setTitle("Выбор региона")
        val group = dialog.findViewById<RadioGroup>(R.id.radio_group)
        for (district in session.prefs.districts) {
            val button = RadioButton(this)
            button.text = district.name
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // Districts are matched by idx, not by object identity, so the current district is
            // checked even when it is a different instance from the list entry.
            if (district.idx == session.prefs.currentDistrict.idx) button.isChecked = true
            button.setOnClickListener {
                dialog.dismiss()
                // Switching to another district is reported to the tracker; picking the current
                // district again reports nothing.
                if (session.prefs.currentDistrict.idx != district.idx) {
                    TaxiApplication.getApplication().tracker.reportChangeDistrict()
                }
                session.prefs.currentDistrict = district
                finish()
            }
            group.addView(button)
        }
        dialog.show()
    }

    private fun showThemeDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(R.string.dialog_choose_theme_title))
        val group = dialog.findViewById<RadioGroup>(R.id.radio_group)
        // The keys are passed to createThemeButton in this order, so the dialog lists auto, day
        // and night top to bottom.
        for (key in listOf("auto", "day", "night"))
            group.addView(createThemeButton(dialog, key))
        dialog.show()
    }

    /**
     * The two buttons mirror prefs.soundFreeOrder, so exactly one starts checked. Each click
     * dismisses the dialog, writes the flag and refreshes the menu so the sound item switches
     * between its on and off icons.
     */
    private fun showSoundDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(R.string.menu_free_order_sound))
        val group = dialog.findViewById<RadioGroup>(R.id.radio_group)
        val rbOn = createRadioButton(getString(R.string.rb_on))
        rbOn.isChecked = prefs.soundFreeOrder
        rbOn.setOnClickListener { dialog.dismiss(); prefs.soundFreeOrder = true; refreshMenu() }
        val rbOff = createRadioButton(getString(R.string.rb_off))
        rbOff.isChecked = !prefs.soundFreeOrder
        rbOff.setOnClickListener { dialog.dismiss(); prefs.soundFreeOrder = false; refreshMenu() }
        group.addView(rbOn)
        group.addView(rbOff)
        dialog.show()
    }

    override fun reload() {
        this.refreshMenu()
    }

    /**
     * Items are added in display order. The taximeter, photo inspection, balance top-up,
     * meet-order and region items appear only when their conditions hold. For example, with a
     * single district and no tariffs, neither the region item nor the taximeter item is added.
     */
    override fun getMenuItems(): MutableList<MainMenuRec> {

        val menuItems: MutableList<MainMenuRec> = ArrayList()

        menuItems.add(MainMenuRec("Сообщение диспетчеру", R.drawable.message, true) {
            openMessageList()
        })

        menuItems.add(MainMenuRec("Предварит. заказы", R.drawable.predvar, true) {
            openReservationOrderList()
        })

        // The taximeter item appears only when tariffs exist and is enabled only while
        // clientState.state is 0.
        if (session.prefs.tariffs.size > 0)
            menuItems.add(MainMenuRec(
                "Таксометр",
                R.drawable.taxometer,
                session.clientState.state == 0
            ) {
                intent = Intent(this.baseContext, frmConfirmation::class.java)
                    .putExtra("namebutton", "ОТКРЫТЬ")
                    .putExtra(
                        "text", "ОТКРЫТЬ СВОБОДНЫЙ ТАКСОМЕТР?"
                    )
                    .putExtra("iconid", R.drawable.accept)
                    .putExtra("visiblebtn", true)
                // Request code 4 is handled in onActivityResult, which resets the meter and opens
                // frmGPSMeter.
                startActivityForResult(intent, 4)
            })

        menuItems.add(MainMenuRec("Карта", R.drawable.map, true) {
            // Opens the navigation-app chooser with an empty address and 0.0 coordinates.
            NavAppAdapter.showChooser(this, appListAdapter, session.prefs, "", 0.0, 0.0, true, false)
        })

        menuItems.add(MainMenuRec("Выход", R.drawable.close, true) {
            intent = Intent(this.baseContext, frmConfirmation::class.java)
                .putExtra("namebutton", "ВЫХОД")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", R.drawable.close)
                .putExtra("visiblebtn", true)
            // Request code 2 leads to stopping the Session service and closing the menu.
            startActivityForResult(intent, 2)
        })

        //Если есть данные по фотоосмотру - то показываем пункт меню Фотоосмотр
        if (session.clientState.statePhotoOsmotr > 0)
            menuItems.add(MainMenuRec("Фотоосмотр", R.drawable.shoot, true) {
                // Depends on session.addInfoPhoto being set whenever statePhotoOsmotr is above 0,
                // because `!!` throws if it is null when the item is tapped.
                val infoPhoto = session.addInfoPhoto!!
                intent = Intent(this, frmConfirmation::class.java)
                    .putExtra("namebutton", "Фотоосмотр")
                    .putExtra("text", infoPhoto.message.replace("\\n", "\n"))
                    .putExtra("iconid", R.drawable.shoot)
                    .putExtra("visiblebtn", infoPhoto.isSuccessful)
                    .putExtra("gravity_top", true)
                startActivityForResult(intent, 3)
            })

        menuItems.add(MainMenuRec("Тревога", R.drawable.alarm, true) {
            intent = Intent(this.baseContext, frmConfirmation::class.java)
                .putExtra("namebutton", "ТРЕВОГА")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", R.drawable.alarm)
                .putExtra("visiblebtn", true)
            // Request code 1 leads to sending the alarm message in onActivityResult.
            startActivityForResult(intent, 1)
        })


        if (prefs.isPayByCardEnabled)
            menuItems.add(MainMenuRec("Пополнить баланс", R.drawable.cards, true) {
                intent = Intent(this, frmNews::class.java).putExtra("showtype", 3)
                startActivity(intent)
                // The menu closes after frmNews opens with showtype 3.
                finish()
            })

        menuItems.add(MainMenuRec("Личный кабинет", R.drawable.news, true) {
            intent = Intent(this, frmNews::class.java);
            startActivity(intent);
            finish()
        })

        // Звук свободных заказов
        val soundIcon = if (prefs.soundFreeOrder) R.drawable.volume_on else R.drawable.volume_off
        menuItems.add(MainMenuRec(getString(R.string.menu_free_order_sound), soundIcon, true) {
            showSoundDialog()
        })

        menuItems.add(MainMenuRec("История", R.drawable.history, true) {
            intent = Intent(this.baseContext, frmHistory::class.java)
            startActivity(intent)
            finish()
        })

        // Any themeMode other than "day" or "night", including "auto", gets the auto icon.
        val themeIcon = if (prefs.themeMode == "day") R.drawable.theme_day
            else if (prefs.themeMode == "night") R.drawable.theme_night
            else R.drawable.theme_auto
        menuItems.add(MainMenuRec("Режим", themeIcon, true) {
            showThemeDialog()
        })

        if (prefs.isMeetOrder) {
            menuItems.add(MainMenuRec(
                getString(R.string.menu_meet_order_for_auto),
                if (prefs.isMeetOrderForAuto) R.drawable.people_meet else R.drawable.people_meet_blocked,
                true,
            ) {
                showAutoOrderDialog()
            })
        }
        menuItems.add(MainMenuRec(
            getString(R.string.menu_predvar_order_for_auto),
            if (session.prefs.isPredvarOrderForAuto) R.drawable.predvar_offer else R.drawable.predvar_offer_blocked,
            true,
        ) {
            showPredvarOrderDialog()
        })

        // A region choice is offered only when there are at least two districts to switch between.
        if (prefs.districts.size > 1) {
            menuItems.add(
                MainMenuRec(
                    "Регион: " + session.prefs.currentDistrict.name,
                    R.drawable.district,
                    true,
                ) {
                    showRegionDialog()
                })
        }

        return menuItems
    }



    //Обработка результата от диалогового окна

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is acted on. Each request code matches exactly one branch, and cancelled
        // confirmations change nothing.
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == 3) {
            startActivity(Intent(this, frmPhotoOsmotr::class.java))
            finish()
        }

        if (resultCode == RESULT_OK && requestCode == 1) {
            // The tracker records the alarm only if sendMessage reports success.
            if (session.sendMessage(true, -2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!"))
                TaxiApplication.getApplication().tracker.reportAlarm()
        }

        if (resultCode == RESULT_OK && requestCode == 2) {
            // Stops the Session service before finishing, so leaving the app also ends the
            // background session.
            stopService(Intent(baseContext, rhen.taxiandroid.comm.Session::class.java))
            logger.info("Нажата кнопка 'ВЫХОД'")
            finish()
        }

        if (resultCode == RESULT_OK && requestCode == 4) {
            // Order state is cleared before the meter is reset so the free taximeter starts with
            // no order (trip number -1) and no tariff, which frmGPSMeter then picks.
            session.clientState.orderRecord = OrderRecord.NullOrderRecord
            session.gpsMeter.tripNumber = -1
            session.gpsMeter.tariff = null
            session.gpsMeter.resetTrip()
            startActivity(Intent(baseContext, frmGPSMeter::class.java))
            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmmainmenu)
        prefs = (applicationContext as TaxiApplication).prefs
        menuAdapter = MenuAdapter()
        findViewById<GridView>(ViewIds.menuGrid).adapter = menuAdapter
        // Created before refreshMenu so that the map item never sees an uninitialised adapter.
        appListAdapter =  NavAppAdapter.createAdapter(this, session)
        refreshMenu()
    }
}
