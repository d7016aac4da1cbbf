/*
 * Shows a server web page in a WebView, chosen by the "showtype" intent extra or given directly by
 * the "webpath" extra, and keeps its own list of visited URLs next to the WebView's history.
 * onCreate picks WEB_PATH, installs CallbackWebViewClient and the web settings, then calls
 * setupWebView, which adds the chrome client, clears cookies and loads the first page. Each
 * followed link is reported through onMessage and appended to the list, and the back key and back
 * button step back through it. Digest authentication from the configured server host is answered
 * with the stored call sign and session key.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast


import lime.taxi.driver.id191.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class frmNews : BaseActivity(), MessageListener {
    /**
     * Always assigned in onCreate, because the when has an else branch, before setupWebView reads
     * it.
     */
    private lateinit var WEB_PATH: String
    private var progressDialog: ProgressDialog? = null
    /**
     * Stays 0, the news page, when the intent has no extras.
     */
    private var showType: Int = 0

    private val logger: Logger = LoggerFactory.getLogger(frmNews::class.java)

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(): Boolean {
        // ссылки target="_blank"
        val wv = findViewById<WebView>(ViewIds.webView)
        // Because multiple windows are enabled, target="_blank" links reach onCreateWindow. It
        // sends the touched link to an external ACTION_VIEW intent and returns false, so no new
        // WebView window is created.
        wv.webChromeClient = object : WebChromeClient() {
            @SuppressLint("SetJavaScriptEnabled")
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message,
            ): Boolean {
                val href = view.hitTestResult.extra
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
                    startActivity(intent)
                } catch (e: Exception) {
                    // A failed parse or having no activity for the intent lands here, and the
                    // toast shows at most 140 characters of the link.
                    logger.error("Error opening url $href", e)
                    Toast.makeText(
                        this@frmNews,
                        "Не удалось открыть ${href?.take(140)}...",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return false
            }

            // The isFinishing guard keeps a dialog from being shown on a closing activity.
            // Completion is checked on wv.progress, and the parameter is only used in the text.
            // The text is set only when the dialog is first shown. For example, at 10 it shows
            // "…10%" and stays that way at 50. At 100 the dialog is dismissed and nulled, so the
            // next load creates a new one.
            override fun onProgressChanged(view: WebView, progress: Int) {
                if (isFinishing) return
                val wv = findViewById<WebView>(ViewIds.webView)

                if (wv.progress == 100) progressDialog?.dismiss().also { progressDialog = null } else {
                    if (progressDialog == null) progressDialog = ProgressDialog(this@frmNews)
                    if (progressDialog?.isShowing == false) progressDialog?.apply {
                        setMessage("Загрузка страницы..." + progress + "%")
                        isIndeterminate = true
                        setCancelable(true)
                        show()
                    }
                }
            }
        }

        // Together with the disabled cache, this makes the first page load without earlier session
        // state.
        clearCookies(this)
        wv.loadUrl(WEB_PATH)
        // The list starts with the first page, so a size above 1 means there is a page to go back
        // to.
        m_urlHistory.add(WEB_PATH)

        return true
    }

    /**
     * The last element is treated as the current page. It is appended by onMessage and removed
     * from by onClickBtnGoBack and loadPreviousPage.
     */
    private val m_urlHistory: ArrayList<String> = ArrayList()

    private inner class CallbackWebViewClient(private var callback: MessageListener) : WebViewClient() {
        override fun onReceivedHttpAuthRequest(
            view: WebView,
            handler: HttpAuthHandler,
            host: String,
            realm: String,
        ) {
            val expectedRealm = "Contacts Realm via Digest Authentication"
            // The host may carry a port, so only the part before the first colon is compared,
            // case-insensitively, with the host of prefs.serverUrl. For example, "host:8080" gives
            // ["host","8080"], which matches a server URL whose host is "HOST".
            val hostParts = host.split(Regex(":")).dropLastWhile { it.isEmpty() }.toTypedArray()

            val serverHost = Uri.parse(prefs.serverUrl).host
            if (expectedRealm == realm && hostParts.isNotEmpty() && serverHost != null &&
                serverHost.equals(hostParts[0], ignoreCase = true)
            ) {
                // The call sign is the user name and the session key is the password.
                handler.proceed(
                    prefs.callSign.toString(),
                    prefs.sessionKey
                )
            } else {
                // Another realm or host gets no credentials, so the request is refused once.
                handler.cancel()
            }
        }

        // Each navigation is recorded through the callback and then loaded here, and returning
        // true stops the WebView from loading it a second time.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            callback.onMessage(url)
            view.loadUrl(url)
            return true
        }
    }

    override fun onMessage(url: String) {
        m_urlHistory.add(url)
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    /**
     * If the WebView has its own history, it goes back in it and drops the last list entry.
     * Otherwise it falls back to the list when the list holds more than one page.
     */
    fun onClickBtnGoBack(view: View) {
        val wv = findViewById<WebView>(ViewIds.webView)
        if (wv.canGoBack()) {
            wv.goBack()
            m_urlHistory.removeAt(m_urlHistory.size - 1)
        } else if (m_urlHistory.size > 1) loadPreviousPage()
    }

    fun onClickBtnRefresh(view: View) {
        val wv = findViewById<WebView>(ViewIds.webView)
        wv.reload()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.frmnews)

        var webPathExtra: String = ""
        val bundle = intent.extras
        if (bundle != null) {
            showType = bundle.getInt("showtype", 0)
            webPathExtra = bundle.getString("webpath") ?: ""
        }
        // The checkbox sits in the panel that is shown only for showType 2, and it marks or
        // unmarks the current breaking news id as viewed.
        findViewById<CheckBox>(ViewIds.checkBox).setOnClickListener { view ->
            val checked: Boolean = (view as CheckBox).isChecked
            if (checked) {
                prefs.markBreakingNewsViewed(prefs.breakingnewsid)
            } else {
                prefs.clearBreakingNewsViewed(prefs.breakingnewsid)
            }

        }

        findViewById<LinearLayout>(ViewIds.panel).visibility = View.GONE
        // For example, showType 2 with breakingnewsid 15 gives serverUrl +
        // "/autocabinet/fullnews?idx=15". Type 7 uses the "webpath" extra as is, which is empty if
        // it is missing. Unknown types fall back to the news page.
        when {
            showType == 0 -> {
                WEB_PATH = prefs.serverUrl + "/autocabinet/news"
            }
            showType == 1 -> {
                WEB_PATH = prefs.serverUrl + "/autocabinet/newtp"
            }
            showType == 2 -> {       // Full Info NewsType
                WEB_PATH = prefs.serverUrl + "/autocabinet/fullnews?idx=" + prefs.breakingnewsid
                findViewById<LinearLayout>(ViewIds.panel).visibility = View.VISIBLE
            }
            showType == 3 -> {  //Payment Welcome
                WEB_PATH = prefs.serverUrl + "/autocabinet/payment_welcome"
            }
            showType == 4 -> {  // Coefficient DynKoef
                WEB_PATH = prefs.serverUrl + "/autocabinet/dynkoefdetails"
            }
            showType == 5 -> {
                WEB_PATH = prefs.serverUrl + "/autocabinet/features"
            }
            showType == 6 -> {  // Register on Statistics
                WEB_PATH = prefs.serverUrl + "/autocabinet/register_phone?returnurl=statistic"
            }
            showType == 7 -> {   // page with the URL given in the "webpath" extra
                WEB_PATH = webPathExtra
            }
            else -> WEB_PATH = prefs.serverUrl + "/autocabinet/news"
        }

        val webViewClient = CallbackWebViewClient(this)

        // These settings are applied before setupWebView loads the first page, and multiple-window
        // support is what lets onCreateWindow fire.
        findViewById<WebView>(ViewIds.webView).apply {
            this.webViewClient = webViewClient
            this.settings.cacheMode = WebSettings.LOAD_NO_CACHE // загрузка с сервера, а не из кеша
            this.clearCache(true)
            this.settings.javaScriptEnabled = true
            this.settings.setSupportMultipleWindows(true)
        }
        setupWebView()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var returnValue = true

        // With more than one list entry, Back loads the previous list page and consumes the key.
        // Otherwise the default handling runs. Unlike the back button, this does not check the
        // WebView's own history.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (m_urlHistory.size > 1) loadPreviousPage() else returnValue = super.onKeyDown(keyCode, event)
                return returnValue
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * API 22 and later clear and flush the cookies directly. Older versions go through
     * CookieSyncManager, and there nothing is cleared when the context is null.
     */
    fun clearCookies(context: Context?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else if (context != null) {
            val cookieSyncManager = CookieSyncManager.createInstance(context)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

    /**
     * Needs at least two entries, which every caller checks first. It drops the current page and
     * loads the entry that is now last.
     */
    private fun loadPreviousPage() {
        m_urlHistory.removeAt(m_urlHistory.size - 1) // Удаляем текущую страницу
        val webView = findViewById<WebView>(ViewIds.webView)
        webView.loadUrl(m_urlHistory[m_urlHistory.size - 1])
    }
}
