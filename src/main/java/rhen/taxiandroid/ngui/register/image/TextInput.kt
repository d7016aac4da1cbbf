/*
 * Wraps a single free-text field described by an Input spec as a form element: init builds the
 * label and hint from the spec, validationMessage checks only the required flag, and getData and
 * setData exchange the raw text as ElementData. The red label set by a failed check stays until
 * clearError runs.
 */
package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import lime.taxi.driver.id191.R

import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Input

class TextInput(context: Context, private val spec: Input, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {

    override fun validationMessage(): String {
        val resText = StringBuilder()
        // Only emptiness is checked, and a whitespace-only value counts as empty. On failure the
        // spec name plus ", " is returned for the caller to join with other messages.
        if (spec.required)
            if (findViewById<EditText>(ViewIds.etValue).text.toString().trim() == "") {
                resText.append(spec.name + ", ")
                findViewById<TextView>(ViewIds.nameText).setTextColor(Color.RED)
            }
        return resText.toString()
    }

    override fun clearError() {
        findViewById<TextView>(ViewIds.nameText).setTextColor(Color.BLACK)
    }

    override fun getData() :ElementData {
        // The text is not trimmed, so surrounding spaces around text that passed validation are
        // kept.
        return ElementData(spec.id, data=findViewById<EditText>(ViewIds.etValue).text.toString())
    }

    fun getDescrView(): Input {
        return spec
    }

    override fun setData(obj: ElementData) {
        // Null or non-text data clears the field.
        findViewById<EditText>(ViewIds.etValue)
            .setText(obj.data as? CharSequence ?: "")
    }

    override fun setRemark(remark: String) {
        val tv = findViewById<TextView>(ViewIds.remarkText)
        tv.text = remark
        tv.visibility = VISIBLE
    }

    init {
        val inflater =context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.input_widget, this)
        findViewById<TextView>(ViewIds.nameText).text=spec.name+":"
        findViewById<EditText>(ViewIds.etValue).hint = spec.hint
        findViewById<EditText>(ViewIds.etValue).inputType = InputType.TYPE_CLASS_TEXT

    }

}
