package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import rhen.taxiandroid.register.result.PasportData

@JsonIgnoreProperties(ignoreUnknown = true)
class InputPassport(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    /**
     * The widget hands in a PasportData as JSON text, or "" when a field does not read as a
     * number.
     */
    override fun valid(value: Any?): Boolean {
        // The "" handed in for an unreadable field counts as empty, so it passes when the element
        // is not required.
        val text = (value as? String)?.trim() ?: ""
        if (text.isEmpty())
            return !required
        val data = try {
            // Any parse failure, including malformed JSON, makes the value invalid.
            ObjectMapper().registerKotlinModule().readValue(text, PasportData::class.java)
        } catch (e: Exception) {
            return false
        }
        // Read back as numbers, series and number have lost their leading zeros.
        return data.series in 0..9999 && data.number in 0..999999
    }

    /**
     * The series: up to 4 digits, as typed or as read back from saved data (where the leading
     * zeros are lost).
     */
    fun validSeries(series: String): Boolean = Regex("\\d{1,4}").matches(series)

    /**
     * The number: up to 6 digits, likewise.
     */
    fun validNumber(number: String): Boolean = Regex("\\d{1,6}").matches(number)
}
