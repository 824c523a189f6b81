/*
 * Hosts a web game in a WebView, loading the URL passed under the "url" extra, and goWebActivity
 * is how callers open it. initWebView runs before loadUrl so that script, viewport, zoom and
 * no-cache settings apply to the first load. It also registers the activity under the name
 * "android", so page script can call the @JavascriptInterface methods to open the charge screen,
 * open the orders screen or leave the game. The WebView is destroyed when the activity is.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dorlanix.tm.R

class H5GameActivity : AppCompatActivity() {

    var setting: WebSettings?= null
    var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setContentView(R.layout.activity_web)
        initWebView()
        // The key must match the one goWebActivity writes.
        url = intent.getStringExtra("url")
        Log.e("TAG", url)
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWebView () {

        val webView = findViewById<WebView>(R.id.webView)
        setting = webView.settings
        setting!!.javaScriptEnabled = true;//设置WebView是否可以执行Javascript脚本
        setting!!.setUseWideViewPort(true);//设置WebView是否应该支持viewport
        setting!!.setLoadWithOverviewMode(true);//设置WebView是否使用预览模式加载界面
        setting!!.setSupportZoom(true);
        setting!!.setBuiltInZoomControls(true);
        setting!!.setDisplayZoomControls(false);
        setting!!.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting!!.setAllowFileAccess(true);
        setting!!.javaScriptCanOpenWindowsAutomatically = true;
        setting!!.setLoadsImagesAutomatically(true);
        setting!!.setDefaultTextEncodingName("utf-8");
        // An empty WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(object : WebViewClient() {

        })

       // Page script calls these as window.android.addDiamond() and so on, and only the annotated
       // methods are reachable.
       findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "android")
    }

    @JavascriptInterface
    fun addDiamond () {
        // The charge screen opens on top, so the game page is still there when the user comes
        // back.
        startActivity(Intent(this@H5GameActivity, ChargeActivity::class.java))
    }

    @JavascriptInterface
    fun onoutgame () {
        finish()
    }

    @JavascriptInterface
    fun gotoOrderView () {
        startActivity(Intent(this@H5GameActivity, MyOrderActivity::class.java))
        // Finishing here means Back from the orders screen does not return to the game.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WebView>(R.id.webView).destroy()
    }

    companion object {
        fun goWebActivity (url: String, context: Context) {
            var intent = Intent(context, H5GameActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
