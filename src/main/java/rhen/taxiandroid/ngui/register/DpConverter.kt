/*
 * Converts dp to pixels, truncating; 10 dp at 480 dpi gives 30.
 */
package rhen.taxiandroid.ngui.register

import android.util.DisplayMetrics

fun dpToPx(dp: Int, displayMetrics: DisplayMetrics): Int {
  return dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
}
