/*
 * Loads the pending target URL into the WebView once, falling back to siteUrl when it is null or
 * blank.
 */
package com.elletix.club

class RemoteConfigLoad(
    private val activity: MainActivity
) {
    fun run() {
        val target = (activity.pendingTargetUrl ?: activity.siteUrl).takeIf { it.isNotBlank() } ?: activity.siteUrl
        // Clearing it means a later call opens siteUrl instead of reusing the old target.
        activity.pendingTargetUrl = null
        activity.webView.loadUrl(target)
    }
}
