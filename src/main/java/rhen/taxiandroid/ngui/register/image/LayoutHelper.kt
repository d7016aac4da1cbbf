package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout

interface LayoutHelper {
    object DefaultLayoutHelper{
        fun toPx(ll:LayoutHelper, act:Context, dp:Int):Int =
            dp * act.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT

        fun setMargins(
            ll: LayoutHelper,
            v: View,
            act: Context,
            l: Int,
            t: Int,
            r: Int,
            b: Int
        ) {
            // Views with no params yet (not added) or LinearLayout params are touched; any other
            // params type is left alone and the margins are skipped.
            if (v.layoutParams == null || v.layoutParams is LinearLayout.LayoutParams) {
                // Fresh params replace the old ones, so width always becomes MATCH_PARENT and
                // height WRAP_CONTENT, whatever the view had before.
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.leftMargin = ll.dp(act, l)
                params.topMargin = ll.dp(act, t)
                params.rightMargin = ll.dp(act, r)
                params.bottomMargin = ll.dp(act, b)
                v.layoutParams = params
            }
        }
    }

    // Converts a dp value to pixels
    fun dp(act:Context,dp:Int):Int= DefaultLayoutHelper.toPx(this,act,dp)
}
