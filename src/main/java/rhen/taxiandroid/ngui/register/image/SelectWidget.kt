/*
 * Lets the user pick one value of descrView.listValue from a Spinner. init puts a prompt entry
 * with an empty id at position 0, so spinner position n maps to listValue[n - 1];
 * getSelectedItemValue, getData and setData all depend on this offset. Position 0 means nothing is
 * chosen: validationMessage reports it and getData returns an element with empty id and null data.
 * SelectAdapter shows each entry's value text.
 */
package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Select
import rhen.taxiandroid.register.spec.SelectValue

class SelectWidget(context: Context, val descrView: Select,
                   attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.select_widget, this)

        findViewById<TextView>(ViewIds.selectName).text = descrView.name + ":"
        val list: ArrayList<SelectValue> = ArrayList()
        list.addAll(descrView.listValue)
        // Uses the hint when it is non-empty, otherwise a default, wrapped as "-- text --".
        val prompt =
                "-- " + (if(TextUtils.isEmpty(descrView.hint)) "Не выбрано" else  descrView.hint) + " --"
        // The prompt is inserted into the copy only, so descrView.listValue keeps its original
        // indices.
        list.add(0, SelectValue("", prompt))

        findViewById<Spinner>(ViewIds.selectSpinner).apply {
            adapter = SelectAdapter(context, android.R.layout.simple_spinner_item, list).also {
                it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        }
    }

    private fun getSelectedItemValue(): SelectValue {
        // The -1 skips the prompt, so this is only valid for a position above 0; getData checks
        // that before calling it.
        return descrView.listValue[findViewById<Spinner>(ViewIds.selectSpinner).selectedItemPosition - 1]
    }

    override fun validationMessage(): String {
        var error = ""
        // Reports an error whenever the prompt is selected; the field name plus ", " is returned
        // for joining with other messages.
        if (findViewById<Spinner>(ViewIds.selectSpinner).selectedItemPosition == 0) {
            findViewById<TextView>(ViewIds.selectName).setTextColor(Color.RED)
            error += descrView.name + ", "
        }

        return error
    }

    override fun clearError() {
        findViewById<TextView>(ViewIds.selectName).setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        return if (findViewById<Spinner>(ViewIds.selectSpinner).selectedItemPosition == 0)
            ElementData("", null)
        else
            ElementData(descrView.id, getSelectedItemValue().id)
    }

    /**
     * Finds the first entry whose id equals obj.data and selects it one position later. For
     * example, a match at listValue[2] selects position 3. No match, including null data, leaves
     * idx 0, which selects the prompt.
     */
    override fun setData(obj: ElementData) {
        var idx = 0
        loop@ for (selectValue in descrView.listValue) {
            if (selectValue.id == obj.data) {
                idx = descrView.listValue.indexOf(selectValue) + 1
                break@loop
            }
        }
        findViewById<Spinner>(ViewIds.selectSpinner).setSelection(idx)
    }

    override fun setRemark(remark: String) {
        findViewById<TextView>(ViewIds.remarkText).apply {
            setText(remark)
            visibility = View.VISIBLE
        }
    }

    /**
     * values is the same list the adapter was given, prompt included, so its positions match the
     * spinner's. The display text is replaced with each entry's value field, both in the closed
     * spinner and in the dropdown.
     */
    inner class SelectAdapter(context: Context, resource: Int, objects: ArrayList<SelectValue>)
        : ArrayAdapter<SelectValue>(context, resource, objects) {

        private val values: List<SelectValue> = objects

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent) as TextView
            view.text = values[position].value
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent) as TextView
            view.text = values[position].value
            return view
        }
    }
}
