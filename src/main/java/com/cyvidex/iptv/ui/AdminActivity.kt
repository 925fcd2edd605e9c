/*
 * Shows the embedded server's admin page in a WebView. The back button steps back through the
 * page history before closing the activity, reload refreshes the page, and a spinner covers the
 * time between a page starting and finishing to load.
 */
package com.cyvidex.iptv.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cyvidex.iptv.R
import com.cyvidex.iptv.node.LocalServer

class AdminActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var loading: ProgressBar

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvUi.wrap(newBase))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        web = findViewById(R.id.adminWeb)
        loading = findViewById(R.id.adminLoading)

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loading.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loading.visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.btnAdminBack).setOnClickListener {
            if (web.canGoBack()) web.goBack() else finish()
        }
        findViewById<TextView>(R.id.btnAdminReload).setOnClickListener { web.reload() }

        web.loadUrl(LocalServer.adminUrl())
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, AdminActivity::class.java))
        }
    }
}
