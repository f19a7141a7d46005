package com.elletix.club

import android.view.View
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its host does (Robolectric plays Android): MyApplication, then the launcher
 * MainActivity with the network up, the portal played by MockWebServer. Not part of the normal
 * test run; start it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @After fun tearDown() = Portal.stop()

    @Test
    fun start() {
        Portal.start()
        val activity = launch().get()
        val content = activity.findViewById<View>(android.R.id.content)
        println("Layout: " + activity.resources.getResourceEntryName(R.layout.activity_main) +
                (if (activity.findViewById<View>(R.id.webView) != null) " (webView shown)" else "") +
                " in " + content.javaClass.simpleName)
        println("WebView loaded: " + activity.shadowWeb().lastLoadedUrl)
        println("Dialog: " + (ShadowDialog.getLatestDialog()?.javaClass?.simpleName ?: "none"))
    }
}
