/*
 * Shows a list of address records as full-width bold buttons, labelling the first as the pickup
 * point and the rest as destinations, and passes a tapped address to the chooser. Instances come
 * only from the companion's create, which sets the list after construction. getView builds the
 * labels from that list and stores each record in its button's tag, so the shared click handler
 * can recover the right record.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import java.util.ArrayList
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AddressRecord

class AddressListAdapter private constructor(private val activity: Activity,
                                             private val session: Session,
                                             private val chooser: AddressListAdapter.AddressChooser) : BaseAdapter() {

    /**
     * Replaced by create right after construction. Until then it is empty, so getCount returns 0.
     */
    private var addresses: List<AddressRecord> = ArrayList()

    override fun getCount(): Int {
        return addresses.size
    }

    override fun getItem(position: Int): Any {
        return addresses[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rec = getItem(position) as AddressRecord
        // With three addresses, positions 0, 1 and 2 read "Откуда:", "Куда 1:" and "Куда 2:". With
        // two addresses, position 1 gets a plain "Куда:" because there is only one destination to
        // name.
        val fromToString: String = when {
            position == 0 -> "Откуда:"
            addresses.size > 2 -> "Куда $position:"
            else -> "Куда:"
        }

        // A recycled view is cast back to Button, so this relies on the list only returning views
        // made here. Every style and text property is set again below because a reused button
        // still carries the previous row's values.
        val btn = if (convertView == null) {
            val b = Button(activity)
            b.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            b
        } else {
            convertView as Button
        }
        btn.setTypeface(null, Typeface.BOLD)
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        btn.text = "$fromToString ${rec.name}"
        btn.setMinLines(2)
        // The tag is overwritten on every bind, so a recycled button reports the record of its
        // current row rather than the one it was first created for.
        btn.tag = rec

        btn.setOnClickListener { v ->
            // hand the address stored in the button's tag to the owner
            val button = v as Button
            val address = button.tag as AddressRecord

            chooser.onAddressChosen(address)
        }

        return btn
    }

    interface AddressChooser {
        fun onAddressChosen(address: AddressRecord)
    }

    companion object AddressListAdapterFactory {
        fun create(act: Activity, list: List<AddressRecord>, session: Session, addressChooser: AddressChooser): AddressListAdapter {
            val adapter = AddressListAdapter(act, session, addressChooser)
            adapter.addresses = list
            return adapter
        }
    }
}
