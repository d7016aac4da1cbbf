package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import lime.taxi.driver.id191.R

/**
 * Rating screen with five buttons; each one reports its value to the tracker and returns it to
 * the caller under the "rate" extra with RESULT_OK.
 */
class frmRating : BaseActivity() {

    private fun setRating(rating: Int) {
        // Reported before finish() so the tracker has the value even if the caller ignores the
        // result.
        session.tracker.reportClientRating(rating)
    }

    fun onClickBtn1(view: View) {
        setRating(1)
        val intent  = Intent()
        intent.putExtra("rate", 1)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun onClickBtn2(view: View) {
        setRating(2)
        val intent  = Intent()
        intent.putExtra("rate", 2)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun onClickBtn3(view: View) {
        setRating(3)
        val intent  = Intent()
        intent.putExtra("rate", 3)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun onClickBtn4(view: View) {
        setRating(4)
        val intent  = Intent()
        intent.putExtra("rate", 4)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun onClickBtn5(view: View) {
        setRating(5)
        val intent  = Intent()
        intent.putExtra("rate", 5)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Back returns RESULT_CANCELED with an empty intent and reports no rating.
     */
    fun onClickBtnBack(view: View) {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * onCreate activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmrating)
    }
}
