/*
 * Asks the loaded page to save the QR image through its own saveQrDirectlyToApp function after the
 * download got a non-2xx HTTP reply. The page's answer goes to ImageDownloadCallback with code 0
 * and the HTTP status text. handleJsResult reports that text in a toast and a download-failure
 * notification when the page could not save.
 */
package com.elletix.club

import android.widget.Toast

class HttpErrorSaveQr(
    private val activity: MainActivity,
    private val httpError: String
) {
    fun evaluateSaveQr() {
        activity.webView.evaluateJavascript("""(function() {
    if (typeof window.saveQrDirectlyToApp === 'function') {
        return window.saveQrDirectlyToApp();
    }
    return false;
})();""", ImageDownloadCallback(activity, 0, httpError))
    }

    companion object {
        fun handleJsResult(activity: MainActivity, httpError: String, jsResult: String?) {
            // A JS false comes back as "false", and an undefined or null result as "null"; each of
            // these, or a null string, is treated as a failed save.
            if (jsResult == null || jsResult == "false" || jsResult == "null") {
                Toast.makeText(
                    activity,
                    "❌ সেভ করা যায়নি: $httpError",
                    Toast.LENGTH_LONG
                ).show()
                
                activity.showDownloadResultNotification(
                    false,
                    "❌ ছবি ডাউনলোড ব্যর্থ",
                    "কারণ: $httpError"
                )
            }
        }
    }
}
