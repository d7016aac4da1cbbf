/*
 * Shows a grid of addresses decoded from the "adrlist" intent extra and passes the chosen
 * address's name and coordinates to the navigator-app chooser. onCreate must build appListAdapter
 * before any tap, because both the grid callback (onAddressChosen, then selectAddress) and the
 * open-navigator button hand it to NavAppAdapter.showChooser. When the list is empty or no extras
 * arrive, the empty-list layout is shown and no grid adapter is set.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast
import lime.taxi.driver.id191.R
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.system.Base64AddressCoder

class frmChooseAddress : BaseActivity(), AddressListAdapter.AddressChooser {
    /**
     * Starts as an empty list, so an intent without extras ends in the empty-list layout.
     */
    private var addresses: List<AddressRecord> = ArrayList()
    private lateinit var appListAdapter: NavAppAdapter

    private fun selectAddress(address: AddressRecord) {
        // Both trailing flags are true here, while the open-navigator button passes true, false
        // with an empty name and 0.0, 0.0 coordinates.
        NavAppAdapter.showChooser(this, appListAdapter, prefs,
                address.name, address.latitude, address.longitude, true, true)
    }

    override fun onAddressChosen(address : AddressRecord) {
        // A positive accuracy always gets the first warning. Otherwise a warning appears only when
        // both coordinates are exactly 0.0. Either way the address is still passed on, so warnings
        // never block navigation.
        if (address.accuracy > 0) {
            Toast.makeText(this, "\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435! \u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u043d\u0435 \u0442\u043e\u0447\u043d\u044b\u0435 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b", Toast.LENGTH_LONG).show()
            selectAddress(address)
        } else {
            if (address.longitude == 0.0 && address.latitude == 0.0) {
                Toast.makeText(this, "\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435! \u041a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b \u0430\u0434\u0440\u0435\u0441\u0430 \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b", Toast.LENGTH_LONG).show()
            }
            selectAddress(address)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmchooseaddress)
        intent.extras?.let {
            // A bundle that exists but has no "adrlist" string makes this throw.
            val addrs = it.getString("adrlist")!!
            addresses = AddressRecord.parseFromStr(addrs, Base64AddressCoder.getInstance())
        }
        appListAdapter = NavAppAdapter.createAdapter(this, session)
        if (addresses.size == 0) {
            findViewById<LinearLayout>(ViewIds.emptyListLayout).setVisibility(View.VISIBLE)
        } else {
            findViewById<LinearLayout>(ViewIds.emptyListLayout).setVisibility(View.GONE)
            // The activity is passed twice, as the context and as the AddressChooser, so grid taps
            // come back to onAddressChosen.
            findViewById<GridView>(ViewIds.addressGrid).adapter = AddressListAdapter.create(this@frmChooseAddress,
                    this@frmChooseAddress.addresses, session, this@frmChooseAddress)
        }
        // Opens the navigator chooser without a destination address
        findViewById<Button>(ViewIds.btnOpenNavigator).setOnClickListener {
            NavAppAdapter.showChooser(this@frmChooseAddress, appListAdapter, prefs,
                    "", 0.0, 0.0, true, false)
        }
        findViewById<Button>(ViewIds.btnBack).setOnClickListener { finish() }
    }
}
