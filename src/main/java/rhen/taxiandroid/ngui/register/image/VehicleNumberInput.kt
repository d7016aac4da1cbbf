/*
 * Wraps a vehicle-number field as a form element whose value is upper-cased both for checking and
 * for output. validationMessage compares the trimmed, upper-cased text with the spec, turns the
 * header red on failure and reuses the header text as the message label; clearError resets the
 * color. The header text comes from the inflated layout, since init sets none.
 */
package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Locale

import lime.taxi.driver.id191.R

import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputVehicleNum

class VehicleNumberInput(context: Context, private val spec: InputVehicleNum, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {

    override fun validationMessage(): String {
        val resText = StringBuilder()
        // Upper-casing with the default locale before spec.valid means lower-case input is judged
        // in its upper-case form.
        val value = findViewById<EditText>(ViewIds.etVehicleNum).text.toString().trim().uppercase(Locale.getDefault())
        // Header text without its last character
        val label = findViewById<TextView>(ViewIds.tvHead).text.subSequence(0,
            findViewById<TextView>(ViewIds.tvHead).text.toString().length - 1).toString()



        // The label drops the header's last character, so a header of "Plate:" gives "Plate" in
        // the message. An empty header would make the end index -1 and throw.
        if (spec.required && value == "") {
            resText.append(label+", ")
            findViewById<TextView>(ViewIds.tvHead).setTextColor(Color.RED)
        } else if (value != "" && !spec.valid(value)) {
            findViewById<TextView>(ViewIds.tvHead).setTextColor(Color.RED)
            resText.append(label+" введен некорректно, ")
        }

        return resText.toString()
    }

    override fun clearError() {
        findViewById<TextView>(ViewIds.tvHead).setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        // The text is upper-cased but not trimmed, unlike the value checked in validationMessage.
        return ElementData(
            spec.id,
            findViewById<EditText>(ViewIds.etVehicleNum)
                .text
                .toString().
                uppercase(Locale.getDefault()))
    }

    fun getDescrView(): InputVehicleNum {
        return spec
    }

    override fun setData(obj: ElementData) {
        // Null or non-text data clears the field.
        findViewById<EditText>(ViewIds.etVehicleNum)
            .setText(obj.data as? CharSequence ?: "")
    }

    override fun setRemark(remark: String) {
        val tv = findViewById<TextView>(ViewIds.tvRemark)
        tv.text = remark
        tv.visibility = VISIBLE
    }

    init {
        val inflater =context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.input_vehicle_num_widget, this)
    }

}
