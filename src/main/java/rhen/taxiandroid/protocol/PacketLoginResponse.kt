/*
 * Encodes the login reply as keyed map entries, so field order on the wire does not matter, unlike
 * the positional old reply. On reading, of falls back to false for both flags and an empty message
 * when a key is absent.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketLoginResponse(
        val isClosedSmena: Boolean,
        val isSuccessful: Boolean,
        val message: String)
    : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool(CLOSED_SMENA, isClosedSmena)
        out_.putBool(SUCCESSFUL, isSuccessful)
        out_.putString(MESSAGE, message)
    }

    companion object {
        /**
         * These keys must stay identical in writeUniversalInternal and of. A mismatch does not
         * fail; the field just decodes to its default.
         */
        private val CLOSED_SMENA = "closedSmena"
        private val SUCCESSFUL = "successful"
        private val MESSAGE = "message"
        fun of(in_: DataInputStream): PacketLoginResponse {
            val mapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            val closedSmena = mapDataWrapper.getBool(CLOSED_SMENA, false)
            val successful = mapDataWrapper.getBool(SUCCESSFUL, false)
            val message = mapDataWrapper.getString(MESSAGE, "")
            return PacketLoginResponse(closedSmena, successful, message)
        }
    }
}
