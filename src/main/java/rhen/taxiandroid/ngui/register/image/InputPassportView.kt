package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.PasportData
import rhen.taxiandroid.register.spec.InputPassport

/**
 * Shows a passport series and number pair, checked with the InputPassport spec's validSeries and
 * validNumber. Both fields are trimmed and handled the same way. An empty field is reported only
 * when the form requires it, and this reddens the shared title. A filled field that fails its
 * check reddens that field itself. getData packs both values as integers into a PasportData
 * serialised to JSON with Jackson, and setData reads that JSON back into the two fields.
 */
class InputPassportView(context: Context, val descrView: InputPassport, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.input_pasport_data_widget,this)
    }

    override fun validationMessage(): String {
        // Messages from both fields build up in one buffer. A required form with both fields empty
        // therefore yields two missing messages, series first and then number.
        val sb = StringBuilder()
        val series=findViewById<EditText>(ViewIds.seriesEdit).text.toString()
            .trim()
        if (descrView.required){
            if(series==""){
                sb.append("Серию паспорта, ")
                findViewById<TextView>(ViewIds.titleText).setTextColor(Color.RED)
            }
        }
        // This runs even when the field is optional, so a filled optional series must still pass
        // validSeries.
        if(series!=""){
            if(!descrView.validSeries(series)){
            sb.append("Серия паспорта введена некорректно, ")
                findViewById<EditText>(ViewIds.seriesEdit).setTextColor(Color.RED)
            }
        }
        val number=findViewById<EditText>(ViewIds.passportNumberEdit).text.toString()
            .trim()
        if (descrView.required){
            if(number==""){
                sb.append("Номер паспорта, ")
                findViewById<TextView>(ViewIds.titleText).setTextColor(Color.RED)
            }
        }
        if(number!=""){
            if(!descrView.validNumber(number)){
                sb.append("Номер паспорта введен некорректно, ")
                findViewById<EditText>(ViewIds.passportNumberEdit).setTextColor(Color.RED)
            }
        }

        return sb.toString()
    }

    /**
     * Resets all three views, because validationMessage may have reddened any of them.
     */
    override fun clearError() {
        findViewById<EditText>(ViewIds.seriesEdit).setTextColor(Color.BLACK)
        findViewById<EditText>(ViewIds.passportNumberEdit).setTextColor(Color.BLACK)
        findViewById<TextView>(ViewIds.titleText).setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        // Both fields are trimmed, as validation trims them, and parsed with toInt. Empty,
        // non-numeric or overflowing input throws, and the whole value becomes "".
        return try {
            // For example, series " 4510 " and number "123456" become the integers 4510 and 123456
            // before serialisation.
            val data=PasportData(
                findViewById<EditText>(ViewIds.seriesEdit).text.toString().trim().toInt(),
                findViewById<EditText>(ViewIds.passportNumberEdit).text.toString().trim().toInt()
            )
            val mapper = ObjectMapper().registerKotlinModule()
            ElementData(descrView.id, mapper.writeValueAsString(data))
        }
        catch (e:Exception){
            ElementData(descrView.id,"")
        }
    }

    override fun setData(obj: ElementData) {
        try {
            // The Kotlin module lets Jackson build PasportData through its constructor when
            // reading.
            val mapper = ObjectMapper().registerKotlinModule()
            // If obj.data is not a String, the cast fails. If the JSON cannot be parsed, reading
            // fails. Either way control lands in the catch, and both fields keep their current
            // text.
            val data=mapper.readValue(obj.data as String, PasportData::class.java)
            findViewById<EditText>(ViewIds.seriesEdit).apply { setText("${data.series}") }
            findViewById<EditText>(ViewIds.passportNumberEdit).apply { setText("${data.number}") }
        }
        catch (e:Exception){

        }
    }

    override fun setRemark(remark: String) {
        // Setting a remark also makes its view visible, and nothing in this class hides it again.
        val tv = findViewById<TextView>(ViewIds.remarkText)
        tv.text=remark
        tv.visibility = View.VISIBLE
    }
}
