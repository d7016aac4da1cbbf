/*
 * Carries a login reply as positional binary fields rather than keyed ones: writeInternal emits
 * successful, then message, then closedSmena, and of reads them back in exactly that order, so
 * both sides must change together. The message defaults to a fixed Russian text.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

data class PacketLoginOLDResponse(
        val closedSmena: Boolean,
        val successful: Boolean,
        val message: String = "У Вас устаревшая версия программы. " +
                "Следует установить обновленную версию. " +
                "Попробуйте перезапустить программу для автоматического обновления")
    : AbstractPacketSimple() {

    override fun writeInternal(out: DataOutput) {
        out.writeBoolean(successful)
        out.writeUTF(message)
        out.writeBoolean(closedSmena)
    }

    companion object {
        fun of(in_: DataInputStream): PacketLoginOLDResponse {
            val successful = in_.readBoolean()
            val message = in_.readUTF()
            val closedSmena = in_.readBoolean()
            // The constructor takes closedSmena first, unlike the wire order, so the values read
            // above are passed by position in constructor order.
            return PacketLoginOLDResponse(closedSmena, successful, message)
        }
    }
}
