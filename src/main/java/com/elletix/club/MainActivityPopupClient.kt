/*
 * Steers navigations inside popup windows opened by MainActivityChromeClient. Google sign-in URLs
 * start the native login, and internal URLs are reloaded in the main activity.webView. Anything
 * else goes to an ACTION_VIEW intent. Every branch returns true, so the popup itself never loads a
 * page.
 */
package com.elletix.club

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivityPopupClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (url.contains("accounts.google.com") || url.contains("google.com/o/oauth2")) {
            activity.triggerNativeGoogleLogin()
            return true
        }
        val isInternal = activity.isInternalUrl(url)
        if (isInternal) {
            activity.webView.loadUrl(url)
            return true
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
        } catch (e: Exception) {}
        return true
    }
}
