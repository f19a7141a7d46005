/*
 * Exercises MyFirebaseService, NotificonCallActivity and the ringing helper together. Each push
 * goes to a freshly built service, and results are read from the shadow NotificationManager and
 * Vibrator and from the MediaPlayer captured when it is created. Timed behaviour, the 35-second
 * ring and the call screen's timeout, is driven by advancing the paused main looper with idleFor.
 * Declined calls are checked indirectly: after a decline, a repeated pushCall for the same URL
 * must post no call notification.
 */
package com.elletix.club

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallAndPushTest {
    private val callUrl get() = Portal.siteUrl + "/call-screen/42"
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val vibrator get() = shadowOf(context.getSystemService(Vibrator::class.java))
    /**
     * Set by the create listener, so it stays null when ringing never starts.
     */
    private var player: MediaPlayer? = null

    @Before fun setUp() {
        Portal.start()
        // Registers the default ringtone with a 60-second length so the shadow player can play it
        // past the 35-second ring.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    @After fun tearDown() = Portal.stop()

    private fun push(vararg data: Pair<String, String>) {
        // A fresh service per push, with the map as the message data; idle runs whatever the
        // service posted to the main looper.
        Robolectric.buildService(MyFirebaseService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))
        idle()
    }

    /**
     * Sends a call push with every optional field set and the current time as its timestamp.
     */
    private fun pushCall(url: String = callUrl) = push("type" to "notificon_call", "CALL_URL" to url,
        "caller_name" to "Rival", "match_title" to "Final", "call_timestamp" to System.currentTimeMillis().toString())

    private fun callScreen(intent: Intent): ActivityController<NotificonCallActivity> {
        // A locked screen, as a ringing call finds it (Robolectric's unlocked keyguard refuses a null callback).
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return Robolectric.buildActivity(NotificonCallActivity::class.java, intent).setup()
    }

    /**
     * Assumes the call screen's WebView is the first child of the content view.
     */
    private fun NotificonCallActivity.web() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test
    fun callPushRingsAndPostsTheCallNotificationWithItsThreeIntents() {
        pushCall()
        assertTrue(player!!.isPlaying)
        assertTrue(vibrator.isVibrating)
        // 1001 is CALL_NOTIFICATION_ID.
        val call = notifications.getNotification(1001)
        assertEquals(Notification.CATEGORY_CALL, call.category)
        assertEquals(MyFirebaseService.CHANNEL_ID, call.channelId)
        // The full-screen intent is the same PendingIntent as the tap target, so it opens
        // MainActivity.
        val open = shadowOf(call.fullScreenIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("notificon_call", open.getStringExtra("type"))
        assertEquals(callUrl, open.getStringExtra("CALL_URL"))
        // Action 0 is Accept, which opens the call screen set to answer at once.
        val accept = shadowOf(call.actions[0].actionIntent).savedIntent
        assertEquals(NotificonCallActivity::class.java.name, accept.component!!.className)
        assertTrue(accept.getBooleanExtra("auto_answer", false))
        // Action 1 is Decline, a broadcast carrying the URL.
        val decline = shadowOf(call.actions[1].actionIntent)
        assertTrue(decline.isBroadcast)
        assertEquals(callUrl, decline.savedIntent.getStringExtra("call_url"))
    }

    @Test
    fun declinedCallsAndSilentGamesPostNothing() {
        MyFirebaseService.recordCallDeclined(Portal.siteUrl + "/call-screen/declined")
        // This URL was recorded as declined, so its push posts nothing.
        pushCall(Portal.siteUrl + "/call-screen/declined")
        // Game mode silences every push, calls and plain messages alike.
        MainActivity.isGameModeActive = true
        pushCall()
        push("title" to "Hi", "body" to "news")
        assertEquals(0, notifications.size())
        // No MediaPlayer was ever created, so ringing never started.
        assertNull(player)
    }

    @Test
    fun plainPushOpensTheAppAtItsLink() {
        // The url key supplies the link that the tap intent carries.
        push("title" to "Tournament", "body" to "Starts now", "url" to Portal.siteUrl + "/user/matches.php")
        val posted = notifications.allNotifications.single()
        assertEquals("Tournament", posted.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(Portal.siteUrl + "/user/matches.php", tap.getStringExtra("target_url"))
    }

    @Test
    fun newTokenIsRegisteredWithTheSavedUserId() {
        // commit writes synchronously, so onNewToken reads the id.
        context.getSharedPreferences("app_prefs", 0).edit().putString("user_id", "5894").commit()
        Robolectric.buildService(MyFirebaseService::class.java).create().get().onNewToken("tok-1")
        // The encoded token comes first, then the saved user id.
        assertTrue(Portal.takeRequest("register_push_token")!!.body.readUtf8().startsWith("token=tok-1&user_id=5894&"))
    }

    @Test
    fun declineFromTheNotificationStopsRingingAndClosesTheCallScreen() {
        pushCall()
        val screen = callScreen(Intent(context, NotificonCallActivity::class.java).putExtra("CALL_URL", callUrl)).get()
        // Firing Decline sends the broadcast that stops ringing, cancels the notification and
        // closes the open call screen.
        notifications.getNotification(1001).actions[1].actionIntent.send()
        idle()
        assertTrue(vibrator.isCancelled)
        assertNull(notifications.getNotification(1001))
        assertTrue(screen.isFinishing)
        // The same URL is now declined, so a new push posts nothing.
        pushCall()
        assertNull(notifications.getNotification(1001))
    }

    @Test
    fun callScreenLoadsTheCallAndAnswersItsBridge() {
        val answered = callScreen(Intent().putExtra("CALL_URL", callUrl).putExtra("auto_answer", true)).get()
        // auto_answer adds a query parameter to the loaded call URL.
        assertEquals("$callUrl?auto_answer=true", shadowOf(answered.web()).lastLoadedUrl)

        val screen = callScreen(Intent().putExtra("CALL_URL", callUrl)).get()
        val bridge = shadowOf(screen.web()).getJavascriptInterface("AndroidApp") as NotificonCallActivity.WebAppInterface
        // openMatch starts the app at the match link and closes the call screen.
        bridge.openMatch(Portal.siteUrl + "/user/match.php?id=3")
        idle()
        assertEquals(Portal.siteUrl + "/user/match.php?id=3", shadowOf(screen).nextStartedActivity.getStringExtra("target_url"))
        assertTrue(screen.isFinishing)

        val closed = callScreen(Intent().putExtra("CALL_URL", callUrl)).get()
        (shadowOf(closed.web()).getJavascriptInterface("AndroidApp") as NotificonCallActivity.WebAppInterface).closeCall()
        idle()
        assertTrue(closed.isFinishing)
        // closeCall also records the call as declined.
        pushCall()
        assertNull(notifications.getNotification(1001))

        val matchUrl = Portal.siteUrl + "/call-screen/43"
        // match_url is accepted in place of CALL_URL, and closing that screen declines that URL
        // too.
        val byMatchUrl = callScreen(Intent().putExtra("match_url", matchUrl)).get()
        (shadowOf(byMatchUrl.web()).getJavascriptInterface("AndroidApp") as NotificonCallActivity.WebAppInterface).closeCall()
        idle()
        pushCall(matchUrl)
        assertNull(notifications.getNotification(1001))
    }

    @Test
    fun unansweredCallScreenClosesAfter35sAndABlankOneAtOnce() {
        val screen = callScreen(Intent().putExtra("CALL_URL", callUrl)).get()
        val accepted = callScreen(Intent().putExtra("CALL_URL", callUrl)).get()
        (shadowOf(accepted.web()).getJavascriptInterface("AndroidApp") as NotificonCallActivity.WebAppInterface).onCallAccepted("")
        // After 34 seconds the unanswered screen is still open; one more second closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34))
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.isFinishing)
        // A call accepted through the bridge keeps its screen open past the timeout.
        assertFalse(accepted.isFinishing)
        // A screen with no call URL finishes as soon as it is set up.
        assertTrue(callScreen(Intent()).get().isFinishing)
    }

    @Test
    fun backOnTheCallScreenDeclinesTheCallUnlessAnswered() {
        val answered = callScreen(Intent().putExtra("CALL_URL", callUrl).putExtra("auto_answer", true)).get()
        // Backing out of an answered call closes it without declining, so the next push still
        // rings.
        answered.onBackPressedDispatcher.onBackPressed()
        assertTrue(answered.isFinishing)
        pushCall()
        assertNotNull(notifications.getNotification(1001))

        val screen = callScreen(Intent().putExtra("CALL_URL", callUrl)).get()
        // Backing out of an unanswered call declines it.
        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)
        pushCall()
        assertNull(notifications.getNotification(1001))
    }

    @Test
    fun ringingEndsAsAMissedCallThatOpensTheApp() {
        pushCall()
        // Ringing lasts 35 seconds; afterwards the call notification is gone and vibration stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        assertNull(notifications.getNotification(1001))
        assertTrue(vibrator.isCancelled)
        // The missed-call notification's tap opens MainActivity at the call URL.
        val missed = notifications.getNotification(CallRingtoneHelper.MISSED_CALL_NOTIFICATION_ID)
        val tap = shadowOf(missed.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(callUrl, tap.getStringExtra("target_url"))
    }
}
