/*
 * Shows the license agreement page in a WebView and records the user's choice in AppSettings.
 * Accepting stores true and returns RESULT_OK; declining stores false and closes without setting a
 * result, so the caller gets the default cancelled result.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import lime.taxi.driver.id191.R
import rhen.taxiandroid.system.AppSettings

class frmLicenseInfo : Activity() {
    private lateinit var prefs: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.frmlicenseinfo)

        val app = getApplicationContext() as TaxiApplication
        prefs = app.prefs

        val wv = this.findViewById<WebView>(ViewIds.webView)
        // With a WebViewClient set, links on the page load inside this view instead of handing off
        // to another app.
        wv.setWebViewClient(WebViewClient())
        val ws = wv.getSettings()
        ws.setJavaScriptEnabled(true)
        wv.loadUrl(this.getString(R.string.license_agreement_url))
        this.findViewById<Button>(ViewIds.btnDecline)
            .setOnClickListener(android.view.View.OnClickListener(this::onDeclineClick))
        this.findViewById<Button>(ViewIds.btnAccept)
            .setOnClickListener(android.view.View.OnClickListener(this::onAcceptClick))
    }

    private fun onDeclineClick(v: View?) {
        prefs.setLicenseAccepted(false)
        finish()
    }

    private fun onAcceptClick(v: View?) {
        prefs.setLicenseAccepted(true)
        setResult(RESULT_OK, Intent())
        finish()
    }
}
