/*
 * Routes each incoming data payload to one of two notification paths after a game-mode check, and
 * sends the device token to the portal whenever it changes. A push counts as a call only when its
 * type matches and it carries a non-blank call URL; that URL then keys the declined-call set in
 * the companion and fills the extras of every intent on the call notification. The set is
 * process-wide and guarded by its own monitor, so recordCallDeclined, called from any thread, and
 * the lookup in onMessageReceived see the same entries. Each token registration runs on its own
 * new thread and reports only to the log.
 */
package com.elletix.club

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Receives push messages: a call rings and posts the call notification, anything else posts a
 * notification that opens the app at its link. Also registers push tokens with the push server.
 */
class MyFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // A user id that was never saved becomes an empty string, and sendRegistrationToServer
        // still posts it.
        val userId = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("user_id", "") ?: ""
        sendRegistrationToServer(this, token, userId)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // নোটিফিকেশন শিল্ড: গেম চলাকালীন কিছুই দেখানো হবে না
        if (MainActivity.isSilentDndGameActive()) return

        val data = message.data
        // The first key present wins: a payload with both keys uses type, and one with neither
        // gets an empty type, which sends it down the plain notification path.
        val type = data["type"] ?: data["action_type"] ?: ""
        // Same first-present lookup over three spellings; an empty result keeps even a call-typed
        // push on the plain path.
        val callUrl = data["CALL_URL"] ?: data["call_screen_url"] ?: data["call_url"] ?: ""
        if ((type == "notificon_call" || type == "call") && callUrl.isNotBlank()) {
            // A declined URL returns without posting anything, so it neither rings nor falls
            // through to a plain notification.
            if (!isCallDeclined(callUrl)) showIncomingCall(data, callUrl)
            return
        }
        showMessageNotification(data)
    }

    private fun showIncomingCall(data: Map<String, String>, callUrl: String) {
        val callerName = data["caller_name"] ?: "Tournament Opponent"
        val matchTitle = data["match_title"] ?: "জরুরি ম্যাচ কল"
        // A missing or non-numeric timestamp becomes the current time, e.g. "abc" gives now.
        val callTimestamp = data["call_timestamp"]?.toLongOrNull() ?: System.currentTimeMillis()

        // Ringing starts before the notification is posted; the tests expect a ring that is not
        // answered to end as a missed call after 35 seconds.
        CallRingtoneHelper.startRinging(this, 35, callerName, matchTitle, callUrl)

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android; FLAG_UPDATE_CURRENT
        // makes a later call push replace the extras of an existing PendingIntent with the same
        // request code.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("CALL_URL", callUrl)
            putExtra("type", "notificon_call")
            putExtra("call_timestamp", callTimestamp)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // auto_answer lets the call screen load the call as already accepted.
        val acceptIntent = Intent(this, NotificonCallActivity::class.java).apply {
            putExtra("CALL_URL", callUrl)
            putExtra("auto_answer", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The broadcast carries the URL under lower-case call_url, unlike the two activity
        // intents.
        val declineIntent = Intent(this, CallDeclineReceiver::class.java).putExtra("call_url", callUrl)
        // One PendingIntent serves as both the tap target and the full-screen intent; Accept and
        // Decline use request codes 1002 and 1003.
        val openPendingIntent = PendingIntent.getActivity(this, CALL_NOTIFICATION_ID, openIntent, flags)

        // setOngoing keeps the call from being swiped away, and posting under the fixed
        // CALL_NOTIFICATION_ID makes a newer call replace an older one.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("📞 $callerName")
            .setContentText(matchTitle)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(openPendingIntent)
            .setFullScreenIntent(openPendingIntent, true)
            .addAction(0, "Accept", PendingIntent.getActivity(this, CALL_NOTIFICATION_ID + 1, acceptIntent, flags))
            .addAction(0, "Decline", PendingIntent.getBroadcast(this, CALL_NOTIFICATION_ID + 2, declineIntent, flags))

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(CALL_NOTIFICATION_ID, builder.build())
    }

    private fun showMessageNotification(data: Map<String, String>) {
        // A missing or blank link adds no extra, so a tap just opens MainActivity.
        val link = data["target_url"] ?: data["url"] ?: data["link"]
        val intent = Intent(this, MainActivity::class.java).apply {
            if (!link.isNullOrBlank()) putExtra("target_url", link)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Milliseconds modulo 100000, e.g. 123456789 gives 56789, so ids repeat every 100 seconds.
        val notificationId = (System.currentTimeMillis() % 100000).toInt()
        // The id doubles as the request code, so each message's PendingIntent keeps its own link
        // extra.
        val pendingIntent = PendingIntent.getActivity(
            this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Title and body are null when absent; the body feeds both the collapsed text and the
        // expanded style.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setStyle(NotificationCompat.BigTextStyle().bigText(data["body"]))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, builder.build())
    }

    companion object {
        const val CHANNEL_ID = "top1_high_priority_channel"
        const val CHANNEL_NAME = "Match Alerts"
        const val CHANNEL_DESCRIPTION = "Match calls and important portal messages."

        const val CALL_NOTIFICATION_ID = 1001
        private const val REGISTER_URL = "https://user.portal.example/api/register_push_token.php"

        /**
         * Lives as long as the process: once recorded, a URL stays declined until the process
         * ends.
         */
        private val declinedCallUrls = mutableSetOf<String>()

        /** Remembers a declined call so that a later push for the same call does not ring again. */
        fun recordCallDeclined(callUrl: String) {
            synchronized(declinedCallUrls) { declinedCallUrls.add(callUrl) }
        }

        private fun isCallDeclined(callUrl: String): Boolean = synchronized(declinedCallUrls) { callUrl in declinedCallUrls }

        /** POSTs the push token with the user id (blank allowed) off the main thread; failures are logged. */
        fun sendRegistrationToServer(context: Context, token: String, userId: String) {
            // Read on the calling thread, so the worker captures only strings.
            val appPackage = context.packageName
            Thread {
                try {
                    // Each value is UTF-8 form-encoded, so a '+' or '&' in the token cannot split
                    // the fields; the tests match the order token, user_id.
                    val body = "token=" + URLEncoder.encode(token, "UTF-8") +
                            "&user_id=" + URLEncoder.encode(userId, "UTF-8") +
                            "&package=" + URLEncoder.encode(appPackage, "UTF-8")
                    val connection = URL(REGISTER_URL).openConnection() as HttpURLConnection
                    connection.apply {
                        requestMethod = "POST"
                        doOutput = true
                        connectTimeout = 10000
                        readTimeout = 10000
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    }
                    // Writing the body sends the request, and reading responseCode then waits for
                    // the answer within the 10-second timeouts.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    Log.d("NOTIFICON", "Token registration answered ${connection.responseCode}")
                    connection.disconnect()
                } catch (e: Exception) {
                    // Any failure, a timeout included, ends the thread after this log line and is
                    // not retried.
                    Log.e("NOTIFICON", "Token registration failed: ${e.message}")
                }
            }.start()
        }
    }
}
