/*
 * Implements the address record coder by converting strings to and from Base64, with one lazily
 * created shared instance.
 */
package rhen.taxiandroid.system

import android.os.Build
import android.util.Base64

import rhen.taxiandroid.protocol.AddressRecord

class Base64AddressCoder : AddressRecord.ICoder {
    override fun decode(input: String): String {
        // Below FROYO, where android.util.Base64 is not available, the input passes through
        // unchanged in both directions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            String(Base64.decode(input, Base64.DEFAULT))
        else
           input
    }

    override fun encode(input: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            // Kotlin encodes the text as UTF-8 before Base64.
            Base64.encodeToString(input.toByteArray(), Base64.DEFAULT)
        else
            input
    }

    companion object {
        private var instance: Base64AddressCoder? = null

        fun getInstance(): Base64AddressCoder {
            if (instance == null)
                instance = Base64AddressCoder()

            return instance!!
        }
    }

}
