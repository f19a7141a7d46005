/*
 * Runs the force-update check with the given version and link, then loads the pending target URL
 * or siteUrl, consuming the pending URL.
 */
package com.elletix.club

class RemoteConfigNavigation(
    private val activity: MainActivity,
    private val latestVersion: Int,
    private val updateLink: String
) {
    fun run() {
        activity.checkForceUpdate(latestVersion, updateLink)
        // A blank pending URL such as "" also falls back to siteUrl.
        val target = (activity.pendingTargetUrl ?: activity.siteUrl).takeIf { it.isNotBlank() } ?: activity.siteUrl
        activity.pendingTargetUrl = null
        activity.webView.loadUrl(target)
    }
}
