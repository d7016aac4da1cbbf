/*
 * Carries the app version, OS version and device model as a version-info request packet:
 * writeUniversalInternal stores the three strings under named keys in a MapDataWrapper, and of()
 * reads the same keys back from a stream.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketVersionInfoRequest(
        val version: String,
        val osVersion: String,
        val deviceModel: String) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(VERSION, version)
        out_.putString(OS_VERSION, osVersion)
        out_.putString(DEVICE_MODEL, deviceModel)
    }

    companion object {
        private const val VERSION = "version"
        private const val OS_VERSION = "osVersion"
        private const val DEVICE_MODEL = "deviceModel"

        @Throws(IOException::class)
        fun of(inputStream: DataInputStream): PacketVersionInfoRequest {
            val d = getMapDataWrapper(inputStream)
            // Absent keys become empty strings, so decoding never yields null fields.
            return PacketVersionInfoRequest(
                    d.getString(VERSION, ""),
                    d.getString(OS_VERSION, ""),
                    d.getString(DEVICE_MODEL, ""))
        }
    }
}
