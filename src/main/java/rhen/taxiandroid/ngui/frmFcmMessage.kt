/*
 * Shows a push message either as plain title and body or in a WebView with JavaScript on,
 * depending on the payload type extra. The read is reported to the tracker every time onCreate
 * runs, even when the intent has no extras.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import lime.taxi.driver.id191.R

class frmFcmMessage : BaseActivity() {
    fun onClickBtnCansel(view: View) {
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmfcmmessage)
        findViewById<WebView>(ViewIds.messageWebView).settings.javaScriptEnabled = true
        intent.extras?.let {
            val title = intent.getStringExtra("title")
            val body = intent.getStringExtra("body")
            val payload = intent.getStringExtra("payload")
            val payloadType = intent.getStringExtra("payloadtype")
            // Payload type 2 is a URL, 1 is base64-encoded HTML
            if (payload != null && payloadType != null && "" != payloadType && "0" != payloadType) {
                findViewById<LinearLayout>(ViewIds.messageTextLayout).visibility = View.GONE
                val webView = findViewById<WebView>(ViewIds.messageWebView)
                webView.visibility = View.VISIBLE
                // The type string is parsed twice, once for each branch. A nonzero type other than
                // 1 or 2 hides the text and leaves the WebView empty.
                if (payloadType.toInt() == 2) {
                    webView.loadUrl(payload)
                }
                if (payloadType.toInt() == 1) {
                    webView.loadData(payload, "text/html; charset=utf-8", "base64")
                }
            } else {
                findViewById<LinearLayout>(ViewIds.messageTextLayout).visibility = View.VISIBLE
                findViewById<WebView>(ViewIds.messageWebView).visibility = View.GONE
                // A missing title or body leaves that TextView empty.
                findViewById<TextView>(ViewIds.messageTitle).text = title
                findViewById<TextView>(ViewIds.messageBody).text = body
            }
        }
        // This runs outside the extras block, so it reports even when nothing is shown.
        TaxiApplication.getApplication().tracker.reportFcmRead()
    }
}
