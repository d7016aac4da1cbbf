/*
 * Form element for a VIN: an empty value passes unless required, and any other value is checked
 * against VIN.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class InputVehicleVin(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    /**
     * A VIN: 17 letters and digits, without I, O and Q.
     */
    override fun valid(value: Any?): Boolean {
        // Uppercasing before the match lets lowercase input pass, and matches() needs the whole
        // text to fit, so 16 or 18 characters fail.
        val text = (value as? String)?.trim()?.uppercase() ?: ""
        return if (text.isEmpty()) !required else VIN.matches(text)
    }

    companion object {
        private val VIN = Regex("[A-HJ-NPR-Z0-9]{17}")
    }
}
