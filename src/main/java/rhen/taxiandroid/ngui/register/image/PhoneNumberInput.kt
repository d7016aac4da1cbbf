/*
 * Wraps a phone-number text field as a form element: init inflates the layout and installs a
 * watcher that inserts dashes while the user types, validationMessage checks the trimmed text
 * against the spec and turns the header red on failure, and getData and setData move the value in
 * and out as ElementData. validationMessage only ever sets the red color, so clearError has to run
 * before a new check for a corrected field to go back to black.
 */
package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import lime.taxi.driver.id191.R

import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputPhoneNumber

class PhoneNumberInput(context: Context, private val spec: InputPhoneNumber, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {

    /**
     * Returns an empty string when the field passes; otherwise it returns a message ending in ", "
     * so that the caller can join messages from several elements.
     */
    override fun validationMessage(): String {
        val resText = StringBuilder()
        val value = findViewById<EditText>(ViewIds.etValue).text.toString().trim()

        if (spec.required && value == "") {
            resText.append("Номер телефона, ")
            findViewById<TextView>(ViewIds.tvHead).setTextColor(Color.RED)
        } else if (value != "" && ! spec.valid(value)) {
            resText.append("Номер телефона введен некорректно, ")
            findViewById<TextView>(ViewIds.tvHead).setTextColor(Color.RED)
        }

        return resText.toString()
    }

    override fun clearError() {
        findViewById<TextView>(ViewIds.tvHead).setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        // The text is returned trimmed, as it was checked, dashes included.
        return ElementData(spec.id, data = findViewById<EditText>(ViewIds.etValue).text.toString().trim())
    }

    fun getDescrView(): InputPhoneNumber {
        return spec
    }

    override fun setData(obj: ElementData) {
        findViewById<EditText>(ViewIds.etValue)
            .setText(obj.data as? CharSequence ?: "")
    }

    override fun setRemark(remark: String) {
        val tv = findViewById<TextView>(ViewIds.tvRemark)
        tv.text = remark
        tv.visibility = VISIBLE
    }

    init {
        val inflater =context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.input_phone_number_widget, this)

        // Inserts a dash after the 3rd and 7th character while the user is typing
        findViewById<EditText>(ViewIds.etValue).addTextChangedListener(object : TextWatcher {
            // Text length recorded just before each edit and compared after it, to tell typing
            // from deletion.
            private  var lengthBefore: Int = 0

            override fun beforeTextChanged(
                s: CharSequence?, start: Int,
                count: Int, after: Int)
            {
                lengthBefore = findViewById<EditText>(ViewIds.etValue).length()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = findViewById<EditText>(ViewIds.etValue).length()
                // Typing "123" gives length 3 and a dash, making "123-". That append fires the
                // watcher again with length 4, which matches neither case, so the watcher does not
                // loop. "123-456" then becomes "123-456-". Deletions, and pastes that jump past
                // length 3 or 7, add no dash.
                if (
                    lengthBefore < length &&
                     (length == 3  || length == 7)
                )
                {
                    // append always puts the dash at the end of the text, wherever the cursor is.
                    findViewById<EditText>(ViewIds.etValue).append("-")
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

}
