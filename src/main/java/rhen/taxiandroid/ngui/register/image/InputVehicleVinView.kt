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
import rhen.taxiandroid.register.spec.InputVehicleVin

/**
 * Shows a vehicle VIN field validated by the InputVehicleVin spec. The field's hint text doubles
 * as its name in error messages, so the messages follow whatever hint the layout supplies. A
 * missing required VIN reddens the hint, and an invalid one reddens the entered text. The value is
 * saved and restored as plain text keyed by the spec id.
 */
class InputVehicleVinView(context: Context, val descrView: InputVehicleVin, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.input_autovin_widget,this)
    }

    override fun validationMessage(): String {
        val sb = StringBuilder()
        val vin=findViewById<EditText>(ViewIds.etVehicleVin).text.toString()
                .trim().toUpperCase()
        if (descrView.required){
            if(vin==""){
                sb.append(findViewById<EditText>(ViewIds.etVehicleVin).hint.toString()+", ")
                // An empty field shows only its hint, so the hint is what turns red here.
                findViewById<EditText>(ViewIds.etVehicleVin).setHintTextColor(Color.RED)
            }
        }
        if(vin!=""){
            if (!descrView.valid(vin)){
                findViewById<EditText>(ViewIds.etVehicleVin).setTextColor(Color.RED)
                sb.append(findViewById<EditText>(ViewIds.etVehicleVin).hint.toString()+" введен некорректно, ")
            }
        }
        return sb.toString()
    }

    override fun clearError() {
        // Puts back both colours that validationMessage may have changed.
        findViewById<EditText>(ViewIds.etVehicleVin).apply {
            setHintTextColor(Color.GRAY)
            setTextColor(Color.BLACK)
        }
    }

    override fun getData(): ElementData {
        return ElementData(descrView.id,findViewById<EditText>(ViewIds.etVehicleVin).text.toString())
    }

    override fun setData(obj: ElementData) {
        findViewById<EditText>(ViewIds.etVehicleVin).apply {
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
