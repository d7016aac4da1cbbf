/*
 * Carries the client's state snapshot in one keyed map. The snapshot holds a state code, a
 * photo-inspection state, a message, a not-completed-order flag, a dynamic coefficient with its
 * grade, a photo-delay note, an OrderRecord and an optional ShiftPeriod. writeUniversalInternal
 * puts the plain fields under literal keys and lets OrderRecord.write and ShiftPeriod.write add
 * their own entries to the same map. of reads the fields back with defaults and passes the two
 * records to OrderRecord.read and ShiftPeriod.read.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketClientStateChangedRequest(
    var state: Int,
    val statePhotoOsmotr: Int,
    val message: String,
    var isHasNotCompleteOrder: Boolean,
    val dynKoef: Double,
    val gradeDynKoef: Int,
    val photoDelayNote: String,
    var orderRecord: OrderRecord,
    val shiftPeriod: ShiftPeriod?
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("state", state)
        out_.putString("message", message)
        out_.putInt("statePhotoOsmotr", statePhotoOsmotr)
        // OrderRecord writes into the same map with index 0, and of reads it with the same index,
        // so the two must stay in step.
        orderRecord.write(out_, 0)
        out_.putBool("hasNCOrder", isHasNotCompleteOrder)
        out_.putDouble("dynKoef", dynKoef)
        out_.putInt("gradeDynKoef", gradeDynKoef)
        out_.putString("photoDelayNote", photoDelayNote)
        // When shiftPeriod is null, nothing is written for it, and ShiftPeriod.read decides what
        // the reader gets.
        shiftPeriod?.write(out_)
    }

    companion object {
        /**
         * State codes are not contiguous (for example 17, 121, 131 and 151), so code that compares
         * them must use exact values, not ranges.
         */
        const val CLIENT_STATE_UNKNOWN: Int = -1
        const val CLIENT_STATE_OK: Int = 0
        const val CLIENT_STATE_NO_SMENA: Int = 1
        const val CLIENT_STATE_BLOCK_PHOTO: Int = 2
        const val CLIENT_STATE_BLOCK_OTHER: Int = 3
        const val CLIENT_STATE_BLOCK_FINANCE: Int = 5
        const val CLIENT_STATE_BLOCK_NEEDPHONECONFIRM: Int = 17
        const val CLIENT_STATE_BLOCK_PHOTO_CONFIRM: Int = 4
        const val CLIENT_STATE_ORDER: Int = 6
        const val CLIENT_STATE_ORDER_CANCEL: Int = 11
        const val CLIENT_STATE_ORDER_TAKEN: Int = 12
        const val CLIENT_STATE_ORDER_CONFIRM_SEND: Int = 121
        const val CLIENT_STATE_ORDER_PRED_RESERVE_ASK: Int = 13
        const val CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX: Int = 131
        const val CLIENT_STATE_ORDER_PRED_RESERVE_OK: Int = 14
        const val CLIENT_STATE_ORDER_PRED_RESERVE_NO: Int = 15
        const val CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX: Int = 151

        /**
         * Substate numbers overlap: CLIENT_SUBSTATE_ORDER_CONFIRM equals CLIENT_STATE_ORDER (6),
         * and STARTWAIT equals TAXOMETER_START (8). These values cannot be told apart by number
         * alone.
         */
        const val CLIENT_SUBSTATE_ORDER_CONFIRM: Int = 6
        const val CLIENT_SUBSTATE_ORDER_INPLACE: Int = 7
        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_START: Int = 8
        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP: Int = 9
        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_STARTWAIT: Int = CLIENT_SUBSTATE_ORDER_TAXOMETER_START

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketClientStateChangedRequest {
            val result =
                AbstractPacketUniversal.getMapDataWrapper(in_)
            // Missing keys default to 0, empty strings, false and 0.0. A missing state therefore
            // reads as CLIENT_STATE_OK (0), not CLIENT_STATE_UNKNOWN (-1).
            val state_ = result.getInt("state", 0)
            val statePhotoOsmotr_ = result.getInt("statePhotoOsmotr", 0)
            val message_ = result.getString("message", "")
            val hasNCOrder_ = result.getBool("hasNCOrder", false)
            val dynKoef_ = result.getDouble("dynKoef", 0.0)
            val gradeDynKoef_ = result.getInt("gradeDynKoef", 0)
            val photoDelayNote_ = result.getString("photoDelayNote", "")

            // Both records are read from the same map after the plain fields. Their keys come from
            // OrderRecord and ShiftPeriod and must not clash with the literals above.
            val orderRecord_: OrderRecord = OrderRecord.read(result, 0)
            val shiftPeriod_: ShiftPeriod? = ShiftPeriod.read(result)

            return PacketClientStateChangedRequest(
                state_,
                statePhotoOsmotr_,
                message_,
                hasNCOrder_,
                dynKoef_,
                gradeDynKoef_,
                photoDelayNote_,
                orderRecord_,
                shiftPeriod_
            )
        }
    }
}
