/*
 * Carries a check identifier string and a recreate flag, written under the keys "UUID" and
 * "RECREATE" and read back by of under the same keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketFiscalCheckRequest(
        val uuid: String,
        val isRecreate: Boolean
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(FISCAL_UUID, uuid)
        out_.putBool(FISCAL_RECREATE, isRecreate)
    }

    companion object {

        private const val FISCAL_UUID = "UUID"
        private const val FISCAL_RECREATE = "RECREATE"

        fun of(in_: DataInputStream): PacketFiscalCheckRequest {
            val mapDataWrapper = getMapDataWrapper(in_)
            // Absent entries decode as an empty identifier and false.
            val uuid = mapDataWrapper.getString(FISCAL_UUID, "")
            val isRecreate = mapDataWrapper.getBool(FISCAL_RECREATE, false)
            return PacketFiscalCheckRequest(uuid, isRecreate)
        }

    }

}
