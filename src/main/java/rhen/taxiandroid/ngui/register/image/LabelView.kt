/*
 * Builds a label row from a Label spec. One TextView takes the spec's text, an optional bold
 * typeface, a color and an sp text size, and is added with an 8 bottom margin through the shared
 * layout helper.
 */
package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.register.spec.Label

class LabelView(context: Context, val descrView: Label, attrs: AttributeSet? = null) : LinearLayout(context, attrs), LayoutHelper {
    val textView: TextView = TextView(context)

    init {
        textView.text = descrView.text
        if (descrView.bold)
            textView.typeface = Typeface.DEFAULT_BOLD
        // Color.parseColor throws IllegalArgumentException on an unrecognised color string, so
        // construction fails then.
        textView.setTextColor(Color.parseColor(descrView.textColor))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descrView.textSize)
        LayoutHelper.DefaultLayoutHelper.setMargins(this, textView, context, 0, 0, 0, 8)
        addView(textView)
    }

}
