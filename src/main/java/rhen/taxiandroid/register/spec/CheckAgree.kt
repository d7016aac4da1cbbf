/*
 * A check box the driver must tick; only a Boolean true passes, so null and false fail.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class CheckAgree(
        override val id: String,
        val text: String
) : FormElementSpecification() {

    /**
     * The box must be ticked.
     */
    override fun valid(value: Any?): Boolean = value == true
}
