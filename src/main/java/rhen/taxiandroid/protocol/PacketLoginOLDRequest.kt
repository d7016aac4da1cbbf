package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput
import java.io.IOException

/**
 * Constructor order differs from the stream order, where needOpenSmena comes before mtEvent.
 */
data class PacketLoginOLDRequest(val protocolVersion: Int, val pozivnoy: Int, val version: String,
                                 val password: Int = 0, val mtEvent: String, val needOpenSmena: Boolean)
    : AbstractPacketSimple() {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketLoginOLDRequest {

            val protocolVersion = in_.readInt()
            val pozivnoy = in_.readInt()
            val version = in_.readUTF()
            val password = in_.readInt()
            // the flag is only sent from protocol version 4 on
            val needOpenSmena = if (protocolVersion >= 4) in_.readBoolean() else false
            val mtEvent = in_.readUTF()

            return PacketLoginOLDRequest(protocolVersion, pozivnoy, version, password, mtEvent, needOpenSmena)
        }
    }

    @Throws(IOException::class)
    override fun writeInternal(out: DataOutput) {
        out.writeInt(protocolVersion)
        out.writeInt(pozivnoy)
        out.writeUTF(version)
        out.writeInt(password)
        out.writeBoolean(needOpenSmena)
        out.writeUTF(mtEvent)
    }

}
