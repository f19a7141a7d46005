/*
 * Handles the decline action for an incoming call. It reports the decline, silences
 * CallRingtoneHelper, removes the call notification and asks in-app receivers to close the call
 * screen.
 */
package com.elletix.club

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A missing intent or extra becomes an empty string, so recordCallDeclined always receives
        // a non-null value.
        val actionUrl = intent?.getStringExtra("call_url") ?: ""
        
        // Record the declined call
        MyFirebaseService.recordCallDeclined(actionUrl)
        
        CallRingtoneHelper.stopRinging()
        
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // Failures here and in the broadcast below are swallowed, so a lookup or send error
            // cannot stop the rest of the decline handling.
            manager?.cancel(MyFirebaseService.CALL_NOTIFICATION_ID)
        } catch (e: Exception) {
        }
        
        // Broadcast within the app to dismiss the incoming call UI
        try {
            val closeIntent = Intent("ACTION_NOTIFICON_CLOSE_CALL").apply {
                // setPackage limits delivery to receivers inside this app's own package.
                this.setPackage(context.packageName)
            }
            context.sendBroadcast(closeIntent)
        } catch (e: Exception) {}
    }
}
