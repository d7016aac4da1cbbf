/*
 * Carries a status code and a URL under "FISCALSTATUS" and "FISCALURL", and the public constants
 * name the status codes 1 to 3.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * The error status is the default only when the class is built directly, because of always passes
 * a status.
 */
data class PacketFiscalCheckResponse(
        val status: Int = FISCAL_STATUS_ERROR,
        val url: String
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(FISCAL_STATUS, status)
        out_.putString(FISCAL_URL, url)
    }

    companion object {

        private const val FISCAL_STATUS = "FISCALSTATUS"
        private const val FISCAL_URL = "FISCALURL"
        const val FISCAL_STATUS_INPROGRESS = 1
        const val FISCAL_STATUS_SUCCESS = 2
        const val FISCAL_STATUS_ERROR = 3

        fun of(in_: DataInputStream): PacketFiscalCheckResponse {
            val mapDataWrapper = getMapDataWrapper(in_)
            // A missing status decodes as 0, which matches none of the three status constants.
            val status = mapDataWrapper.getInt(FISCAL_STATUS, 0)
            val url = mapDataWrapper.getString(FISCAL_URL, "")
            return PacketFiscalCheckResponse(status, url)
        }

    }

}
