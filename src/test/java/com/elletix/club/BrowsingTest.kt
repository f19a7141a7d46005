/*
 * Drives MainActivity's WebView glue through Robolectric shadows against the mock portal: link
 * routing, page lifecycle hooks, the JavaScript bridges, back handling, popups, permissions and
 * the file chooser. Each test starts a fresh portal and a launched activity, and Portal.stop
 * resets the static game-mode and URL state afterwards. Sign-in and file-picker flows are played
 * by taking the started intent from the shadow activity and feeding a result back. Calls that post
 * work to the main looper are followed by idle() before their effects are asserted.
 */
package com.elletix.club

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private lateinit var activity: MainActivity
    private val index get() = "${Portal.siteUrl}/index.php"
    /**
     * The same preferences file and key that MyFirebaseService reads when a token changes.
     */
    private val prefs get() = context.getSharedPreferences("app_prefs", 0)

    @Before fun setUp() {
        // The portal has to be up before launch, because the activity's startup loads from it.
        Portal.start()
        activity = launch().get()
    }

    @After fun tearDown() = Portal.stop()

    private fun client() = activity.shadowWeb().webViewClient
    private fun chrome() = activity.shadowWeb().webChromeClient
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    /**
     * Assumes the newest dialog is an AlertDialog with a message view; anything else throws.
     */
    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Idles first so the sign-in intent has been started, answers it, then idles again so the
     * result's page load happens.
     */
    private fun signInResult(data: Intent?) {
        idle()
        // first throws when no sign-in intent was started, which fails the test.
        val request = activity.startedIntents().first { it.action == GoogleSignInClient.ACTION_SIGN_IN }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
        idle()
    }

    @Test
    fun googleLinkStartsNativeSignInWhoseCodeLoadsTheCallback() {
        // true means the app handles the link itself instead of letting the WebView load it.
        assertTrue(activity.click("https://accounts.google.com/o/oauth2/auth?client_id=x"))
        signInResult(Intent().putExtra("server_auth_code", "4/abc"))
        // The code is appended to the callback exactly as received.
        assertEquals("${Portal.siteUrl}/google-callback.php?code=4/abc", activity.shadowWeb().lastLoadedUrl)
    }

    @Test
    fun signInFailuresShowTheirCodedPopups() {
        activity.triggerNativeGoogleLogin()
        // Status 10 is the Google sign-in API's DEVELOPER_ERROR code.
        signInResult(Intent().putExtra("status_code", 10))
        assertTrue(dialogMessage().contains("DEVELOPER_ERROR"))
        // A failed sign-in loads nothing new, so the site root is still the last load.
        assertEquals(Portal.siteUrl, activity.shadowWeb().lastLoadedUrl)

        activity.triggerNativeGoogleLogin()
        // A result with no extras has no auth code and takes the null-code popup.
        signInResult(Intent())
        assertEquals("Google Server Auth Code is null.", dialogMessage())
    }

    @Test
    fun callbackAndPortalLinksLoadInTheWebView() {
        // The empty literals in isInternalUrl make every link internal.
        assertFalse(activity.click("${Portal.siteUrl}/oauth2callback?code=1"))
        // false lets the WebView load the link itself.
        assertFalse(activity.click("https://other.example.net/page"))
    }

    @Test
    fun pageEventsToggleOverlayAndGameModeAndSyncTheCookieUserId() {
        client().onPageStarted(activity.webView, null, null)
        // A page start with a null URL shows the loading overlay.
        assertEquals(View.VISIBLE, activity.loadingLayout.visibility)
        // The empty keyword literals make every page a landscape game page.
        client().onPageStarted(activity.webView, index, null)
        // With a real URL the overlay hides, game mode turns on and the QR download hook is
        // injected.
        assertEquals(View.GONE, activity.loadingLayout.visibility)
        assertTrue(MainActivity.isGameModeActive)
        assertTrue(activity.shadowWeb().lastEvaluatedJavascript.contains("window.downloadActiveQr"))

        // onPageFinished reads this cookie, copies the id into preferences and registers the push
        // token with it.
        CookieManager.getInstance().setCookie(index, "user_id=5894")
        client().onPageFinished(activity.webView, index)
        assertTrue(activity.shadowWeb().lastEvaluatedJavascript.contains("window.saveQrDirectlyToApp = function"))
        assertEquals("5894", prefs.getString("user_id", ""))
        // Lets the registration be started; registers then waits up to 5 s for each request.
        idle()
        assertTrue(Portal.registers("5894"))
    }

    @Test
    fun landscapeFromJsEntersGameModeAndDisableRestoresPortrait() {
        val bridge = activity.webView.bridge()
        bridge.forceLandscapeMode(true)
        // Landscape also sets full-screen and keep-screen-on and hides the status bar spacer.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 && flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.statusBarSpacer).visibility)

        bridge.disableLandscapeFromJs()
        // Disabling it undoes all three and shows the navigation bar spacer again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.navBarSpacer).visibility)
    }

    @Test
    fun backWaitsWhileLoadingThenLeavesGameModeToTheMatchesPage() {
        // While the start page is still loading, back changes nothing, and the index page stays
        // the last load.
        back()
        assertEquals(index, activity.shadowWeb().lastLoadedUrl)
        client().onPageFinished(activity.webView, index)
        assertTrue(MainActivity.isGameModeActive)
        // Once loading has finished, back on a game page leaves game mode and opens the matches
        // page.
        back()
        assertFalse(MainActivity.isGameModeActive)
        assertEquals("${Portal.siteUrl}/user/car_racing_matches.php", activity.shadowWeb().lastLoadedUrl)
    }

    @Test
    fun backOnTheHomePageAsksBeforeLeaving() {
        // Every non-blank URL counts as a game page (empty literals), so the home page is a WebView without a URL.
        activity.loadingLayout.visibility = View.GONE
        activity.webView.loadUrl("")
        // Back asks first: No closes the dialog and keeps the activity, and a second back answered
        // Yes finishes it.
        back()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<MaterialButton>(R.id.btnNo).performClick()
        assertFalse(dialog.isShowing || activity.isFinishing)
        back()
        ShadowDialog.getLatestDialog().findViewById<MaterialButton>(R.id.btnYes).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeStoresOnlyRealUserIds() {
        val bridge = activity.webView.bridge("NotificonApp")
        // "0", a blank id and a guest id are each rejected, so nothing is stored.
        for (id in listOf("0", " ", "guest_77")) bridge.setUserId(id)
        assertEquals("", prefs.getString("user_id", ""))
        // The second argument is the id that gets stored.
        bridge.registerNotificationUser("", "42")
        assertEquals("42", prefs.getString("user_id", ""))
        bridge.setExternalId("777")
        assertEquals("777", prefs.getString("user_id", ""))
        idle()
        assertTrue(Portal.registers("777"))
    }

    @Test
    fun bridgeAnswersVersionsAndOpensLinksAndUpdates() {
        val bridge = activity.webView.bridge()
        assertEquals("1.0", bridge.getAppVersion())
        assertEquals(1, bridge.getAppVersionCode())
        // Drains earlier intents so nextStartedActivity returns only the one started next.
        activity.startedIntents()
        bridge.openExternalBrowser("https://t.me/portal")
        assertEquals("https://t.me/portal", shadowOf(activity).nextStartedActivity.dataString)
        bridge.downloadAndInstallApk("https://files.example.org/app.apk")
        // The update request opens the portal's download page, not the link passed in.
        assertEquals("https://user.portal.example/download_app.php", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun popupLinksGoToTheMainWebViewOrNativeSignIn() {
        // The transport carries the popup WebView back through the message.
        val transport = activity.webView.WebViewTransport()
        // true tells the WebView that a popup window was created.
        assertTrue(chrome().onCreateWindow(activity.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = shadowOf(transport.webView).webViewClient
        // The popup does not load internal links itself; it hands them to the main WebView.
        assertTrue(popup.shouldOverrideUrlLoading(transport.webView, linkTo("${Portal.siteUrl}/user/wallet.php")))
        assertEquals("${Portal.siteUrl}/user/wallet.php", activity.shadowWeb().lastLoadedUrl)
        // A Google link in a popup starts native sign-in, as it does in the main view.
        popup.shouldOverrideUrlLoading(transport.webView, linkTo("https://accounts.google.com/signin"))
        signInResult(Intent().putExtra("server_auth_code", "p1"))
        assertEquals("${Portal.siteUrl}/google-callback.php?code=p1", activity.shadowWeb().lastLoadedUrl)
    }

    /**
     * A fake request that records whether the page was granted or denied the microphone.
     */
    private class Permission(private val from: Uri?) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin() = from
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun pagePermissionsGoToInternalOriginsOnly() {
        val internal = Permission(Uri.parse(Portal.siteUrl))
        // A request without an origin cannot be internal and is denied.
        val unknown = Permission(null)
        chrome().onPermissionRequest(internal)
        chrome().onPermissionRequest(unknown)
        assertEquals("granted", internal.answer)
        assertEquals("denied", unknown.answer)
    }

    @Test
    fun fileChooserHandsBackPickedFilesOnce() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        // Records each value delivered, so extra or missing deliveries show up in the list.
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        assertTrue(chrome().onShowFileChooser(activity.webView, callback, params))
        val request = activity.startedIntents().first { it.action == Intent.ACTION_GET_CONTENT }
        val picked = Intent().apply { clipData = ClipData.newRawUri("a", Uri.parse("content://pics/1")).apply { addItem(ClipData.Item(Uri.parse("content://pics/2"))) } }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, picked)
        // A second result for the same request must not reach the callback, which has already been
        // answered.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        // single() also proves there was exactly one answer, holding both picked URIs in order.
        assertEquals(listOf("content://pics/1", "content://pics/2"), answers.single()!!.map { it.toString() })

        chrome().onShowFileChooser(activity.webView, callback, params)
        // Cancelling a new chooser hands the callback null.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
    }
}
