/*
 * Robolectric tests for how MainActivity saves images: a tapped link, bridge call or WebView
 * download is handled either natively or by asking the page through evaluated JavaScript.
 * Natively, data URLs are decoded in place and http images are fetched from Portal with the page's
 * cookie. Each outcome is checked through the toast, the MediaStore insert and the notification it
 * leaves. Page answers are faked by invoking the last JavaScript callback the WebView shadow
 * recorded.
 */
package com.elletix.club

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Fixed payload that the tests serve or encode; savedBytes must return exactly these bytes, so
     * saving may not alter them.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
    /**
     * A getter, so each read asks the NotificationManager shadow again and sees notifications
     * posted since the last read.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val inserts get() = shadowOf(activity.contentResolver).insertStatements
    private lateinit var activity: MainActivity

    /**
     * ShadowToast.reset runs after launch, so a toast raised while the activity starts cannot
     * satisfy awaitToast.
     */
    @Before fun setUp() {
        Portal.start()
        activity = launch().get()
        ShadowToast.reset()
    }

    @After fun tearDown() = Portal.stop()

    /**
     * Idles until any toast exists and returns the latest one's text; setUp cleared earlier
     * toasts, so it comes from the test itself.
     */
    private fun awaitToast(): String {
        idleUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** What the latest MediaStore insert holds. */
    private fun savedBytes(): ByteArray {
        // Inserted rows are numbered from 1, so after one insert this is the content URI with /1
        // appended, the same URI the notification opens.
        val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.size.toString())
        return activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    private fun serveImage(path: String) {
        Portal.responses[path] = MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    /**
     * Waits until the last evaluated script carries an ImageDownloadCallback, then delivers result
     * as the page's JavaScript value, such as "true", "false" or "null".
     */
    private fun answerPage(result: String) {
        idleUntil { activity.shadowWeb().lastEvaluatedJavascriptCallback is ImageDownloadCallback }
        activity.shadowWeb().lastEvaluatedJavascriptCallback.onReceiveValue(result)
    }

    @Test
    fun dataImageLinkIsSavedToPicturesWithToastAndNotification() {
        // NO_WRAP keeps the base64 on one line; click returning true means the activity handled
        // the link itself.
        assertTrue(activity.click("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)))
        assertTrue(awaitToast().startsWith("✅"))
        assertArrayEquals(png, savedBytes())
        val values = inserts.single().contentValues
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(values.getAsString(MediaStore.Images.Media.RELATIVE_PATH).startsWith("Pictures"))
        val opened = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1", opened.dataString)
    }

    @Test
    fun emptyImageDataIsReportedAndNothingSaved() {
        // Nothing after the comma decodes to zero bytes, which must be reported as a failure with
        // no MediaStore row.
        activity.click("data:image/png;base64,")
        assertTrue(awaitToast().startsWith("❌"))
        assertTrue(inserts.isEmpty())
    }

    @Test
    fun blobLinkMakesThePageFetchIt() {
        // A blob URL only resolves inside the page, so the activity must evaluate a script that
        // fetches it there and hands it to saveBase64FromBlob.
        activity.click("blob:${Portal.siteUrl}/5f1c")
        idle()
        val script = activity.shadowWeb().lastEvaluatedJavascript
        assertTrue(script.contains("fetch('blob:${Portal.siteUrl}/5f1c')") && script.contains("saveBase64FromBlob"))
    }

    @Test
    fun imageLinkIsFetchedWithThePageCookieAndSaved() {
        serveImage("/qr/code.png")
        CookieManager.getInstance().setCookie(Portal.siteUrl, "sid=abc")
        activity.click(Portal.siteUrl + "/qr/code.png")
        assertTrue(awaitToast().startsWith("✅"))
        assertEquals("sid=abc", Portal.takeRequest("/qr/code.png")!!.getHeader("Cookie"))
        assertArrayEquals(png, savedBytes())
    }

    @Test
    fun httpErrorFallsBackToThePageAndReportsWhenItCannotSave() {
        Portal.responses["/qr/missing.png"] = MockResponse().setResponseCode(404)
        activity.click(Portal.siteUrl + "/qr/missing.png")
        // The page first answers true, which must produce no toast; the same callback then answers
        // false, and only that reports the original HTTP 404 in both the toast and the
        // notification.
        answerPage("true")
        idle()
        assertEquals(null, ShadowToast.getLatestToast())
        answerPage("false")
        assertTrue(awaitToast().contains("HTTP 404"))
        assertTrue(notifications.single().extras.getString("android.text")!!.contains("HTTP 404"))
    }

    @Test
    fun failedConnectionFallsBackToThePageThenReports() {
        // Nothing is expected to listen on loopback port 1, so the fetch fails and the page is
        // asked; a null answer counts as failure.
        activity.click("http://127.0.0.1:1/qr/unreachable.png")
        answerPage("null")
        assertTrue(awaitToast().startsWith("❌"))
        assertEquals(1, notifications.size)
    }

    @Test
    fun emptyImageBodyIsReported() {
        Portal.responses["/qr/empty.png"] = MockResponse().setHeader("Content-Type", "image/png")
        activity.click(Portal.siteUrl + "/qr/empty.png")
        assertTrue(awaitToast().startsWith("❌"))
        assertTrue(inserts.isEmpty())
    }

    @Test
    fun downloadQrLinkSavesTheHiddenImageOrAsksThePage() {
        serveImage("/qr/hidden.png")
        assertTrue(activity.click(Portal.siteUrl + "/download_qr.php?url=/qr/hidden.png"))
        assertTrue(awaitToast().startsWith("✅"))
        assertArrayEquals(png, savedBytes())

        // Without a url parameter there is no path to fetch, so the page's saveQrDirectlyToApp is
        // called instead.
        activity.click(Portal.siteUrl + "/download_qr.php")
        idle()
        assertTrue(activity.shadowWeb().lastEvaluatedJavascript.contains("window.saveQrDirectlyToApp()"))
    }

    @Test
    fun bridgeDownloadAliasesReachTheSameSaver() {
        serveImage("/qr/a.png")
        val bridge = activity.webView.bridge()
        bridge.saveQR(" ")
        idle()
        assertEquals(null, ShadowToast.getLatestToast())
        bridge.downloadImage(Portal.siteUrl + "/qr/a.png")
        assertTrue(awaitToast().startsWith("✅"))
        assertEquals(1, inserts.size)
    }

    @Test
    fun refusedDownloadIsReportedWithToastAndNotification() {
        // The toast is read without waiting, so refusing the ftp URL must show it synchronously
        // inside onDownloadStart.
        shadowOf(activity.webView).downloadListener.onDownloadStart("ftp://files.example.org/report.zip", "UA", "", "application/zip", 10)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("❌"))
        assertEquals(1, notifications.size)
    }
}
