/*
 * Serializable registration status with a code, a date as a long and any errors.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown=true)
data class RegisterStatus(val code: Int,
                          val date: Long,
                          val errors: List<RegisterError>
): Serializable {

    /**
     * Values for code: in process, needs correction, success and fully rejected.
     */
    companion object {
        const val STATUS_CODE_IN_PROCESS = 1
        const val STATUS_CODE_NEED_CORRECTION = 2
        const val STATUS_CODE_SUCCESS = 3
        const val STATUS_CODE_REJECTED_FULL = 4
    }
}
