/*
 * Asks the loaded page to save the QR image through its own saveQrDirectlyToApp function after the
 * direct download threw. The page's answer goes to ImageDownloadCallback with code 1 and the
 * exception reason. handleJsResult shows that reason as a toast and a save-failure notification
 * when the page could not save.
 */
package com.elletix.club

import android.widget.Toast

class ErrReasonSaveQr(
    private val activity: MainActivity,
    private val errReason: String
) {
    fun evaluateSaveQr() {
        activity.webView.evaluateJavascript("""(function() {
    if (typeof window.saveQrDirectlyToApp === 'function') {
        return window.saveQrDirectlyToApp();
    }
    return false;
})();""", ImageDownloadCallback(activity, 1, errReason))
    }

    companion object {
        fun handleJsResult(activity: MainActivity, errReason: String, jsResult: String?) {
            // evaluateJavascript returns the JSON form of the script result, so a JS false arrives
            // as "false" and an undefined or null result as "null". Any of these, or a null
            // string, counts as failure, and nothing is shown otherwise.
            if (jsResult == null || jsResult == "false" || jsResult == "null") {
                Toast.makeText(
                    activity,
                    "❌ সেভ করা যায়নি: $errReason",
                    Toast.LENGTH_LONG
                ).show()
                
                activity.showDownloadResultNotification(
                    false,
                    "❌ ছবি সেভ ব্যর্থ",
                    "কারণ: $errReason"
                )
            }
        }
    }
}
