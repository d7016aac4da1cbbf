package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputNumber

/**
 * Shows a labelled numeric field built from the InputNumber spec: init sets the name with a colon,
 * the hint and the keyboard type. Validation only checks that a required field is non-empty after
 * trimming. The content is never parsed or range-checked here. Values are saved and restored as
 * text keyed by the spec id.
 */
class InputNumberView(context: Context, val descrView: InputNumber, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.input_widget,this)
        findViewById<TextView>(ViewIds.nameText).setText(descrView.name+":")
        findViewById<EditText>(ViewIds.etValue).apply {
            hint=descrView.hint
            // Scale 0 allows whole numbers only. Any other scale adds the decimal flag, so scale
            // 2, for example, allows a decimal separator.
            if(descrView.scale==0)
                inputType= InputType.TYPE_CLASS_NUMBER
            else // Иначе десятичное число
                inputType= InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
    }

    override fun validationMessage(): String {
        val sb = StringBuilder()
        // An optional field never produces a message, whatever it holds.
        if (descrView.required){
        val str=findViewById<EditText>(ViewIds.etValue).text.toString()
            .trim()
            if(str==""){
                sb.append(descrView.name+", ")
                // Only the name label turns red, and clearError resets exactly that label.
                findViewById<TextView>(ViewIds.nameText).setTextColor(Color.RED)
            }
        }
        return sb.toString()
    }

    override fun clearError() {
        findViewById<TextView>(ViewIds.nameText).setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        // Returns the text untrimmed, as typed, so " 12" keeps its leading space even though
        // validation trimmed it.
        return ElementData(descrView.id,findViewById<EditText>(ViewIds.etValue).text.toString())
    }

    override fun setData(obj: ElementData) {
        findViewById<EditText>(ViewIds.etValue).apply {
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
