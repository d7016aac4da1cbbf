package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputEmail

/**
 * Shows an email field and checks it with the InputEmail spec's own valid function.
 * validationMessage trims the text. It reports the field as missing when it is required and empty,
 * and as malformed when it is filled but rejected. Either case reddens the title, and clearError
 * sets it back to black. getData and setData pass the raw, untrimmed text keyed by the spec id.
 */
class InputEmailView(context: Context, val descrView: InputEmail, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.input_email_widget,this)
    }

    override fun validationMessage(): String {
        val sb = StringBuilder()
        val email=findViewById<EditText>(ViewIds.emailEdit).text.toString()
            .trim()
        if (descrView.required){
            if(email==""){
                sb.append("Email, ")
                findViewById<TextView>(ViewIds.titleText).setTextColor(Color.RED)
            }
        }
        // This check also runs for optional fields, so a filled optional email must still be
        // valid, while an empty one skips it. For example, a required field holding "  " gives
        // only the missing message, since it trims to empty.
        if(email!=""){
            if (!descrView.valid(email)){
                sb.append("Email введен некорректно, ")
                findViewById<TextView>(ViewIds.titleText).setTextColor(Color.RED)
            }
        }
        return sb.toString()
    }

    override fun clearError() {
        findViewById<TextView>(ViewIds.titleText).setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        return ElementData(descrView.id,findViewById<EditText>(ViewIds.emailEdit).text.toString())
    }

    override fun setData(obj: ElementData) {
        findViewById<EditText>(ViewIds.emailEdit).apply {
            // Data that isn't text, null included, clears the field.
            setText(obj.data as? CharSequence ?: "")
        }
    }

    override fun setRemark(remark: String) {
        val tv = findViewById<TextView>(ViewIds.remarkText)
        tv.text=remark
        tv.visibility = View.VISIBLE
    }
}
