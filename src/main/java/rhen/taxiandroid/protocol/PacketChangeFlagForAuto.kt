/*
 * Carries a typed boolean flag for the car in a keyed map. writeUniversalInternal stores the value
 * and the type, and of reads them back from a stream through getMapDataWrapper, using
 * FLAGTYPE_MEETORDER and false when a key is missing.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketChangeFlagForAuto(val flagtype: Int, val isFlagvalue: Boolean) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool(FLAGVALUE, isFlagvalue)
        out_.putInt(FLAGTYPE, flagtype)
    }

    companion object {
        /**
         * The writer and the reader both use these keys, so renaming one breaks packets that were
         * already encoded with the old name.
         */
        private const val FLAGVALUE = "mofa"
        private const val FLAGTYPE = "flagtype"
        const val FLAGTYPE_MEETORDER: Int = 0
        const val FLAGTYPE_PREDVARPREDLAG: Int = 1

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketChangeFlagForAuto {
            val result =
                AbstractPacketUniversal.getMapDataWrapper(in_)
            val flagType = result.getInt(FLAGTYPE, FLAGTYPE_MEETORDER)
            val flagValue = result.getBool(FLAGVALUE, false)
            return PacketChangeFlagForAuto(flagType, flagValue)
        }
    }
}
