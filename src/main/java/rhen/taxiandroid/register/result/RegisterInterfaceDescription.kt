/*
 * Describes the registration screens and checks collected data against every form element they
 * contain.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import rhen.taxiandroid.register.spec.FormElementSpecification

/**
 * Сущность интерфейса для регистрации
 */
@JsonIgnoreProperties(ignoreUnknown=true)
data class RegisterInterfaceDescription(val screens: List<RegisterScreen>) {
    /**
     * Функция проверки на синтаксис ошибок (без учета логики)
     */
    fun checkValid(registerData: RegisterData): List<RegisterError> {
        val error = mutableListOf<RegisterError>()
        val views = mutableListOf<FormElementSpecification>()
        // Flattens the views of all screens in order, so errors follow screen order.
        screens.forEach { views.addAll(it.views) }
        views.forEach { elem ->
            val data = registerData.elements.firstOrNull{ elem.id == it.id}?.data
            if (!elem.valid(data)) {
                error += RegisterError(elem.id, "Неверное значение")
            }
        }
        return error
    }
}
