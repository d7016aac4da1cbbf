package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.register.spec.LabelHtml

class HtmlLabelView(context: Context, val descrView: LabelHtml, attrs: AttributeSet? = null) : LinearLayout(context, attrs), LayoutHelper {
    init {
        val tv = TextView(context)

        // Tags in the label text become spans; WEB_URLS linkify then adds plain URLs that lack
        // anchor tags. Linkify drops the anchors' spans, so they are put back after it.
        val spannedText = Html.fromHtml(descrView.text)

        val text = SpannableString(spannedText)

        val anchors = text.getSpans(0, text.length, URLSpan::class.java).map { Triple(it, text.getSpanStart(it), text.getSpanEnd(it)) }
        Linkify.addLinks(text, Linkify.WEB_URLS)
        anchors.forEach { (span, start, end) -> text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        tv.text = text

        // Without LinkMovementMethod, the URL spans would show but not respond to taps.
        tv.movementMethod = LinkMovementMethod.getInstance()
        LayoutHelper.DefaultLayoutHelper.setMargins(this, tv, context, 0, 0, 0, 8)
        addView(tv)
    }

}
