/*
 * Carries a named event string and an order id in a keyed map. writeUniversalInternal writes them
 * under the keys "event" and "orderid", and of reads them back through getMapDataWrapper, so the
 * two literals must match on both sides. The companion constants are the event strings defined
 * here for the event field.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketClientEventRequest(val event: String, val orderid: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("event", event)
        out_.putInt("orderid", orderid)
    }

    companion object {
        /**
         * These are values for event. The field is a plain String, so any other text is also
         * accepted when constructing or reading the packet.
         */
        const val DO_ORDERCONFIRM: String = "do_OrderConfirm"
        const val DO_ORDERRESTORE: String = "do_OrderRestore"
        const val DO_ORDERCONFIRMSEND: String = "do_OrderConfirmSend"
        const val DO_ORDERCONFIRMDELIVERED: String = "do_OrderConfirmDelivered"
        const val DO_CHECKBLOCK: String = "do_CheckBlock"
        const val DO_ORDERCANCEL: String = "do_OrderCancel"
        const val DO_PREDVARCANCELTAX: String = "do_PredvarCancelTax"
        const val DO_PREDVARCONFIRMTAX: String = "do_PredvarConfirmTax"
        const val DO_PREDVARSUCCESSTAX: String = "do_PredvarSuccessTax"
        const val DO_PREDVARCANCEL: String = "do_PredvarCancel"
        const val DO_PREDVARCONFIRM: String = "do_PredvarConfirm"
        const val DO_PREDVARSUCCESS: String = "do_PredvarSuccess"
        const val DO_ORDERTAKE: String = "do_OrderTake"
        const val EVENT_TAXSTART: String = "event_TaxStart"
        const val EVENT_TAXSTARTWAIT: String = "event_TaxStartWait"
        const val EVENT_TAXSTOP: String = "event_TaxStop"
        const val EVENT_ARRIVED: String = "event_Arrived"
        const val DO_EXIT: String = "do_Exit"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketClientEventRequest {
            val result =
                AbstractPacketUniversal.getMapDataWrapper(in_)
            // Missing keys give an empty event and order id 0 rather than an error, so the caller
            // has to handle those values.
            val eventstr = result.getString("event", "")
            val orderid = result.getInt("orderid", 0)
            return PacketClientEventRequest(eventstr, orderid)
        }
    }
}
