/*
 * Shows an optional checkbox labelled from the Check spec, inflated into this LinearLayout in init
 * before any lookup by id. It never reports a validation error, so clearError only keeps the label
 * black. The ticked state goes out and comes back as a Boolean keyed by the spec id.
 */
package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Check

class CheckView(context: Context, val descrView: Check, attrs: AttributeSet? = null) : LinearLayout(context, attrs),
    FormElement {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.checkbox_widget,this)
        findViewById<CheckBox>(ViewIds.checkBox).setText(descrView.text)

    }

    override fun validationMessage(): String {
        return ""
    }

    override fun clearError() {
        findViewById<CheckBox>(ViewIds.checkBox).setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        return ElementData(descrView.id,findViewById<CheckBox>(ViewIds.checkBox).isChecked)
    }

    override fun setData(obj: ElementData) {
        // Any data that isn't a Boolean, null included, leaves the box unticked.
        findViewById<CheckBox>(ViewIds.checkBox).isChecked = obj.data as? Boolean ?: false
    }

    override fun setRemark(remark: String) {
        // Fills the layout's remark view and makes it visible. Nothing in this class hides it
        // again.
        val tv = findViewById<TextView>(ViewIds.remarkText)
        tv.text=remark
        tv.visibility = View.VISIBLE

    }
}
