/*
 * Wraps a string-to-string map and turns typed values into text and back under string keys; the
 * protocol records read and write through it. Writes go straight into the map passed to the
 * constructor, so the caller's map sees them. Most getters take a default that replaces both a
 * missing key and text that does not parse.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Date

class MapDataWrapper(private val map: MutableMap<String, String>) {

    /**
     * Throws for an absent key; the getters that take a default rely on this to fall through to
     * that default.
     */
    private fun getValue(key: String): String {
        val s = map[key]
        if (s == null) {
            throw Exception("MapDataWrapper. Не найдено значение по ключу $key")
        } else {
            return s
        }
    }

    fun contains(key: String):Boolean = map.containsKey(key)

    fun getBigDecimal(key: String, defaultValue: BigDecimal): BigDecimal {
        try {
            return BigDecimal(getValue(key))
        } catch (e: Exception) {
            return defaultValue
        }
    }

    fun getBigInteger(key: String, defaultValue: BigInteger): BigInteger {
        try {
            return BigInteger(getValue(key))
        } catch (e: Exception) {
            return defaultValue
        }
    }

    fun getBool(key: String, defaultValue: Boolean): Boolean {
        try {
            // Only the exact text "1" is true; a present value such as "true" gives false, not the
            // default.
            return getValue(key) == "1"
        } catch (e: Exception) {
            return defaultValue
        }
    }

    /**
     * Unlike the other getters, this throws for a missing key; the empty text that putDateTime
     * writes for null comes back as null.
     */
    fun getDateTime(key: String): Date? {
        val value = getValue(key)
        return if (value.isEmpty()) null else MyDateTime.parseToDate(value)
    }

    fun getDouble(key: String, defaultValue: Double): Double {
        try {
            return getValue(key).toDouble()
        } catch (e: Exception) {
            return defaultValue
        }
    }

    fun getInt(key: String, defaultValue: Int): Int {
        try {
            // Text such as "12.5" fails toInt and gives the default.
            return getValue(key).toInt()
        } catch (e: Exception) {
            return defaultValue
        }
    }

    fun getLong(key: String, defaultValue: Long): Long {
        try {
            return getValue(key).toLong()
        } catch (e: Exception) {
            return defaultValue
        }
    }

    fun getString(key: String, defaultValue: String): String {
        try {
            return getValue(key)
        } catch (e: Exception) {
            return defaultValue
        }
    }


    fun putBigDecimal(key: String, value: BigDecimal) {
        // toPlainString keeps exponent notation out of the text, so 1E+3 is stored as "1000".
        map.put(key, value.toPlainString())
    }

    fun putBigInteger(key: String, value: BigInteger) {
        map.put(key, value.toString())
    }

    fun putBool(key: String, value: Boolean) {
        map.put(key, if (value) "1" else "0")
    }

    fun putDateTime(key: String, value: Date?) {
        if (value != null) {
            map.put(key, MyDateTime.parseDateToString(value))
        } else {
            map.put(key, "")
        }
    }

    fun putDouble(key: String, value: Double) {
        map.put(key, value.toString())
    }

    fun putInt(key: String, value: Int) {
        map.put(key, value.toString())
    }

    fun putLong(key: String, value: Long) {
        map.put(key, value.toString())
    }

    /**
     * Null is stored as empty text, so it reads back as "" rather than null.
     */
    fun putString(key: String, value: String?) {
        map.put(key, value ?: "")
    }

    override fun toString(): String{
        return map.toString()
    }

    /**
     * Returns the default when the stored text is empty, when the key is missing and when parsing
     * throws.
     */
    fun getDateTime(key: String, defaultValue: Date): Date {
        return try {
            val dt = this.getDateTime(key)
            if (dt == null) defaultValue else dt
        } catch (e: Exception) {
            defaultValue
        }
    }

}
