/*
 * Reads a form description from JSON, where each view's "type" value decides which element class
 * it becomes, then checks that checkValid on a filled data set reports the entries that fail.
 */
package rhen.taxiandroid.register

import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Test
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterInterfaceDescription

/** The registration form as the server describes it, and the check of the data collected for it. */
class RegisterDescriptionTest {

    @Test
    fun elementsReadByTypeAndTheDataIsCheckedAgainstThem() {
        val json = """{"screens":[{"views":[
            {"type":"Label","id":"l","text":"Водитель"},
            {"type":"Input","id":"fio","name":"ФИО","required":true},
            {"type":"InputPhoneNumber","id":"phone","required":true},
            {"type":"InputVehicleVin","id":"vin"},
            {"type":"InputEmail","id":"mail"},
            {"type":"Select","id":"city","name":"Город","listValue":[{"id":"1","value":"Москва"}]},
            {"type":"CheckAgree","id":"agree","text":"Согласен"}]}]}"""
        val description = ObjectMapper().registerKotlinModule().readValue(json, RegisterInterfaceDescription::class.java)
        assertEquals(listOf("Label", "Input", "InputPhoneNumber", "InputVehicleVin", "InputEmail", "Select", "CheckAgree"),
                description.screens[0].views.map { it.javaClass.simpleName })

        val data = RegisterData("r1", arrayListOf(ElementData("fio", " "), ElementData("phone", "912-345-6789"),
                ElementData("vin", "xta2109904351234"), ElementData("mail", ""), ElementData("city", "1"), ElementData("agree", false)))
        // Expected back: fio, which is required but holds only a space; the 16-character vin; and
        // the agree box sent as false, though the description never marks it required. The empty
        // mail passes because it is optional, and the label, which gets no data, is not reported.
        assertEquals(listOf("fio", "vin", "agree"), description.checkValid(data).map { it.id })
    }
}
