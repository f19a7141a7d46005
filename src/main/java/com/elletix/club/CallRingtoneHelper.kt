/*
 * Plays a looping ringtone and vibration for an incoming call. If nothing stops it within a set
 * time, it clears the call notification and posts a missed-call notification. startRinging first
 * calls stopRinging, fills the shared player, ringtone, vibrator and timeout fields, and then
 * schedules the timeout on the main looper. stopRinging cancels that timeout and stops every
 * field, so a decline handler ends both the sound and the pending missed-call notice. Both methods
 * are synchronized on the object, so a start and a stop from different threads do not interleave
 * on these fields.
 */
package com.elletix.club

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat

object CallRingtoneHelper {
    private var ringtonePlayer: MediaPlayer? = null
    /**
     * startRinging sets at most one of ringtonePlayer and fallbackRingtone, and it uses the
     * Ringtone only when MediaPlayer setup failed.
     */
    private var fallbackRingtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var autoStopRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread whatever thread
     * called startRinging.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Serves as both the notification id and the PendingIntent request code, so each new missed
     * call replaces the earlier missed-call notification instead of stacking.
     */
    const val MISSED_CALL_NOTIFICATION_ID = 1005

    // Post a missed-call notification that opens the app when tapped
    fun postMissedCallNotification(context: Context, callerName: String, callerSubtitle: String, actionUrl: String) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // Create missed call channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This id must match the channel passed to NotificationCompat.Builder below.
                // Channels exist only from API 26, so older devices skip this block.
                val channelId = "top1_missed_call_channel"
                val channelName = "Missed Calls"
                val channelDesc = "Notifications for missed calls"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(channelId, channelName, importance).apply {
                    description = channelDesc
                    enableLights(true)
                    enableVibration(true)
                }
                manager.createNotificationChannel(channel)
            }

            val launchIntent = Intent(context, MainActivity::class.java).apply {
                // A blank actionUrl adds no extra, so MainActivity is opened without target_url.
                if (actionUrl.isNotBlank()) {
                    putExtra("target_url", actionUrl)
                }
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // FLAG_UPDATE_CURRENT makes a reused PendingIntent carry the newest target_url.
            // FLAG_IMMUTABLE is required when targeting API 31 and above.
            val launchPendingIntent = PendingIntent.getActivity(
                context, MISSED_CALL_NOTIFICATION_ID, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val largeIconBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)

            val missedBuilder = NotificationCompat.Builder(context, "top1_missed_call_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle("📞 মিসড কল: $callerName")
                .setContentText(callerSubtitle)
                .setSubText("Missed Call")
                .setStyle(NotificationCompat.BigTextStyle().bigText("$callerSubtitle\nআপনি কলটি ধরতে পারেননি। ম্যাচে প্রবেশ করতে ট্যাপ করুন।"))
                .setContentIntent(launchPendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)

            manager.notify(MISSED_CALL_NOTIFICATION_ID, missedBuilder.build())
            Log.d("NOTIFICON", "📋 Missed call notification posted successfully for: $callerName")
        } catch (e: Exception) {
            Log.e("NOTIFICON", "Failed to post missed call notification: ${e.message}")
        }
    }

    @Synchronized
    fun startRinging(context: Context, durationSeconds: Int = 35, callerName: String = "Tournament Opponent", callerSubtitle: String = "জরুরি ম্যাচ কল", actionUrl: String = "") {
        // Clears any earlier ringing and its pending timeout, so a second call restarts the timer
        // instead of leaving two timeouts queued.
        stopRinging()

        // Setup default device ringtone (or notification sound)
        var ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Falls back to the notification sound when no default ringtone is set. If both are null,
        // no sound plays, but vibration and the timeout still start.
        if (ringtoneUri == null) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        if (ringtoneUri != null) {
            var player: MediaPlayer? = null
            try {
                player = MediaPlayer()
                player.apply {
                    setDataSource(context, ringtoneUri)
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_RING)
                            .build()
                    )
                    // Looping keeps the sound going until stopRinging. prepare runs synchronously,
                    // on the caller's thread.
                    isLooping = true
                    prepare()
                    start()
                }
                ringtonePlayer = player
            } catch (e: Exception) {
                // Releases a half-built player and leaves ringtonePlayer null, which is the
                // condition that triggers the Ringtone fallback below.
                player?.release()
                ringtonePlayer = null
                Log.e("NOTIFICON", "MediaPlayer ringtone fallback needed: ${e.message}")
            }
        }

        if (ringtonePlayer == null && ringtoneUri != null) {
            try {
                val ringtone = RingtoneManager.getRingtone(context.applicationContext, ringtoneUri)
                ringtone?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    // Ringtone looping exists only from API 28, so on older devices the fallback
                    // plays once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        isLooping = true
                    }
                    play()
                }
                fallbackRingtone = ringtone
            } catch (e: Exception) {
                Log.e("NOTIFICON", "Fallback Ringtone error: ${e.message}")
            }
        }

        // Setup vibration
        try {
            // VibratorManager is used from API 31 and the deprecated VIBRATOR_SERVICE before that.
            // A failed cast or vibrate call is only logged.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            // Custom call-style vibration cycle (buzz for 1s, pause for 1s, repeating)
            val pattern = longArrayOf(0, 1000, 1000, 1000, 1000)
            // Entries alternate off and on times in ms: 0 off, 1000 on, 1000 off, 1000 on, 1000
            // off. Repeat index 0 then loops the whole array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0)) // repeat starting at index 0
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
            Log.d("NOTIFICON", "📳 Call vibration started")
        } catch (e: Exception) {
            Log.e("NOTIFICON", "Failed to start vibrator: ${e.message}")
        }

        // Scheduler to automatically stop ringing after durationSeconds (35 seconds by default)
        autoStopRunnable = Runnable {
            // Runs on the main thread after the delay. stopRinging also nulls autoStopRunnable,
            // and removing the running callback has no effect.
            stopRinging()
            // If call is still ringing in the notification bar, cancel it (missed call)
            try {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // Only the incoming-call notification is cancelled. The missed-call notice uses
                // its own id, 1005, so it is not affected.
                manager?.cancel(MyFirebaseService.CALL_NOTIFICATION_ID)
                Log.d("NOTIFICON", "⌛ Call timed out after ${durationSeconds}s — dismissed incoming ringing")

                // Post the missed-call notification
                postMissedCallNotification(context, callerName, callerSubtitle, actionUrl)
            } catch (e: Exception) {}
        }
        // The multiplication is done in Long, so the default 35 becomes 35 * 1000L = 35000 ms. A
        // zero duration runs the timeout as soon as the main looper is free.
        handler.postDelayed(autoStopRunnable!!, durationSeconds * 1000L)
    }

    @Synchronized
    fun stopRinging() {
        // Stop auto runnable
        autoStopRunnable?.let {
            // Removing the timeout is what stops a declined call from later producing a
            // missed-call notification.
            handler.removeCallbacks(it)
        }
        autoStopRunnable = null

        // Stop MediaPlayer
        try {
            ringtonePlayer?.let {
                // release runs whether or not the player was playing. Errors are swallowed, and
                // the field is still cleared after the try.
                if (it.isPlaying) {
                    it.stop()
                }
                it.release()
            }
        } catch (e: Exception) {}
        ringtonePlayer = null

        // Stop fallback Ringtone
        try {
            fallbackRingtone?.let {
                if (it.isPlaying) {
                    it.stop()
                }
            }
        } catch (e: Exception) {}
        // The Ringtone is only stopped, not released, and its reference is dropped even if stop
        // threw.
        fallbackRingtone = null

        // Stop vibration
        try {
            vibrator?.cancel()
        } catch (e: Exception) {}
        vibrator = null

        Log.d("NOTIFICON", "🛑 Call ringtone and vibration stopped")
    }
}
