package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One element of a registration screen as the server describes it. The JSON property "type" names
 * the element's class (its simple name, e.g. "Input"), so RegisterScreen.views reads back as the
 * subclasses that frmRegister builds widgets for.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(Label::class), JsonSubTypes.Type(LabelHtml::class), JsonSubTypes.Type(Input::class),
        JsonSubTypes.Type(InputEmail::class), JsonSubTypes.Type(InputNumber::class),
        JsonSubTypes.Type(InputPassport::class), JsonSubTypes.Type(InputPhoneNumber::class),
        JsonSubTypes.Type(InputVehicleNum::class), JsonSubTypes.Type(InputVehicleVin::class),
        JsonSubTypes.Type(Select::class), JsonSubTypes.Type(LoadImage::class), JsonSubTypes.Type(Check::class),
        JsonSubTypes.Type(CheckAgree::class))
/**
 * A "type" naming a class not listed above fails the read of the whole screen.
 */
abstract class FormElementSpecification {
    abstract val id: String

    /**
     * Input and InputNumber return their name instead of the id.
     */
    open fun getDescription(): String = id

    /**
     * Checks the value that the element's widget hands in (ElementData.data); null when the
     * element has no value. An optional element left empty is valid.
     */
    abstract fun valid(value: Any?): Boolean
}
