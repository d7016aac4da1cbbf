/*
 * A dialog-style screen that shows text and one labelled button taken from intent extras, then
 * returns RESULT_OK or RESULT_CANCELED to the caller with an empty Intent. The button name picks
 * the layout. An optional fine-info line is shown on a red background only when its text is
 * non-empty.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import lime.taxi.driver.id191.R

class frmConfirmation : BaseActivity() {
    fun onClickBtnCansel(view: View) {
        this.setResult(RESULT_CANCELED, Intent())
        finish()
    }

    fun onClickBtnConfirm(view: View?) {
        this.setResult(RESULT_OK, Intent())
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, which is called just below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Every extra is read through extras!!, so starting this screen without a bundle throws. A
        // missing "text" also throws.
        val buttonName = intent.extras!!.getString("namebutton")
        val text = intent.extras!!.getString("text")!!
        val iconid = intent.extras!!.getInt("iconid")
        val visibleButton = intent.extras!!.getBoolean("visiblebtn")
        val fineinfo = intent.extras!!.getString("fineinfo")
        // The alarm button uses its own layout
        if (buttonName == "\u0422\u0420\u0415\u0412\u041e\u0413\u0410") {
            setContentView(R.layout.frmconfirmationalarm)
        } else {
            setContentView(R.layout.frmconfirmation)
            // Only the regular layout reads gravity_top, and it defaults to false when absent.
            val gravityTop = intent.extras!!.getBoolean("gravity_top", false)
            if (gravityTop) {
                findViewById<TextView>(ViewIds.confirmTextView).gravity = Gravity.TOP
            }
        }
        // Nothing to show: confirm right away
        if (visibleButton && text.isEmpty()) {
            onClickBtnConfirm(null)
        }
        findViewById<TextView>(R.id.confirmTextView).text = text
        val confirmButton = findViewById<Button>(R.id.btnConfirm)
        confirmButton.text = buttonName
        confirmButton.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(iconid), null, null)
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (!visibleButton) {
            confirmButton.visibility = View.INVISIBLE
        }
        // The safe cast yields null when the inflated layout has no tvFineInfo, and then the whole
        // block below is skipped.
        val tvFineInfo = findViewById<View>(R.id.tvFineInfo) as TextView?

        tvFineInfo?.let {
            if (!(fineinfo == null || "" == fineinfo)) {
                tvFineInfo.visibility = View.VISIBLE
                tvFineInfo.text = fineinfo

                val redColor = resources.getColor(R.color.Red)
                // Day theme uses plain red, and any other theme uses the darker red.
                val bgColor = if (prefs.isDayTheme) redColor else resources.getColor(R.color.Red_dark)
                it.setBackgroundColor(bgColor)
            } else {
                tvFineInfo.visibility = View.GONE
            }
        }
    }
}
