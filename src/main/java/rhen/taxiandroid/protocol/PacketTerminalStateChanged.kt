/*
 * Carries one terminal state byte in the universal map format. Writing stores it as an int under
 * "s", and of() reads it back and narrows it to a byte.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketTerminalStateChanged(val state: Byte) : AbstractPacketUniversal() {

    protected override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("s", state.toInt())
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTerminalStateChanged {
            val map = getMapDataWrapper(in_)
            // A missing "s" entry yields 0, which equals STATE_IDLE.
            val state: Byte = map.getInt("s", 0).toByte()
            return PacketTerminalStateChanged(state)
        }

        // STATE CONSTANTS
        public const val STATE_IDLE = 0.toByte()//просто свободен
        public const val STATE_TAXOMETERSTARTEDNMIN = 10.toByte()// Таксометр включен N мин до старта заказа - предактиновация
    }
}
