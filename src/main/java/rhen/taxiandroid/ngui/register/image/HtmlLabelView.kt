package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.register.spec.LabelHtml

class HtmlLabelView(context: Context, val descrView: LabelHtml, attrs: AttributeSet? = null) : LinearLayout(context, attrs), LayoutHelper {
    init {
        val tv = TextView(context)

        // Tags in the label text become spans; WEB_URLS linkify then adds plain URLs that lack
        // anchor tags.
        val spannedText = Html.fromHtml(descrView.text)

        val text = SpannableString(spannedText)

        Linkify.addLinks(text, Linkify.WEB_URLS)
        tv.text = text

        // Without LinkMovementMethod, the URL spans would show but not respond to taps.
        tv.movementMethod = LinkMovementMethod.getInstance()
        LayoutHelper.DefaultLayoutHelper.setMargins(this, tv, context, 0, 0, 0, 8)
        addView(tv)
    }

}
