/*
 * Shows a web page in a WebView for the URL passed in the "url" intent extra, and goWebActivity
 * builds that intent. onCreate sets up the view and WebView before it reads the extra and loads
 * the page. initWebView reads the same extra on its own to decide whether to attach the JavaScript
 * bridge.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.dorlanix.tm.R

class AgreementActivity : AppCompatActivity() {

    /**
     * Assigned in initWebView just before the non-null assertions there, which rely on it being
     * set.
     */
    var setting: WebSettings? = null

    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)

        initView()
        initWebView()

        // getStringExtra returns null when the extra is absent, and assigning that to this
        // non-null String property throws, so callers must supply "url" as goWebActivity does.
        url = intent.getStringExtra("url")
        Log.e("TAG", url)
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }


    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.btn).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWebView() {
        setting = findViewById<WebView>(R.id.webView).getSettings()
        setting!!.setJavaScriptEnabled(true)
        setting!!.setUseWideViewPort(true)
        setting!!.setLoadWithOverviewMode(true)
        setting!!.setSupportZoom(true)
        setting!!.setBuiltInZoomControls(true)
        setting!!.setDisplayZoomControls(false)
        // Serves a cached copy whenever one exists, even a stale one, and only goes to the network
        // otherwise.
        setting!!.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        setting!!.allowFileAccess = false
        setting!!.javaScriptCanOpenWindowsAutomatically = true
        setting!!.loadsImagesAutomatically = true
        setting!!.defaultTextEncodingName = "utf-8"

        // An empty WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

        }

        // The bridge is offered only to the app's own pages (RegisterActivity's agreement).
        if (Uri.parse(intent.getStringExtra("url")).host == "app.example") {
            findViewById<WebView>(R.id.webView)
                    .addJavascriptInterface(this, "android")
        }
    }

    companion object {

        fun goWebActivity(url: String, context: Context) {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
