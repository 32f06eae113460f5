package id.go.teldavik.redkar

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            // Links open inside this view instead of an outside browser.
            webViewClient = WebViewClient()
        }
        setContentView(webView)

        // From Android 13 the service's notifications need this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        openReport(intent)
    }

    // A notification tapped while this activity is on top (CLEAR_TOP and SINGLE_TOP) arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openReport(intent)
    }

    private fun openReport(intent: Intent) {
        RedkarAlarmManager.stopAlarm()

        val targetUrl = intent.getStringExtra("target_url") ?: "https://app.example/relawan/"
        Log.d("REDKAR_MAIN", "Membuka: $targetUrl")
        webView.loadUrl(targetUrl)
    }
}
