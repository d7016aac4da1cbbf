/*
 * Shows the text from the "message" extra, with one button that opens a shift through
 * session.openShift(true) and closes, and one that only closes.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.widget.TextView

import lime.taxi.driver.id191.R

class frmOpenSmena : BaseActivity() {
    private lateinit var message: String
    fun onClickBtnClose(view: View) {
        finish()
    }

    fun onClickBtnOpenSmena(view: View) {
        session.openShift(true)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmopensmena)
        // Starting the activity without extras throws here.
        val bundle = intent.extras!!
        message = bundle.getString("message") ?: ""
        val textView = findViewById<TextView>(ViewIds.messageText)
        textView.text = message
    }
}
