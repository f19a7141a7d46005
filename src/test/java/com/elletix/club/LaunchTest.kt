/*
 * Robolectric tests for app start and MainActivity launch: the notification channel, the WebView
 * setup and first load, the offline retry screen, the effects of Portal's remote config, deep
 * links, the forced-update dialog and incoming-call intents. Portal is started before each test
 * and stopped after it. Tests set Portal.config or Portal.configFails before launching, because
 * the launch itself is what reads them.
 */
package com.elletix.club

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun setUp() = Portal.start()
    @After fun tearDown() = Portal.stop()

    @Test
    fun appStartCreatesTheHighPriorityChannel() {
        // No activity is launched here, so the high-importance channel must already exist from
        // application start.
        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel(MyFirebaseService.CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test
    fun launchOnlineShowsTheWebViewAndLoadsTheConfiguredSite() {
        val activity = launch().get()
        assertNotNull(activity.findViewById<View>(R.id.webView))
        assertNotNull(activity.findViewById<View>(R.id.dot3))
        assertNotNull(activity.findViewById<View>(R.id.navBarSpacer))
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        for (name in listOf("AndroidApp", "NotificonApp", "OneSignalApp")) {
            assertNotNull(activity.shadowWeb().getJavascriptInterface(name))
        }
        assertTrue(activity.shadowWeb().webViewClient is MainActivityWebViewClient)
        assertTrue(activity.shadowWeb().webChromeClient is MainActivityChromeClient)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.isNotEmpty())
        // With the config reachable, the index page loads under the configured siteUrl.
        assertEquals("${Portal.siteUrl}/index.php", activity.shadowWeb().lastLoadedUrl)
        assertTrue(Portal.registers(""))
    }

    @Test
    fun launchOfflineShowsRetryThatStartsTheAppOnceOnline() {
        // While offline, the activity shows the retry screen instead of a WebView; the retry
        // button starts the normal load once connectivity is back.
        setOnline(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val retry = activity.findViewById<Button>(R.id.btnRetry)
        assertNull(activity.findViewById<View>(R.id.webView))
        setOnline(true)
        retry.performClick()
        // The load after retry does not happen at once, so the test idles until some URL has been
        // loaded.
        idleUntil { activity.shadowWeb().lastLoadedUrl != null }
        assertEquals("${Portal.siteUrl}/index.php", activity.shadowWeb().lastLoadedUrl)
    }

    @Test
    fun remoteConfigSetsSilentDndGamesAndAFailedFetchStillLoads() {
        Portal.config.put("silent_dnd_game_urls", JSONArray().put("carrom_room"))
        launch()
        // The keywords are read from MainActivity's class rather than the instance, so they
        // persist beyond this launch.
        assertEquals(listOf("carrom_room"), MainActivity.silentDndGameKeywords)

        Portal.configFails = true
        val offlineConfig = launch().get()
        // When the config fetch fails, the page still loads, but only as the bare /index.php path
        // with no site prefix.
        assertEquals("/index.php", offlineConfig.shadowWeb().lastLoadedUrl)
    }

    @Test
    fun pendingDeepLinkLoadsInsteadOfTheIndex() {
        val link = Portal.siteUrl + "/user/wallet.php"
        val activity = launch(Intent(context, MainActivity::class.java).putExtra("target_url", link)).get()
        assertEquals(link, activity.shadowWeb().lastLoadedUrl)
    }

    @Test
    fun newerVersionShowsTheForcedUpdateWhoseDownloadFallsBackToThePage() {
        // Version code 99 makes the config read as newer than the app, which must open the
        // non-cancelable update dialog.
        Portal.config.put("latest_version_code", 99).put("app_download_link", "https://files.example.org/app.apk")
        val activity = launch().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        val update = dialog.findViewById<MaterialButton>(R.id.btnUpdate)!!
        update.performClick()
        assertFalse(update.isEnabled)
        // The empty literal makes the download URL unusable, so DownloadManager refuses it.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The fallback opens the site's download_app.php page in a viewer instead of the
        // configured apk link.
        assertEquals("https://user.portal.example/download_app.php", opened.dataString)
    }

    @Test
    fun newIntentLoadsAnHttpDeepLinkAndIgnoresOthers() {
        val controller = launch()
        val link = Portal.siteUrl + "/user/profile.php"
        controller.newIntent(Intent().putExtra("url", "intent://nothing"))
        assertEquals("${Portal.siteUrl}/index.php", controller.get().shadowWeb().lastLoadedUrl)
        controller.newIntent(Intent().putExtra("url", link))
        assertEquals(link, controller.get().shadowWeb().lastLoadedUrl)
    }

    @Test
    fun callIntentStartsTheCallScreenUnlessOlderThan45Seconds() {
        val call = Intent(context, MainActivity::class.java)
            .putExtra("CALL_URL", Portal.siteUrl + "/call-screen/7").putExtra("type", "notificon_call")
        // With a fresh timestamp the call intent starts NotificonCallActivity and passes CALL_URL
        // on unchanged.
        val activity = launch(Intent(call).putExtra("call_timestamp", System.currentTimeMillis())).get()
        val started = activity.startedIntents().single { it.component?.className == NotificonCallActivity::class.java.name }
        assertEquals(Portal.siteUrl + "/call-screen/7", started.getStringExtra("CALL_URL"))

        // 46,000 ms is past the 45-second limit, so this stale call must start no call screen.
        val stale = launch(Intent(call).putExtra("call_timestamp", System.currentTimeMillis() - 46_000)).get()
        assertTrue(stale.startedIntents().none { it.component?.className == NotificonCallActivity::class.java.name })
    }
}
