/*
 * Handles browser-level requests from MainActivity's WebView: popup windows, permission prompts
 * and file pickers. Each popup gets a new WebView driven by MainActivityPopupClient. Permissions
 * are granted only for origins that isInternalUrl accepts. A pending file pick is parked in
 * activity.uploadMessage while activity.fileChooserLauncher runs the chooser.
 */
package com.elletix.club

import android.net.Uri
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class MainActivityChromeClient(private val activity: MainActivity) : WebChromeClient() {
    companion object {
        /**
         * Grants every resource the request asked for, not a subset.
         */
        fun grantPermission(request: PermissionRequest) {
            request.grant(request.resources)
        }
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val newWebView = WebView(activity)
        newWebView.webViewClient = MainActivityPopupClient(activity)
        // Handing the new WebView back through the transport and returning true accepts the popup;
        // its loads then go through MainActivityPopupClient.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        activity.runOnUiThread {
            val origin = request.origin?.toString()
            if (origin != null && activity.isInternalUrl(origin)) {
                grantPermission(request)
            } else {
                request.deny()
            }
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Cancels any earlier pending pick with null, so only one callback is held at a time.
        activity.uploadMessage?.onReceiveValue(null)
        activity.uploadMessage = filePathCallback

        val intent = fileChooserParams?.createIntent()
        try {
            if (intent != null) {
                activity.fileChooserLauncher.launch(intent)
            } else {
                activity.uploadMessage = null
                return false
            }
        } catch (e: Exception) {
            activity.uploadMessage = null
            return false
        }
        return true
    }
}
