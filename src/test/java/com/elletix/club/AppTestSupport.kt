package com.elletix.club

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.TimeUnit

/**
 * Shared set-up: the portal's server is a MockWebServer. The app's own java.net connections
 * (remote config, push registration) reach it whatever host they name; OkHttp downloads use
 * its URL directly, as the site's links do.
 */
object Portal {
    private const val SERVER_PROPERTY = "portal.test.server"
    lateinit var server: MockWebServer
    /** Extra responses by path; everything else answers 200 "ok". */
    val responses = mutableMapOf<String, MockResponse>()
    var config = JSONObject()
    var configFails = false

    val siteUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start() {
        routeAppConnections()
        responses.clear()
        configFails = false
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                return when {
                    path.contains("/raw") && configFails -> MockResponse().setResponseCode(500).setBody("down")
                    path.contains("/raw") -> MockResponse().setBody(config.toString())
                    else -> responses[path] ?: MockResponse().setBody("ok")
                }
            }
        }
        server.start()
        System.setProperty(SERVER_PROPERTY, siteUrl)
        config = JSONObject().put("site_url", siteUrl)
    }

    fun stop() {
        server.shutdown()
        MainActivity.isGameModeActive = false
        MainActivity.activeWebViewUrl = ""
        CallRingtoneHelper.stopRinging()
    }

    /** The next request whose path holds [part], or null when none comes within 5 s. */
    fun takeRequest(part: String): RecordedRequest? {
        while (true) {
            val request = server.takeRequest(5, TimeUnit.SECONDS) ?: return null
            if (request.path!!.contains(part)) return request
        }
    }

    /** Whether the push token gets registered with [userId] (each request waited for at most 5 s). */
    fun registers(userId: String) =
        generateSequence { takeRequest("register_push_token") }.any { it.body.readUtf8().contains("user_id=$userId&") }

    private fun routeAppConnections() {
        if (System.getProperty("$SERVER_PROPERTY.routed") != null) return
        System.setProperty("$SERVER_PROPERTY.routed", "true")
        // Made before the factory is set, so URLs built against it keep the JDK's own handler.
        val direct = URL("http://127.0.0.1/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    URL(direct, System.getProperty(SERVER_PROPERTY) + u.file).openConnection()
            }
        }
    }
}

val context: Context get() = RuntimeEnvironment.getApplication()

fun setOnline(online: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setDefaultNetworkActive(online)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    cm.activeNetwork?.let { shadowOf(cm).setNetworkCapabilities(it, capabilities) }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds (work on Dispatchers.IO posts back to it). */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        idle()
        Thread.yield()
    }
}

fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    setOnline(true)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idleUntil { controller.get().shadowWeb().lastLoadedUrl != null }
    return controller
}

fun MainActivity.shadowWeb(): ShadowWebView = shadowOf(webView)

fun WebView.bridge(name: String = "AndroidApp") = shadowOf(this).getJavascriptInterface(name) as MainActivity.WebAppInterface

/** Every activity intent started since the last call, newest first. */
fun android.app.Activity.startedIntents(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList()

/** A main-frame link click on [url], as the WebView hands it to its client. */
fun linkTo(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

fun MainActivity.click(url: String) = shadowWeb().webViewClient.shouldOverrideUrlLoading(webView, linkTo(url))
