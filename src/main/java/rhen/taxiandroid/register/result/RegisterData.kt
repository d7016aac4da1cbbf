package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * сущность собранных данных для регистрации
 */
@JsonIgnoreProperties(ignoreUnknown=true)
data class RegisterData(val requestId: String, val elements: ArrayList<ElementData>)
