/*
 * Carries one chunk of Base64 text for a photo, tagged with a photo number and a packet number;
 * both directions use the same three private key constants.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketRegularOsmotrWithNumPhotoRequest(
    val numPhoto: Int,
    val numberPacket: Int,
    val bufferBase64: String
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(NUMPHOTO, numPhoto)
        out_.putInt(NUMBERPACKET, numberPacket)
        out_.putString(BUFFER, bufferBase64)
    }

    companion object {
        private const val NUMPHOTO = "numphoto"
        private const val NUMBERPACKET = "numberpacket"
        private const val BUFFER = "buffer"

        fun of(in_: DataInputStream): PacketRegularOsmotrWithNumPhotoRequest {
            val out = getMapDataWrapper(in_)
            // Missing numbers read as 0 and a missing buffer reads as an empty string, so none of
            // the constructor arguments is ever null.
            return PacketRegularOsmotrWithNumPhotoRequest(
                out.getInt(NUMPHOTO, 0),
                out.getInt(NUMBERPACKET, 0),
                out.getString(BUFFER, "")
            )
        }
    }
}
