/*
 * Hosts a web site inside a single WebView and bridges it to native Android features. When the
 * screen starts, it checks connectivity, inflates the layout and configures the WebView and Google
 * sign-in. It then fetches a remote JSON config on an IO coroutine, which sets siteUrl,
 * internal-link keywords, landscape game keywords and update info before the first page is loaded.
 * Navigation state feeds checkAndToggleGameMode, which switches a landscape fullscreen game mode
 * on or off, and a JavaScript bridge routes page requests for downloads, orientation, user-id sync
 * and APK updates into the activity. The companion object holds process-wide state, such as
 * isGameModeActive and activeWebViewUrl, that code without an activity instance can read.
 */
package com.elletix.club

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.button.MaterialButton
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Startup order matters: onCreate leads to checkInternetAndStart, then initViews, then
 * configureWebView, then fetchRemoteConfig. Members that touch webView or loadingLayout are only
 * usable after initViews has run on the online path.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in initViews, which runs only when the network check passes. Reading it
     * earlier throws, which is why onNewIntent and updateWebModalProgressJs check
     * ::webView.isInitialized first.
     */
    lateinit var webView: WebView
    lateinit var loadingLayout: View

    /**
     * Replaced by the config's site_url in fetchRemoteConfig. If the key is absent, optString
     * keeps the current value, so every URL built from siteUrl depends on the config having
     * loaded.
     */
    var siteUrl: String = ""
    /**
     * Used twice in setupGoogleSignIn: as the audience for the ID token and as the client for the
     * server auth code.
     */
    private val webClientId = ""

    /**
     * Deep link captured in onCreate and held until fetchRemoteConfig finishes. It waits because
     * isLoadableTargetUrl depends on siteUrl and internalUrls, which only the config fills.
     * fetchRemoteConfig reads it once and then clears it.
     */
    var pendingTargetUrl: String? = null
    /**
     * Config-supplied substrings; isInternalUrl treats any URL containing one of them
     * (case-insensitive) as internal.
     */
    private var internalUrls: List<String> = emptyList()
    /**
     * Replaced wholesale by fetchRemoteConfig. isLandscapeGameUrl skips blank entries and
     * lowercases the rest before matching.
     */
    private var landscapeGameKeywords: List<String> = listOf("", "", "", "")
    private lateinit var dot1: View
    private lateinit var dot2: View
    private lateinit var dot3: View

    /**
     * Pending WebView file-chooser callback. fileChooserLauncher's result handler answers it and
     * then clears it.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. A single selection arrives in dataString and becomes a
     * one-element array. A multi-selection arrives in clipData; for example, three picked images
     * give an array of three URIs. A cancel or an empty result yields null.
     */
    internal val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val resultValue = uploadMessage ?: return@registerForActivityResult
        val data = if (result.resultCode == RESULT_OK && result.data != null) {
            val resUri = result.data?.dataString
            if (resUri != null) arrayOf(resUri.toUri())
            else result.data?.clipData?.let { cd ->
                Array(cd.itemCount) { i -> cd.getItemAt(i).uri }
            }
        } else null
        // The callback is answered even with null, because WebView does not open another file
        // chooser until the previous callback has received a value.
        resultValue.onReceiveValue(data)
        // Cleared so a later result cannot answer the same callback twice.
        uploadMessage = null
    }

    /**
     * Assigned in setupGoogleSignIn; triggerNativeGoogleLogin relies on it and catches the
     * exception if it is still unset.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * On success, the server auth code is handed to the site's callback page as a query parameter
     * so the site can finish the login. On an ApiException, the status code is mapped to a
     * diagnostic text, shown in a popup, and the home URL is reloaded.
     */
    private val googleSignInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            val account = task.getResult(ApiException::class.java)
            val authCode = account.serverAuthCode
            if (authCode != null) {
                webView.loadUrl("$siteUrl/google-callback.php?code=$authCode")
            } else {
                showDiagnosticPopup("⚠️ Google Sign-In Error", "Google Server Auth Code is null.")
            }
        } catch (e: ApiException) {
            // Status codes 7, 10 and 12500 get specific hints; any other code shows its number and
            // the exception message.
            val statusCode = e.statusCode
            val message = when (statusCode) {
                7 -> "Code 7: NETWORK_ERROR - ইন্টারনেট সমস্যা"
                10 -> "Code 10: DEVELOPER_ERROR - Web Client ID সমস্যা"
                12500 -> "Code 12500: SIGN_IN_FAILED - SHA-1 বা Package Name চেক করুন"
                else -> "Code: ${e.statusCode} - ${e.message}"
            }
            showDiagnosticPopup("⚠️ Google Login Failed ($statusCode)", message)
            webView.loadUrl(siteUrl)
        }
    }

    /**
     * Receives the launch intent, records itself in currentActivity, extracts a deep link and any
     * call request, styles the system bars, and then starts either the main UI or the offline
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = WeakReference(this)

        // Deep-link URL, if any
        val target = intent?.getStringExtra("target_url")
            ?: intent?.getStringExtra("url")
            ?: intent?.getStringExtra("action_url")
            ?: intent?.getStringExtra("launch_url")
            ?: intent?.getStringExtra("link")
            ?: intent?.dataString
        // The first non-null extra wins; for example, with no target_url or url extra but a link
        // extra, link is used. Targets mentioning CALL_URL are skipped because
        // checkAndHandleIncomingCallIntent handles call intents instead.
        if (!target.isNullOrBlank() && !target.contains("CALL_URL", ignoreCase = true)) {
            pendingTargetUrl = target
        }
        // Runs after the deep link is read, because it strips call extras from this same intent
        // object. It can start NotificonCallActivity before any content view exists.
        checkAndHandleIncomingCallIntent(intent)

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        // White system bars
        window.statusBarColor = android.graphics.Color.WHITE
        // disableLandscapeGameMode restores these same white bars with dark icons when game mode
        // ends.
        window.navigationBarColor = android.graphics.Color.WHITE

        // Dark icons on the light bars
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        // Chooses between the WebView layout and the offline screen.
        checkInternetAndStart()
        // Runs whether or not the network check passed; it registers the token with whatever user
        // id is stored in prefs.
        registerFcmTokenWithNotificon()
    }

    /**
     * Binds views from activity_main, so it must follow setContentView(R.layout.activity_main). It
     * also installs the back handler and requests runtime permissions.
     */
    private fun initViews() {
        webView = findViewById(R.id.webView)
        loadingLayout = findViewById(R.id.loadingLayout)

        // Bind the 3 dots
        dot1 = findViewById(R.id.dot1)
        dot2 = findViewById(R.id.dot2)
        dot3 = findViewById(R.id.dot3)

        // Edge-to-edge insets: size the spacers to the system bars
        val statusBarSpacer = findViewById<View>(R.id.statusBarSpacer)
        val navBarSpacer = findViewById<View>(R.id.navBarSpacer)
        val rootContent = findViewById<View>(android.R.id.content)
        // The spacer heights track the system-bar insets each time insets are dispatched. The
        // insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootContent) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            statusBarSpacer.layoutParams.height = systemBars.top
            navBarSpacer.layoutParams.height = systemBars.bottom
            statusBarSpacer.requestLayout()
            navBarSpacer.requestLayout()
            insets
        }

        startBouncingLoader()

        // Back-press rules, in order: ignore back while the loader is shown; in game mode, leave
        // landscape and go back or to the car racing matches page; on a home page, ask before
        // exiting; otherwise go back in history, or load index.php when there is no history.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (loadingLayout.isVisible) return

                val currentUrl = webView.url ?: activeWebViewUrl
                // Falls back to the last URL recorded by checkAndToggleGameMode when the WebView
                // has no URL yet.
                val isCurrentlyGameMode = isGameModeActive || isLandscapeGameUrl(currentUrl)

                if (isCurrentlyGameMode) {
                    // Clears any JavaScript-requested landscape hold so it cannot keep game mode
                    // alive after the user presses back.
                    landscapeHoldUntilMs = 0L
                    disableLandscapeGameMode()
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        webView.loadUrl("${siteUrl.trimEnd('/')}/user/car_racing_matches.php")
                    }
                    return
                }

                if (isHomePageUrl(currentUrl)) {
                    showExitDialog()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    webView.loadUrl("${siteUrl.trimEnd('/')}/index.php")
                }
            }
        })

        // Request Runtime Permissions
        requestAppPermissions()
    }

    /**
     * Decides whether back should show the exit dialog. A null or blank URL counts as home. Both
     * sides are lowercased, and the site URL loses its trailing slash, so the base URL with or
     * without a slash matches.
     */
    private fun isHomePageUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return true
        val currentUrl = url.lowercase().trim()
        val baseUrl = siteUrl.lowercase().trim().trimEnd('/')

        val isRoot = currentUrl == baseUrl ||
                currentUrl == "$baseUrl/" ||
                currentUrl == "$baseUrl/index.php" ||
                currentUrl == "$baseUrl/user/index.php" ||
                currentUrl == "$baseUrl/user/"
        val isDashboard = currentUrl.endsWith("index.php") ||
                currentUrl.endsWith("dashboard.php") ||
                currentUrl.endsWith("")

        // The URL must start with the site base. A URL ending in index.php or dashboard.php under
        // the base also counts, so nested dashboard pages trigger the exit dialog.
        return currentUrl.startsWith(baseUrl) && (isRoot || isDashboard)
    }

    /**
     * With start delays of 0, 150 and 300 ms, the three dots rise one after another.
     */
    private fun startBouncingLoader() {
        // ঢেউয়ের মতো তরঙ্গের জন্য প্রতিটি ডটের ডিলে আলাদা দেওয়া হয়েছে
        setupBouncing(dot1, 0)
        setupBouncing(dot2, 150)
        setupBouncing(dot3, 300)
    }

    /**
     * Each dot runs 0 → -30px → 0 over 600 ms, repeating forever in reverse mode. The animators
     * are not stored, so nothing in this class stops them.
     */
    private fun setupBouncing(view: View, delay: Long) {
        // ডটগুলো -৩০ পিক্সেল পর্যন্ত ওপরে উঠবে
        val jumpHeight = -30f
        val bounce = ObjectAnimator.ofFloat(view, "translationY", 0f, jumpHeight, 0f)
        bounce.duration = 600
        bounce.startDelay = delay
        bounce.repeatCount = ObjectAnimator.INFINITE
        bounce.repeatMode = ObjectAnimator.REVERSE
        bounce.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun checkInternetAndStart() {
        if (isNetworkAvailable()) {
            // Order is required: the layout must be inflated before initViews finds views, webView
            // must exist before configureWebView, and configuration must be done before
            // fetchRemoteConfig loads a page.
            setContentView(R.layout.activity_main)
            initViews()
            setupGoogleSignIn()
            configureWebView()
            fetchRemoteConfig()
        } else {
            showNoInternetScreen()
        }
    }

    /**
     * The retry button runs the whole startup check again. If the device is now online, that call
     * replaces this layout with the main one.
     */
    private fun showNoInternetScreen() {
        setContentView(R.layout.no_internet)
        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            checkInternetAndStart()
        }
    }

    /**
     * Checks only NET_CAPABILITY_INTERNET, not NET_CAPABILITY_VALIDATED, so a network behind a
     * captive portal still counts as available.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        return activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns true on the first rule that matches: the hosts are equal or one is a subdomain of
     * the other, the URL starts with siteUrl, or the URL contains any non-blank config keyword.
     * For example, a site on a subdomain and a link to its parent domain still match. A parse
     * failure leaves the host null, and the string rules decide.
     */
    internal fun isInternalUrl(url: String): Boolean {
        val siteHost: String? = try { Uri.parse(siteUrl).host } catch (e: Exception) { null }
        val linkHost: String? = try { Uri.parse(url).host } catch (e: Exception) { null }
        return when {
            siteHost != null && linkHost != null && (linkHost == siteHost || linkHost.endsWith(".$siteHost") || siteHost.endsWith(".$linkHost")) -> true
            url.startsWith(siteUrl, ignoreCase = true) -> true
            url.contains("", ignoreCase = true) || url.contains("", ignoreCase = true) -> true
            internalUrls.any { it.isNotBlank() && url.contains(it, ignoreCase = true) } -> true
            else -> false
        }
    }

    /**
     * Gates deep links: only http or https URLs that isInternalUrl accepts are loaded into the
     * WebView; anything else is dropped by the callers.
     */
    private fun isLoadableTargetUrl(url: String): Boolean {
        val scheme = try { Uri.parse(url.trim()).scheme?.lowercase(Locale.ROOT) } catch (e: Exception) { null }
        return (scheme == "http" || scheme == "https") && isInternalUrl(url.trim())
    }

    /**
     * Sets the shared flag synchronously so back handling and isSilentDndGameActive see it at
     * once. The window changes are posted to the UI thread: sensor landscape, screen kept on, and
     * on Android P and later drawing into the display cutout.
     */
    private fun enableLandscapeGameMode() {
        isGameModeActive = true
        runOnUiThread {
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val attributes = window.attributes
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    window.attributes = attributes
                }
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // The bars are hidden both through the insets controller and through the legacy
                // flags. The spacers are then removed so the page fills the whole screen.
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                findViewById<View>(R.id.statusBarSpacer)?.visibility = View.GONE
                findViewById<View>(R.id.navBarSpacer)?.visibility = View.GONE
                loadingLayout.visibility = View.GONE
                showInGameBoosterAnimation()
            } catch (e: Exception) {
                Log.e("GAME_MODE", "Error enabling game mode: ${e.message}")
            }
        }
    }

    /**
     * Mirrors enableLandscapeGameMode: portrait orientation, the screen may sleep, system bars are
     * shown again with the white colors and dark icons set in onCreate, and the spacers return.
     */
    private fun disableLandscapeGameMode() {
        isGameModeActive = false
        runOnUiThread {
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.show(WindowInsetsCompat.Type.systemBars())
                window.statusBarColor = android.graphics.Color.WHITE
                window.navigationBarColor = android.graphics.Color.WHITE
                controller.isAppearanceLightStatusBars = true
                controller.isAppearanceLightNavigationBars = true
                findViewById<View>(R.id.statusBarSpacer)?.visibility = View.VISIBLE
                findViewById<View>(R.id.navBarSpacer)?.visibility = View.VISIBLE
            } catch (e: Exception) {
                Log.e("GAME_MODE", "Error disabling game mode: ${e.message}")
            }
        }
    }

    /**
     * Shows a pill-shaped overlay at the top of the content view. It slides in over 320 ms, stays
     * 2400 ms, slides out over 350 ms and is then removed, about 3.07 s in all.
     */
    private fun showInGameBoosterAnimation() {
        runOnUiThread {
            try {
                val rootView = findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
                // Any earlier overlay is removed first, so toggling game mode quickly never stacks
                // two pills.
                gameBoosterOverlayView?.let { try { rootView.removeView(it) } catch (e: Exception) {} }

                // Sizes are in dp times density; at density 3, the left padding is 48 px and the
                // start offset is -120 px.
                val density = resources.displayMetrics.density
                val boosterLayout = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding((16 * density).toInt(), (10 * density).toInt(), (18 * density).toInt(), (10 * density).toInt())
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 999f
                        colors = intArrayOf(android.graphics.Color.parseColor(""), android.graphics.Color.parseColor(""))
                        orientation = GradientDrawable.Orientation.LEFT_RIGHT
                        setStroke((2 * density).toInt(), android.graphics.Color.parseColor(""))
                    }
                    elevation = 24 * density
                }

                val titleView = TextView(this).apply {
                    text = "🚀 GAME BOOSTER"
                    setTextColor(android.graphics.Color.parseColor("#FACC15"))
                    textSize = 12f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    setPadding(0, 0, (10 * density).toInt(), 0)
                }

                val statusView = TextView(this).apply {
                    text = "⚡ Turbo FPS • নোটিফিকেশন শিল্ড চালু"
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 11.5f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                }

                boosterLayout.addView(titleView)
                boosterLayout.addView(statusView)

                val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    topMargin = (14 * density).toInt()
                }
                boosterLayout.alpha = 0f
                boosterLayout.translationY = -40f * density
                rootView.addView(boosterLayout, layoutParams)
                gameBoosterOverlayView = boosterLayout

                boosterLayout.animate().alpha(1f).translationY(0f).setDuration(320).withEndAction {
                    Handler(Looper.getMainLooper()).postDelayed({
                        boosterLayout.animate().alpha(0f).translationY(-35f * density).setDuration(350).withEndAction {
                            try { rootView.removeView(boosterLayout) } catch (e: Exception) {}
                            // Clears the field only if it still points to this pill, so a newer
                            // overlay added meanwhile keeps its reference.
                            if (gameBoosterOverlayView === boosterLayout) gameBoosterOverlayView = null
                        }.start()
                    }, 2400)
                }.start()
            } catch (e: Exception) { Log.e("GAME_MODE", "Booster animation error: ${e.message}") }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs after the permission dialog is answered, whether or not notifications were granted.
        if (requestCode == 101) registerFcmTokenWithNotificon()
    }

    /**
     * Records the URL for isSilentDndGameActive, then enters or leaves game mode. Leaving happens
     * only on a later call after the hold has expired; there is no timer. For example, a hold set
     * at t runs until t+8500, so a lobby URL at t+3000 keeps landscape and one at t+9000 leaves
     * it.
     */
    internal fun checkAndToggleGameMode(url: String?) {
        activeWebViewUrl = url ?: ""
        val isGameUrl = isLandscapeGameUrl(url)
        if (isGameUrl && !isGameModeActive) {
            enableLandscapeGameMode()
            return
        }
        // Leave game mode only once the JS-requested landscape hold has expired
        if (!isGameUrl && isGameModeActive && System.currentTimeMillis() >= landscapeHoldUntilMs) {
            disableLandscapeGameMode()
        }
    }

    /**
     * The launch_match= check runs on the full URL, including the query, and comes before the deny
     * list. So a matches.php URL carrying launch_match=5 is a game even though matches.php is
     * denied. Lobby, wallet, profile, history and similar paths return false before the keyword
     * check.
     */
    internal fun isLandscapeGameUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val lower = url.lowercase().trim()
        // Query and fragment are cut so that keywords are matched only against the path.
        val path = lower.substringBefore("?").substringBefore("#")
        if (path.contains("") || path.contains("") || lower.contains("launch_match=")) return true
        if (path.contains("") || path.contains("chat.games.example") || path.contains("support") || path.contains("checkout") || path.contains("auto_ludo") || path.contains("autoludo.games.example") || path.contains("") || path.contains("_join") || path.contains("join_") || path.contains("matches.php") || path.contains("games_list") || path.contains("index.php") || path.contains("dashboard.php") || path.contains("lobby") || path.endsWith("user/") || path.contains("wallet") || path.contains("profile") || path.contains("transactions") || path.contains("history")) return false
        return landscapeGameKeywords.any { it.isNotBlank() && path.contains(it.lowercase()) }
    }

    /**
     * Blocks overlapping update downloads. It is cleared when the simulated progress reaches 100
     * or when enqueueing fails, not when the real download ends.
     */
    private var isDownloadingUpdateApk: Boolean = false
    /**
     * Wall-clock deadline in ms set by enableLandscapeFromJs; 0 means no hold.
     */
    private var landscapeHoldUntilMs: Long = 0

    /**
     * Gates the bridge methods openExternalBrowser and downloadAndInstallApk on the host of the
     * page currently shown, or of siteUrl when the WebView has no URL. Callers run it inside
     * runOnUiThread because WebView.url must be read on the UI thread. A blank host returns true.
     */
    private fun isTrustedWebViewOrigin(): Boolean {
        val currentUrl = try { webView.url ?: siteUrl } catch (_: Exception) { siteUrl }
        val host = try { Uri.parse(currentUrl).host?.lowercase().orEmpty() } catch (_: Exception) { "" }
        if (host.isBlank()) return true
        return host == "" || host.endsWith("") || host == "" || host.endsWith("") || host == "" || host.endsWith("")
    }

    /**
     * Accepts only https URLs with a non-blank host, compared lowercase against an allow-list of
     * exact hosts and domain suffixes, including code-hosting and file-sharing hosts. Any parse
     * failure returns false.
     */
    private fun isTrustedUpdateDownloadUrl(rawUrl: String): Boolean {
        return try {
            val uri = Uri.parse(rawUrl.trim())
            val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
            val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
            if (scheme != "https" || host.isBlank()) return false
            host == "" || host == "" || host == "" || host.endsWith("") ||
                    host == "" || host.endsWith("") || host == "" || host.endsWith("") ||
                    host == "github.com" || host == "raw.githubusercontent.com" || host == "objects.githubusercontent.com" ||
                    host.endsWith(".githubusercontent.com") || host == "drive.google.com"
        } catch (_: Exception) { false }
    }

    /**
     * Accepts everything the update check accepts, plus some messaging hosts, again requiring
     * https and a non-blank host.
     */
    private fun isTrustedExternalBrowserUrl(rawUrl: String): Boolean = isTrustedUpdateDownloadUrl(rawUrl) || try {
        val uri = Uri.parse(rawUrl.trim())
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (scheme != "https" || host.isBlank()) false
        else host == "" || host == "api.whatsapp.com" || host == "" || host == "telegram.me" || host == ""
    } catch (_: Exception) { false }

    /**
     * Configures cookies, focus, the JavaScript bridge, the download listener, WebView settings
     * and the web and chrome clients.
     */
    private fun configureWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies must be enabled per WebView instance; the global setting alone does
        // not cover them.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.isLongClickable = true
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // The same interface class is exposed under three JavaScript names, each as a separate
        // instance, so page scripts can call any bridge method through any of the names.
        webView.addJavascriptInterface(WebAppInterface(), "AndroidApp")
        webView.addJavascriptInterface(WebAppInterface(), "NotificonApp")
        webView.addJavascriptInterface(WebAppInterface(), "OneSignalApp")
        // Relative download URLs are resolved against the current page before handleFileDownload
        // picks a download route.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ -> handleFileDownload(toAbsoluteUrl(url), userAgent, contentDisposition, mimetype) }
        // Requests focus on touch-down and touch-up so text fields inside the page can raise the
        // keyboard. Returning false lets the WebView still handle the touch.
        webView.setOnTouchListener { v, event -> if ((event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) && !v.hasFocus()) v.requestFocus(); false }
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows enabled, window.open and target=_blank go through the chrome
        // client's onCreateWindow instead of replacing the current page.
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = false
        settings.allowContentAccess = true
        // A fixed mobile Chrome user agent with an app token appended. The same string is sent as
        // User-Agent on the download requests built from webView settings.
        settings.userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36 LUDOFY_OFFICIAL_APP"
        webView.webViewClient = MainActivityWebViewClient(this)
        webView.webChromeClient = MainActivityChromeClient(this)
        webView.requestFocus()
    }

    /**
     * Requests email, an ID token and a server auth code. googleSignInLauncher forwards the auth
     * code to the site.
     */
    private fun setupGoogleSignIn() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(webClientId).requestServerAuthCode(webClientId).build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    /**
     * The booster pill currently attached to the content view, or null when none is shown.
     */
    private var gameBoosterOverlayView: View? = null

    /**
     * Absolute http(s), data: and blob: URLs pass through unchanged. A protocol-relative
     * //host/path gets an https scheme. Other URLs are resolved against the current page with
     * java.net.URL, so qr.png on a page under /user/ becomes /user/qr.png, while /qr.png goes to
     * the host root. If resolution throws, the URL is joined to siteUrl with exactly one slash.
     */
    internal fun toAbsoluteUrl(rawUrl: String): String {
        val url = rawUrl.trim()
        if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) || url.startsWith("data:", ignoreCase = true) || url.startsWith("blob:", ignoreCase = true)) return url
        if (url.startsWith("//")) return "https:$url"
        val currentPageUrl = webView.url.takeIf { !it.isNullOrBlank() } ?: siteUrl
        return try { URL(URL(currentPageUrl), url).toString() } catch (e: Exception) { "${siteUrl.trimEnd('/')}/${url.trimStart('/')}" }
    }

    /**
     * Hashes the first signing certificate with SHA-1 and returns the bytes formatted and joined
     * with colons, with the trailing colon removed. Any failure returns the fixed text at the end.
     */
    private fun getSha1Fingerprint(): String {
        try {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }
            // Android P and later reads the current signers from signingInfo; older versions use
            // the deprecated signatures array.
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                val md = java.security.MessageDigest.getInstance("SHA1")
                for (s in signatures) {
                    val publicKey = md.digest(s.toByteArray())
                    val hex = StringBuilder()
                    for (b in publicKey) { hex.append(String.format("", b)); hex.append(":") }
                    if (hex.isNotEmpty()) { hex.deleteCharAt(hex.length - 1); return hex.toString() }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        return "SHA-1 Not Available"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Flushes cookies from memory to persistent storage so the web session survives the
        // process being killed.
        CookieManager.getInstance().flush()
    }

    override fun onPause() {
        super.onPause()
        // Flushing on pause as well covers the case where the process is killed without onDestroy.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so currentActivity points to the activity in the foreground.
        currentActivity = WeakReference(this)
    }

    /**
     * Handles an intent delivered to an already running instance. setIntent makes getIntent return
     * this one; call extras are handled first. A target URL is loaded directly only if the WebView
     * exists and the URL is loadable; otherwise it is dropped, and unlike onCreate nothing is
     * queued.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        checkAndHandleIncomingCallIntent(intent)
        val target = intent.getStringExtra("target_url")
            ?: intent.getStringExtra("url")
            ?: intent.getStringExtra("action_url")
            ?: intent.getStringExtra("launch_url")
            ?: intent.getStringExtra("link")
            ?: intent.dataString
        if (::webView.isInitialized && !target.isNullOrBlank() && isLoadableTargetUrl(target)) {
            webView.loadUrl(target)
        }
    }

    /**
     * Starts NotificonCallActivity for a call intent. The call extras are stripped and the
     * activity intent is replaced first, so recreating the activity, for example on rotation,
     * cannot relaunch the same call.
     */
    private fun checkAndHandleIncomingCallIntent(intent: Intent?) {
        if (intent == null) return
        val callUrl = intent.getStringExtra("CALL_URL")
            ?: intent.getStringExtra("call_screen_url")
            ?: intent.getStringExtra("call_url")
            ?: ""
        // The type extras are removed only when they mark a call, so any other type value stays on
        // the intent.
        val typeStr = intent.getStringExtra("type") ?: intent.getStringExtra("action_type") ?: ""
        val callTimestamp = intent.getLongExtra("call_timestamp", 0L)
        val currentTimestamp = System.currentTimeMillis()

        // Clear the call extras from the incoming intent
        intent.removeExtra("CALL_URL")
        intent.removeExtra("call_screen_url")
        intent.removeExtra("call_url")
        intent.removeExtra("match_url")
        intent.removeExtra("voice_url")
        intent.removeExtra("caller_name")
        intent.removeExtra("match_title")
        intent.removeExtra("call_timestamp")
        intent.removeExtra("auto_answer")
        if (typeStr == "notificon_call" || typeStr == "call") {
            intent.removeExtra("type")
            intent.removeExtra("action_type")
        }

        // Replace the activity's intent with a plain one
        try {
            setIntent(Intent(this, MainActivity::class.java))
        } catch (e: Exception) {}

        // Ignore call intents older than 45 seconds
        if (callTimestamp > 0) {
            val age = currentTimestamp - callTimestamp
            if (age > 45000L) {
                Log.d("NOTIFICON", "Ignoring expired incoming call intent (age: " + age / 1000 + "")
                return
            }
        }

        // The URL is copied under four keys so the call screen finds it whichever key it reads.
        // NEW_TASK and CLEAR_TOP reuse an existing call screen instead of stacking another.
        if (callUrl.isNotBlank() && (typeStr == "notificon_call" || typeStr == "call" || callUrl.contains("/call-screen/"))) {
            val callIntent = Intent(this, NotificonCallActivity::class.java).apply {
                putExtra("CALL_URL", callUrl)
                putExtra("call_screen_url", callUrl)
                putExtra("call_url", callUrl)
                putExtra("match_url", callUrl)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(callIntent)
        }
    }

    /**
     * Decodes a data: URI on an IO coroutine and saves it to the gallery. Everything up to and
     * including base64, (7 characters) is dropped; for example, data:image/png;base64,AAAA becomes
     * AAAA with extension png. Malformed base64 makes decode throw, which the catch reports on the
     * main thread.
     */
    @Suppress("DEPRECATION")
    private fun saveBase64Image(dataUri: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Extract Base64 parts
                val base64Index = dataUri.indexOf("base64,")
                val dataString = if (base64Index != -1) dataUri.substring(base64Index + 7) else dataUri
                val extension = if (dataUri.contains("image/png")) "png" 
                                else if (dataUri.contains("image/gif")) "gif"
                                else "jpg"

                val decodedBytes = android.util.Base64.decode(dataString, android.util.Base64.DEFAULT) ?: run {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "❌ ইমেজ ডেটা ভ্যালিড নয়!", Toast.LENGTH_SHORT).show()
                        showDownloadResultNotification(false, "❌ ডাউনলোড ব্যর্থ", "ইমেজ ডেটা ভ্যালিড নয়!")
                    }
                    return@launch
                }

                // saveImageToPublicGallery posts the success notification itself, so this branch
                // only shows a toast.
                val success = saveImageToPublicGallery(decodedBytes, extension)
                withContext(Dispatchers.Main) {
                    if (success) {
                        Toast.makeText(this@MainActivity, "✅ ছবি গ্যালারিতে সেভ হয়েছে!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@MainActivity, "❌ সার্ভার ত্রুটির কারণে ছবি সেভ করা যায়নি!", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "❌ সেভ করা যায়নি: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                    showDownloadResultNotification(false, "❌ ডাউনলোড ব্যর্থ", "সেভ করা যায়নি: ${e.localizedMessage}")
                }
            }
        }
    }

    /**
     * Chooses a save route in order: data URIs are decoded locally; blob URLs are read through
     * page JavaScript; QR wrapper URLs unwrap their url, file or image parameter; image-like
     * http(s) URLs go to ImageDownloadTask; everything else is enqueued in DownloadManager. Toasts
     * require a Looper, so this must be called on the UI thread, as both the download listener and
     * downloadImageFromJs do.
     */
    internal fun handleFileDownload(url: String, userAgent: String, contentDisposition: String, mimetype: String) {
        try {
            val resolvedUrl = toAbsoluteUrl(url)
            
            // Base64 data URL handling
            if (resolvedUrl.startsWith("data:")) {
                lifecycleScope.launch(Dispatchers.IO) { saveBase64ImageBody(resolvedUrl) }
                return
            }

            // Blob URL handling
            if (resolvedUrl.startsWith("blob:")) {
                fetchAndSaveBlobUrl(resolvedUrl)
                return
            }

            // QR code direct download wrapper parsing
            if (resolvedUrl.contains("download_qr.php") || resolvedUrl.contains("download_qr")) {
                val parsed = try { resolvedUrl.toUri() } catch (e: Exception) { null }
                val hiddenImageUrl = parsed?.getQueryParameter("url") ?: parsed?.getQueryParameter("file") ?: parsed?.getQueryParameter("image")
                if (!hiddenImageUrl.isNullOrBlank()) {
                    val absoluteImgUrl = toAbsoluteUrl(hiddenImageUrl)
                    lifecycleScope.launch(Dispatchers.IO) { ImageDownloadTask(absoluteImgUrl, userAgent, this@MainActivity).run() }
                    return
                }
                // If direct download by parameter not available, prompt JS
                runOnUiThread {
                    webView.evaluateJavascript("if (typeof window.saveQrDirectlyToApp === 'function') { window.saveQrDirectlyToApp(); }", null)
                }
                return
            }

            // Direct Image link matching
            if (resolvedUrl.startsWith("http://") || resolvedUrl.startsWith("https://")) {
                val uri = try { resolvedUrl.toUri() } catch (e: Exception) { null }
                val pathLower = uri?.path?.lowercase() ?: ""
                if (pathLower.endsWith(".png") || pathLower.endsWith(".jpg") || pathLower.endsWith(".jpeg") || pathLower.endsWith("") || pathLower.endsWith(".gif") || pathLower.endsWith(".bmp") ||
                    resolvedUrl.contains(".png", ignoreCase = true) || resolvedUrl.contains(".jpg", ignoreCase = true) || resolvedUrl.contains(".jpeg", ignoreCase = true) || resolvedUrl.contains("", ignoreCase = true) ||
                    mimetype.startsWith("image/")) {
                    lifecycleScope.launch(Dispatchers.IO) { ImageDownloadTask(resolvedUrl, userAgent, this@MainActivity).run() }
                    return
                }
            }

            // General file downloads using DownloadManager
            var fileName = URLUtil.guessFileName(resolvedUrl, contentDisposition, mimetype)
            // guessFileName returns a .bin name when the server gives no useful type, for example
            // octet-stream with no Content-Disposition. That name, or one without an extension, is
            // replaced by a timestamped .png name.
            if (fileName.endsWith(".bin") || !fileName.contains(".")) {
                fileName = "Portal_File_${System.currentTimeMillis()}.png"
            }

            // DownloadManager.Request throws IllegalArgumentException for non-http(s) URIs; the
            // catch below turns that into a toast and a failure notification.
            val request = DownloadManager.Request(resolvedUrl.toUri()).apply {
                setMimeType(mimetype.ifBlank { "application/octet-stream" })
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(resolvedUrl))
                addRequestHeader("User-Agent", userAgent)
                addRequestHeader("Referer", siteUrl)
                setDescription("ফাইল ডাউনলোড হচ্ছে...")
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }

            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(this, "✅ ফাইল ডাউনলোড শুরু হয়েছে...", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            val errorMsg = e.localizedMessage ?: e.message ?: "ডাউনলোড ইউআরএল অবৈধ।"
            Toast.makeText(this, "❌ সেভ করা যায়নি: $errorMsg", Toast.LENGTH_SHORT).show()
            showDownloadResultNotification(false, "❌ ডাউনলোড করা যায়নি", "" + errorMsg)
        }
    }

    /**
     * Blob URLs can only be read inside the page that created them. So the page's JavaScript
     * fetches the blob, converts it to a data URL with FileReader and hands it back through
     * AndroidApp.saveBase64FromBlob. Fetch errors only reach the JavaScript console. The blob URL
     * is inserted into a single-quoted JavaScript literal.
     */
    @Suppress("DEPRECATION")
    private fun fetchAndSaveBlobUrl(blobUrl: String) {
        val js = """
            (function() {
                try {
                    fetch('$blobUrl')
                        .then(function(res) { return res.blob(); })
                        .then(function(blob) {
                            var reader = new FileReader();
                            reader.readAsDataURL(blob);
                            reader.onloadend = function() {
                                var base64data = reader.result;
                                if (window.AndroidApp && typeof window.AndroidApp.saveBase64FromBlob === 'function') {
                                    window.AndroidApp.saveBase64FromBlob(base64data);
                                }
                            };
                        })
                        .catch(function(e) {
                            console.error('Blob fetch failed:', e);
                        });
                } catch(e) {}
            })();
        """.trimIndent()
        // evaluateJavascript must run on the UI thread.
        runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Fetches an image itself, sending the WebView's cookies, the user agent and siteUrl as
     * Referer, with 15 s timeouts. An HTTP error status makes inputStream throw, which the catch
     * reports.
     */
    private fun downloadHttpImageToGallery(imageUrl: String, userAgent: String) {
        Toast.makeText(this, "⏳ ছবিটি গ্যালারিতে সেভ হচ্ছে...", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    setRequestProperty("User-Agent", userAgent)
                    val cookie = CookieManager.getInstance().getCookie(imageUrl)
                    if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
                    setRequestProperty("Referer", siteUrl)
                    connectTimeout = 15000
                    readTimeout = 15000
                    connect()
                }

                val inputStream = connection.inputStream
                val imageBytes = inputStream.use { it.readBytes() }

                if (imageBytes.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "❌ ইমেজ ডেটা ভ্যালিড নয়!", Toast.LENGTH_SHORT).show()
                        showDownloadResultNotification(false, "❌ ডাউনলোড ব্যর্থ", "ইমেজ ডেটা ভ্যালিড নয়!")
                    }
                    return@launch
                }

                // The extension is taken from the text after the last dot in the URL. When that is
                // not a known image suffix, as with a URL whose last dot is in the host, the
                // format is sniffed instead: 0x89 0x50 is the PNG signature, 0xFF 0xD8 the JPEG
                // one, and anything else defaults to png.
                var ext = imageUrl.substringAfterLast(".").lowercase()
                if (!ext.matches(Regex("^(png|jpe?g|gif|webp|bmp)$"))) {
                    ext = when {
                        imageBytes.size > 3 && imageBytes[0] == 0x89.toByte() && imageBytes[1] == 0x50.toByte() -> "png"
                        imageBytes.size > 3 && imageBytes[0] == 0xFF.toByte() && imageBytes[1] == 0xD8.toByte() -> "jpg"
                        else -> "png"
                    }
                }

                val saved = saveImageToPublicGallery(imageBytes, ext)
                withContext(Dispatchers.Main) {
                    if (saved) {
                        Toast.makeText(this@MainActivity, "✅ ছবি গ্যালারিতে সেভ হয়েছে!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@MainActivity, "❌ সেভ করা যায়নি!", Toast.LENGTH_SHORT).show()
                        showDownloadResultNotification(false, "❌ ডাউনলোড ব্যর্থ", "সেভ করা যায়নি!")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "❌ সেভ করা যায়নি: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    showDownloadResultNotification(false, "❌ ডাউনলোড ব্যর্থ", "সেভ করা যায়নি: ${e.localizedMessage}")
                }
            }
        }
    }

    /** ছবির বাইট ফোনের পাবলিক Pictures গ্যালারিতে সেভ করে। */
    @Suppress("DEPRECATION")
    internal fun saveImageToPublicGallery(imageBytes: ByteArray, extension: String): Boolean {
        val fileName = "Portal_Image_${System.currentTimeMillis()}.$extension"
        val mimeType = when (extension.lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "" -> ""
            else -> "image/jpeg"
        }

        // On Android Q and later, the image is inserted through MediaStore under Pictures, and the
        // returned content URI lets the notification open it. On older versions, the file is
        // written straight into the public Pictures directory and then media-scanned so gallery
        // apps index it. A null insert or any exception returns false. This does blocking I/O, so
        // callers run it on Dispatchers.IO.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(android.provider.MediaStore.Images.Media.MIME_TYPE, mimeType)
                    put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "")
                }
                val resolver = contentResolver
                val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                resolver.openOutputStream(uri)?.use { it.write(imageBytes); it.flush() }
                showDownloadResultNotification(true, "✅ ছবি গ্যালারিতে সেভ হয়েছে", "ছবিটি সফলভাবে আপনার ফোনের গ্যালারিতে সেভ করা হয়েছে ($fileName)। দেখতে ট্যাপ করুন।", uri)
                true
            } else {
                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val appDir = File(picturesDir, "")
                if (!appDir.exists()) appDir.mkdirs()

                val destFile = File(appDir, fileName)
                FileOutputStream(destFile).use { it.write(imageBytes); it.flush() }

                android.media.MediaScannerConnection.scanFile(applicationContext, arrayOf(destFile.absolutePath), arrayOf(mimeType), null)
                showDownloadResultNotification(true, "✅ ছবি গ্যালারিতে সেভ হয়েছে", "ছবিটি সফলভাবে আপনার ফোনের গ্যালারিতে সেভ করা হয়েছে ($fileName)। দেখতে ট্যাপ করুন।")
                true
            }
        } catch (e: Exception) {
            Log.e("DOWNLOAD", "MediaStore save error: ${e.message}")
            false
        }
    }

    /**
     * Posts a one-off notification about a download result. Creating the channel every time is
     * harmless because createNotificationChannel leaves an existing channel in place. On Android
     * 13 and later, without POST_NOTIFICATIONS, the notification is not shown.
     */
    internal fun showDownloadResultNotification(isSuccess: Boolean, title: String, message: String, imageUri: Uri? = null) {
        try {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "top1_downloads_channel_v1"
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    "Downloads",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notifications when image or file downloads succeed or fail."
                    enableVibration(true)
                }
                notificationManager.createNotificationChannel(channel)
            }

            // Tapping opens the saved image with a read grant when a URI is given. Otherwise it
            // brings back the existing MainActivity, thanks to CLEAR_TOP and SINGLE_TOP, instead
            // of creating a new one.
            val intent = if (imageUri != null) {
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(imageUri, "image/*")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            }

            val pendingIntent = PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val iconRes = if (isSuccess) android.R.drawable.stat_sys_download_done else android.R.drawable.ic_dialog_alert

            val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // Ids repeat every 10,000 ms: notifications posted at times ending in 12345 and 22345
            // both get id 2345, and the second replaces the first.
            val notificationId = (System.currentTimeMillis() % 10000).toInt()
            notificationManager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            Log.e("DOWNLOAD", "Notification error: ${e.message}")
        }
    }


    /**
     * Drives the update modal in the page by element id. The button HTML and disabled state are
     * set, the feature grid is hidden and the status card shown, and for percent >= 0 the page's
     * updateModalProgressFromNative is called. Single quotes in btnHtml are escaped because the
     * HTML is placed inside a single-quoted JavaScript literal.
     */
    private fun updateWebModalProgressJs(btnHtml: String, disabled: Boolean = true, percent: Int = -1) {
        val js = ("""
            (function() {
                try {
                    var btn = document.getElementById('appUpdateDownloadBtn');
                    if (btn) {
                        btn.disabled = $disabled;
                        btn.innerHTML = '${btnHtml.replace("'", "\\'")}';
                    }
                    var featGrid = document.getElementById('appUpdateFeatureGrid');
                    if (featGrid) featGrid.style.display = 'none';
                    var card = document.getElementById('appDownloadStatusCard');
                    if (card) card.style.display = 'block';
                    if ($percent >= 0 && typeof window.updateModalProgressFromNative === 'function') {
                        window.updateModalProgressFromNative($percent""" + "").trimIndent()
        // Posted to the UI thread because the simulated progress loop and the bridge may call from
        // elsewhere. Skipped before the WebView exists.
        runOnUiThread {
            if (::webView.isInitialized) {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * Enqueues the APK in DownloadManager as Portal.apk in public Downloads, carrying the
     * WebView's cookies and user agent. Installation starts from the system download notification,
     * not from this code.
     */
    private fun downloadAndInstallApkFromWebModal(downloadUrl: String) {
        if (isDownloadingUpdateApk) {
            Toast.makeText(this, "⏳ আপডেট ডাউনলোড চলছে, অনুগ্রহ করে অপেক্ষা করুন...", Toast.LENGTH_SHORT).show()
            return
        }

        isDownloadingUpdateApk = true
        updateWebModalProgressJs("<i class=\"fas fa-spinner fa-spin\"></i> ডাউনলোড শুরু হচ্ছে... 10%", true, 10)
        
        try {
            var finalUrl = downloadUrl
            if (finalUrl.contains("")) {
                finalUrl = "" + System.currentTimeMillis()
            }

            val ua = if (::webView.isInitialized) webView.settings.userAgentString else "Mozilla/5.0 (Linux; Android 13)"

            val request = DownloadManager.Request(finalUrl.toUri()).apply {
                setMimeType("application/octet-stream")
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(finalUrl))
                addRequestHeader("User-Agent", ua)
                addRequestHeader("Referer", siteUrl)
                setDescription("নতুন ভার্সন ডাউনলোড হচ্ছে...")
                setTitle("Portal.apk")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Portal.apk")
            }

            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            
            Toast.makeText(this, "✅ ফাইল ডাউনলোড শুরু হয়েছে...", Toast.LENGTH_SHORT).show()

            // Start visual progress bar simulation in WebView
            lifecycleScope.launch {
                val progresses = listOf(28, 52, 76, 94, 100)
                for (p in progresses) {
                    delay(550)
                    if (p < 100) {
                        updateWebModalProgressJs("<i class=\"fas fa-cloud-arrow-down\"></i> অ্যাপের ভেতরেই ডাউনলোড হচ্ছে... $p%", true, p)
                    } else {
                        // Complete state
                        isDownloadingUpdateApk = false
                        updateWebModalProgressJs("<i class=\"fas fa-arrow-up-from-bracket\"></i> উপরে নোটিফিকেশনে চাপ দিয়ে ইনস্টল করুন", false, 100)
                    }
                }
            }
        } catch (e: Exception) {
            // On any failure, the busy flag is released and the site's download page is opened in
            // an external browser instead.
            isDownloadingUpdateApk = false
            try {
                startActivity(Intent(Intent.ACTION_VIEW, "https://user.portal.example/download_app.php".toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
        }
    }

    /**
     * Disables the button in the non-cancelable dialog first, so repeated taps do not reach the
     * enqueue path. The busy flag blocks repeats anyway.
     */
    private fun downloadAndInstallApkNative(downloadUrl: String, btnUpdate: MaterialButton) {
        btnUpdate.isEnabled = false
        btnUpdate.text = "ডাউনলোড শুরু হয়েছে..."
        downloadAndInstallApkFromWebModal(downloadUrl)
    }

    /**
     * Compares the installed version code with the remote one and shows the update dialog when the
     * remote is newer. A failed lookup leaves 1. longVersionCode is cut to Int. For example,
     * remote 5 with installed 3 shows the dialog; a config without a version key gives 1, which
     * never exceeds an installed version.
     */
    internal fun checkForceUpdate(latestVersion: Int, updateLink: String) {
        var currentAppVersion = 1
        try {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
            }
            currentAppVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (e: Exception) {}

        // লোকাল ভার্শন রিমোট ভার্শনের চেয়ে ছোট হলে আপডেট ডায়ালগ দেখাবে
        if (latestVersion > currentAppVersion && updateLink.isNotEmpty()) {
            // A link that fails the update allow-list is replaced before it reaches the dialog.
            val safeUpdateLink = if (isTrustedUpdateDownloadUrl(updateLink)) updateLink else ""
            showUpdateDialog(safeUpdateLink)
        }
    }

    /**
     * The dialog cannot be cancelled by back or by tapping outside. The window background is made
     * transparent so the layout's own shape shows.
     */
    private fun showUpdateDialog(downloadUrl: String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_update, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val btnUpdate = dialogView.findViewById<MaterialButton>(R.id.btnUpdate)
        btnUpdate.setOnClickListener { downloadAndInstallApkNative(downloadUrl, btnUpdate) }
        dialog.show()
    }

    /**
     * Shows the loader, fetches the config on IO with 10 s timeouts and applies it to the fields.
     * It then switches to Main to run the update check and load the first page. Each setting
     * accepts several alternative JSON key names; the first one present wins.
     */
    private fun fetchRemoteConfig() {
        loadingLayout.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Appends the current time in ms, so every request URL is distinct and cached
                // copies are not reused.
                val configUrl = if (getConfigUrl().contains("?")) getConfigUrl() + "" + System.currentTimeMillis() else getConfigUrl() + "" + System.currentTimeMillis()
                val connection = URL(configUrl).openConnection() as HttpURLConnection
                connection.apply { connectTimeout = 10000; readTimeout = 10000; setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)"); connect() }
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val jsonObject = JSONObject(responseText)

                siteUrl = jsonObject.optString("site_url", siteUrl)
                // The defaults are nested: latest_version_code, else version_code, else 1.
                val latestVersion = jsonObject.optInt("latest_version_code", jsonObject.optInt("version_code", 1))
                val downloadLink = jsonObject.optString("app_download_link", jsonObject.optString("download_url", ""))
                val allowedDomains = mutableListOf<String>()
                val jsonArray = jsonObject.optJSONArray("internal_keywords") ?: jsonObject.optJSONArray("internal_urls") ?: jsonObject.optJSONArray("allowed_urls") ?: jsonObject.optJSONArray("allowed_domains") ?: jsonObject.optJSONArray("internal_domains") ?: jsonObject.optJSONArray("internal_links")
                jsonArray?.let { for (i in 0 until it.length()) { val domain = it.optString(i); if (domain.isNotBlank()) allowedDomains.add(domain) } }
                // Always replaced, so a config without any of these keys leaves an empty list.
                internalUrls = allowedDomains

                val defaultKeywords = listOf("", "", "", "")
                
                val finalKeywords = mutableListOf<String>()
                finalKeywords.addAll(defaultKeywords)
                val landscapeGames = jsonObject.optJSONArray("landscape_game_urls") ?: jsonObject.optJSONArray("landscape_games") ?: jsonObject.optJSONArray("game_urls") ?: jsonObject.optJSONArray("landscape_keywords") ?: jsonObject.optJSONArray("special_games")
                // Config keywords are lowercased and trimmed, and duplicates are skipped. Entries
                // containing chat or support are dropped so chat and support pages never turn
                // landscape.
                landscapeGames?.let { 
                    for (i in 0 until it.length()) { 
                        val gKey = it.optString(i).lowercase().trim()
                        if (gKey.isNotBlank() && gKey != "" && gKey != "" && !gKey.contains("chat") && !gKey.contains("support")) {
                            if (!finalKeywords.contains(gKey)) {
                                finalKeywords.add(gKey)
                            }
                        }
                    } 
                }
                landscapeGameKeywords = finalKeywords

                val silentDndGames = mutableListOf<String>()
                val silentDndArray = jsonObject.optJSONArray("silent_dnd_game_urls") ?: jsonObject.optJSONArray("silent_dnd_games") ?: jsonObject.optJSONArray("dnd_games") ?: jsonObject.optJSONArray("silent_games")
                silentDndArray?.let {
                    for (i in 0 until it.length()) {
                        val domain = it.optString(i)
                        if (domain.isNotBlank()) {
                            silentDndGames.add(domain)
                        }
                    }
                }
                // Only a non-empty list replaces the companion defaults.
                if (silentDndGames.isNotEmpty()) {
                    silentDndGameKeywords = silentDndGames
                }
                // pendingTargetUrl is cleared before loading, so a deep link is used once. If it
                // is missing or not loadable, the site index is loaded instead.
                withContext(Dispatchers.Main) { checkForceUpdate(latestVersion, downloadLink); val target = pendingTargetUrl; pendingTargetUrl = null; if (!target.isNullOrBlank() && isLoadableTargetUrl(target)) { webView.loadUrl(target) } else { webView.loadUrl("$siteUrl/index.php") } }
            } catch (e: Exception) { withContext(Dispatchers.Main) { val target = pendingTargetUrl; pendingTargetUrl = null; if (!target.isNullOrBlank() && isLoadableTargetUrl(target)) { webView.loadUrl(target) } else { webView.loadUrl("$siteUrl/index.php") } } }
        }
    }

    /**
     * Builds the config URL by joining the fragments in order with no separators.
     */
    private fun getConfigUrl(): String {
        val p = listOf("https://gist.github", "usercontent.com/", "sample", "-owner/", "", "/raw")
        return p.joinToString("")
    }

    /**
     * Installed version code for the bridge; returns 2 if the package lookup fails.
     */
    private fun getActualVersionCode(): Int {
        try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else @Suppress("DEPRECATION") packageInfo.versionCode
        } catch (e: Exception) { return 2 }
    }

    /**
     * Installed version name for the bridge; uses 1.1 when the name is null or the lookup fails.
     */
    private fun getActualVersionName(): String {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
            }
            packageInfo.versionName ?: "1.1"
        } catch (e: Exception) { "1.1" }
    }

    /**
     * No only closes the dialog; Yes finishes the activity.
     */
    private fun showExitDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_exit, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<MaterialButton>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<MaterialButton>(R.id.btnYes).setOnClickListener { finish() }
        dialog.show()
    }

    private fun showDiagnosticPopup(title: String, message: String) {
        // Posted with runOnUiThread so it can be called from any thread.
        runOnUiThread { AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("ঠিক আছে", null).show() }
    }

    /**
     * Signs out before launching sign-in so the account picker appears each time instead of
     * reusing the last account. If signOut itself throws, for example because the client is unset,
     * the sign-in intent is launched directly and any second failure is swallowed.
     */
    internal fun triggerNativeGoogleLogin() {
        try {
            mGoogleSignInClient.signOut().addOnCompleteListener {
                try {
                    val signInIntent = mGoogleSignInClient.signInIntent
                    googleSignInLauncher.launch(signInIntent)
                } catch (e: Exception) {
                    Log.e("GOOGLE_AUTH", "Sign in launch error: ${e.message}")
                }
            }
        } catch (e: Exception) {
            try { val signInIntent = mGoogleSignInClient.signInIntent; googleSignInLauncher.launch(signInIntent) } catch (e2: Exception) {}
        }
    }

    /**
     * On Android 13 and later, asks for notifications and media images; older versions ask for
     * external-storage read. Audio permissions are added on every version. Permissions already
     * granted are reported as granted without a prompt.
     */
    private fun requestAppPermissions() {
        val permissionsList = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.POST_NOTIFICATIONS)
            permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        permissionsList.add(Manifest.permission.RECORD_AUDIO)
        permissionsList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        androidx.core.app.ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), 101)
    }

    /**
     * Methods exposed to page JavaScript. WebView calls them on a background thread, so anything
     * touching views or game-mode state is posted with runOnUiThread. The save and download
     * aliases all funnel into downloadImageFromJs.
     */
    inner class WebAppInterface {

        @JavascriptInterface
        fun enableLandscapeFromJs() {
            runOnUiThread {
                // Sets an 8.5 s hold so navigation to a non-game URL during that time does not
                // drop landscape; see checkAndToggleGameMode.
                landscapeHoldUntilMs = System.currentTimeMillis() + 8500L
                if (!isGameModeActive) enableLandscapeGameMode()
            }
        }

        @JavascriptInterface
        fun disableLandscapeFromJs() {
            runOnUiThread {
                // Clearing the hold lets the next non-game navigation leave game mode at once.
                landscapeHoldUntilMs = 0L
                if (isGameModeActive) disableLandscapeGameMode()
            }
        }

        @JavascriptInterface
        fun forceLandscapeMode(enable: Boolean) {
            if (enable) enableLandscapeFromJs() else disableLandscapeFromJs()
        }

        @JavascriptInterface
        fun downloadImageFromJs(url: String) {
            runOnUiThread {
                if (url.isBlank()) return@runOnUiThread
                val resolvedUrl = toAbsoluteUrl(url)
                val userAgent = webView.settings.userAgentString
                handleFileDownload(resolvedUrl, userAgent, "", "image/*")
            }
        }

        @JavascriptInterface
        fun downloadFile(url: String) {
            downloadImageFromJs(url)
        }

        @JavascriptInterface
        fun download(url: String) {
            downloadImageFromJs(url)
        }

        @JavascriptInterface
        fun downloadImage(url: String) {
            downloadImageFromJs(url)
        }

        @JavascriptInterface
        fun saveQR(url: String) {
            downloadImageFromJs(url)
        }

        @JavascriptInterface
        fun downloadQR(url: String) {
            downloadImageFromJs(url)
        }

        @JavascriptInterface
        fun saveToGallery(url: String) {
            downloadImageFromJs(url)
        }

        @JavascriptInterface
        fun saveImage(url: String) {
            downloadImageFromJs(url)
        }

        @JavascriptInterface
        fun saveBase64FromBlob(base64Data: String) {
            // Target of the script in fetchAndSaveBlobUrl; the value is the FileReader data URL.
            if (base64Data.isBlank()) return
            lifecycleScope.launch(Dispatchers.IO) { saveBase64ImageBody(base64Data) }
        }

        @JavascriptInterface
        fun registerNotificationUser(userId: String, userEmail: String = "") {
            // Uses the email when the id is blank.
            setUserId(if (userId.isNotBlank()) userId else userEmail)
        }

        @JavascriptInterface
        fun setExternalId(userId: String) {
            setUserId(userId)
        }

        @JavascriptInterface
        fun setUserId(userId: String) {
            val cleanedId = userId.trim().replace(Regex(""), "")
            // Ids of 0 and ids starting with guest_ are ignored. force=true re-sends the FCM token
            // even when the id is unchanged.
            if (cleanedId.isNotBlank() && cleanedId != "0" && !cleanedId.startsWith("guest_")) {
                saveAndSyncUserId(cleanedId, true)
            }
        }

        @JavascriptInterface
        fun openExternalBrowser(url: String) {
            runOnUiThread {
                // Only pages whose host passes isTrustedWebViewOrigin can open the browser. A
                // blank URL opens the site's download page, and an untrusted target is replaced
                // before the intent is built.
                if (!isTrustedWebViewOrigin()) return@runOnUiThread
                val rawTarget = if (url.isNotBlank()) toAbsoluteUrl(url) else "https://user.portal.example/download_app.php"
                val targetUrl = if (isTrustedExternalBrowserUrl(rawTarget)) rawTarget else ""
                try {
                    val intent = Intent(Intent.ACTION_VIEW, targetUrl.toUri()).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    startActivity(intent)
                } catch (e: Exception) {}
            }
        }

        @JavascriptInterface
        fun downloadAndInstallApk(downloadUrl: String) {
            runOnUiThread {
                // Same origin gate as openExternalBrowser. A relative URL is resolved first, and a
                // URL that fails the update allow-list is replaced before the download starts.
                if (!isTrustedWebViewOrigin()) return@runOnUiThread
                val absoluteUrl = if (downloadUrl.isNotBlank()) toAbsoluteUrl(downloadUrl) else ""
                downloadAndInstallApkFromWebModal(if (isTrustedUpdateDownloadUrl(absoluteUrl)) absoluteUrl else "")
            }
        }

        @JavascriptInterface
        fun getAppVersion(): String {
            // The companion override, when set, is reported instead of the package value.
            return reportedVersionNameOverride ?: getActualVersionName()
        }

        @JavascriptInterface
        fun getAppVersionCode(): Int {
            return reportedVersionCodeOverride ?: getActualVersionCode()
        }
    }

    /**
     * Stores the user id in app_prefs and sends it to the server together with the FCM token.
     * Without force, this happens only when the id differs from the saved one, so repeated page
     * loads with the same cookie send nothing. The prefs edit is applied asynchronously.
     */
    fun saveAndSyncUserId(userId: String, force: Boolean = false) {
        val cleanedId = userId.trim().replace(Regex(""), "")
        if (cleanedId.isBlank() || cleanedId == "0" || cleanedId.startsWith("guest_")) return

        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val lastSavedId = prefs.getString("user_id", "") ?: ""

        // Only process if ID is different or force sync requested
        if (cleanedId != lastSavedId || force) {
            prefs.edit { putString("user_id", cleanedId) }
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    MyFirebaseService.sendRegistrationToServer(this, task.result, cleanedId)
                }
            }
        }
    }

    /**
     * Sends the current FCM token with the saved user id, which may be empty before any login.
     * Called from onCreate and again after the permission result; failures are only logged.
     */
    private fun registerFcmTokenWithNotificon() {
        try {
            val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
            val savedUserId = prefs.getString("user_id", "") ?: ""
            val token = FirebaseMessaging.getInstance().token
            token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    val fcmToken = task.result
                    Log.d("NOTIFICON", "FCM Token obtained")
                    MyFirebaseService.sendRegistrationToServer(this, fcmToken, savedUserId)
                    return@addOnCompleteListener
                }
                val message = task.exception?.message ?: "FCM Token returned null"
                Log.e("NOTIFICON", "FCM Token Failed: $message")
            }
        } catch (e: Exception) {
            Log.e("NOTIFICON", "FCM Init Exception: ${e.message}")
        }
    }

    /**
     * Scans the page's cookies for the first of user_id, uid, userid or player_id with a value
     * other than blank or 0. split("=") keeps only the text before a second =, so uid=ab=c yields
     * ab. The sync is not forced, so an unchanged id is not resent.
     */
    internal fun extractAndSyncUserIdFromCookies(url: String) {
        try {
            val cookies = CookieManager.getInstance().getCookie(url) ?: return
            for (cookie in cookies.split(";")) {
                val parts = cookie.trim().split("=")
                if (parts.size >= 2) {
                    val name = parts.getOrNull(0)?.trim()?.lowercase() ?: ""
                    val value = parts.getOrNull(1)?.trim() ?: ""
                    if (name in listOf("user_id", "uid", "userid", "player_id") && value.isNotBlank() && value != "0") {
                        saveAndSyncUserId(value)
                        return
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Process-wide state readable without an activity instance. The weak reference lets the
     * activity be collected after it is destroyed.
     */
    companion object {
        @Volatile var currentActivity: WeakReference<MainActivity>? = null
        @Volatile var isGameModeActive = false
        /**
         * When non-null, the bridge's version getters report these instead of the installed
         * package values.
         */
        var reportedVersionCodeOverride: Int? = null
        var reportedVersionNameOverride: String? = null
        /**
         * Replaced by fetchRemoteConfig only when the config supplies a non-empty list.
         */
        var silentDndGameKeywords: List<String> = listOf("", "", "")

        /**
         * Last URL given to checkAndToggleGameMode; marked volatile because other threads read it
         * here.
         */
        @Volatile var activeWebViewUrl: String = ""

        /**
         * Returns true whenever game mode is on. Otherwise, the last recorded URL is stripped of
         * its query and fragment; a lobby, wallet, profile or similar page returns false before
         * the game keywords are checked.
         */
        fun isSilentDndGameActive(): Boolean {
            if (isGameModeActive) return true
            val currentUrl = activeWebViewUrl
            if (currentUrl.isBlank()) return false
            val url = currentUrl.lowercase().trim().substringBefore("?").substringBefore("#")

            val isLobby = url.contains("matches.php") ||
                    url.contains("") ||
                    url.contains("_join") ||
                    url.contains("games_list") ||
                    url.contains("index.php") ||
                    url.contains("dashboard") ||
                    url.contains("lobby") ||
                    url.contains("") ||
                    url.contains("") ||
                    url.contains("support") ||
                    url.contains("wallet") ||
                    url.contains("profile") ||
                    url.contains("transactions")

            if (isLobby) return false

            return url.contains("") || url.contains("") || url.contains("carrom")
        }
    }
}
