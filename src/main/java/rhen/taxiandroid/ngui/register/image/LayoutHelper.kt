package rhen.taxiandroid.ngui.register.image

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout

interface LayoutHelper {
    object DefaultLayoutHelper{
        fun toPx(helper:LayoutHelper, context:Context, dp:Int):Int =
            dp * context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT

        fun setMargins(
            helper: LayoutHelper,
            view: View,
            context: Context,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int
        ) {
            // Views with no params yet (not added) or LinearLayout params are touched; any other
            // params type is left alone and the margins are skipped.
            if (view.layoutParams == null || view.layoutParams is LinearLayout.LayoutParams) {
                // Fresh params replace the old ones, so width always becomes MATCH_PARENT and
                // height WRAP_CONTENT, whatever the view had before.
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.leftMargin = helper.dp(context, left)
                params.topMargin = helper.dp(context, top)
                params.rightMargin = helper.dp(context, right)
                params.bottomMargin = helper.dp(context, bottom)
                view.layoutParams = params
            }
        }
    }

    // Converts a dp value to pixels
    fun dp(context:Context,dp:Int):Int= DefaultLayoutHelper.toPx(this,context,dp)
}
