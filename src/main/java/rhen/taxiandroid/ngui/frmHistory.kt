/*
 * Offers the history screens: back closes it, message history is opened for a result, and order
 * history opens frmFreeOrderList with stoyanidx -1 and freelist false, then closes this screen.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import lime.taxi.driver.id191.R

class frmHistory : BaseActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A chosen message comes back as caption, body and date extras and is shown through the
        // session titled "date - caption" with the body as text; the screen closes on RESULT_OK
        // even when no data came back.
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeMessage) {
            if (data != null) {
                val caption = data.getStringExtra("caption")
                val body = data.getStringExtra("body")!!

                val date = data.getStringExtra("date")

                session.showMessage("$date - $caption", body)
            }
            finish()
        }
    }

    fun onClickBtnBack(view: View) {
        finish()
    }

    fun onClickBtnHistoryMessage(view: View) {
        startActivityForResult(Intent(this, frmMessageHistory::class.java), requestCodeMessage)
    }

    fun onClickBtnHistoryOrder(view: View) {
        val intent = Intent(baseContext, frmFreeOrderList::class.java)
            .putExtra("stoyanidx", -1)
            .putExtra("stoyanname", "История заказов")
            .putExtra("freelist", false)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmhistory)
    }

    private val requestCodeMessage = 1
}
