/*
 * Shows an incoming-call screen over the lock screen by loading a URL from the launching intent
 * into a WebView. The screen closes through several routes: a close broadcast, the back button, a
 * 35-second timer, JavaScript bridge calls, or navigation to a page outside "/call-screen/". Most
 * of these routes call dismissCallNotification before finishing, and onDestroy calls it again.
 * isCallAnsweredLocally is the shared flag: once auto-answer or the bridge sets it, the back
 * button no longer records a decline and the timer no longer closes the screen.
 */
package com.elletix.club

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class NotificonCallActivity : AppCompatActivity() {

  /**
   * Assigned only after callUrl passes the blank check, so onDestroy wraps its use in a try for
   * the blank-URL exit.
   */
  private lateinit var webView: WebView
  /**
   * Set by auto-answer, onCallAccepted and openMatch.
   */
  private var isCallAnsweredLocally = false
  private var callUrl = ""
  private val callTimeoutHandler = Handler(Looper.getMainLooper())
  /**
   * Kept so dismissCallNotification can cancel the pending timeout. It is null when the call was
   * auto-answered or the timeout was already cleared.
   */
  private var callTimeoutRunnable: Runnable? = null

  /**
   * Called from many paths, including onDestroy after an earlier call, so it runs more than once.
   * On later calls it finds no runnable and only repeats the stop and cancel calls.
   */
  private fun dismissCallNotification() {
    callTimeoutRunnable?.let {
      callTimeoutHandler.removeCallbacks(it)
    }
    callTimeoutRunnable = null
    
    // রিংটোন বন্ধ করা
    CallRingtoneHelper.stopRinging()

    try {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      manager?.cancel(MyFirebaseService.CALL_NOTIFICATION_ID)
    } catch (_: Exception) {
      // ignored
    }
  }

  /**
   * Closes the screen when a broadcast with this action arrives, without recording a decline.
   */
  private val closeCallReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == "ACTION_NOTIFICON_CLOSE_CALL") {
        dismissCallNotification()
        finish()
      }
    }
  }

  /**
   * The lock-screen and window flags are set before super.onCreate so they apply to the window
   * from the start.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // স্ক্রিন অন করা
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
      (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.requestDismissKeyguard(this, null)
    }
    window.addFlags(
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    )

    // ফুল স্ক্রিন অন করা
    window.setFlags(
      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )

    super.onCreate(savedInstanceState)

    // কল বন্ধের রিসিভার রেজিস্টার করা
    try {
      val filter = IntentFilter("ACTION_NOTIFICON_CLOSE_CALL")
      // On API 33 and later, registerReceiver needs an explicit export flag. Older versions use
      // the two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(closeCallReceiver, filter, Context.RECEIVER_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        registerReceiver(closeCallReceiver, filter)
      }
    } catch (_: Exception) {
      // ignored
    }

    // ইন্টেন্ট থেকে কল স্ক্রিনের ডায়নামিক URL ইক্সট্রাক্ট করা
    callUrl = intent.getStringExtra("CALL_URL")
      ?: intent.getStringExtra("call_screen_url")
      ?: intent.getStringExtra("call_url")
      ?: intent.getStringExtra("match_url")
      ?: ""

    // A back press records a decline only if the call was not answered here, then clears the
    // ringing and the notification.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        if (!isCallAnsweredLocally) MyFirebaseService.recordCallDeclined(callUrl)
        dismissCallNotification()
        finish()
      }
    })

    // Without a URL there is nothing to show, so no timer is posted and no WebView is built.
    if (callUrl.isBlank()) {
      finish()
      return
    }

    val isAutoAnswer = intent.getBooleanExtra("auto_answer", false)

    // Auto-answer stops the ringing at once and posts no timeout. Otherwise a 35000 ms timer calls
    // onCallTimeout.
    if (isAutoAnswer) {
      isCallAnsweredLocally = true
      dismissCallNotification()
    } else {
      // ৩৫ সেকেন্ডের আউটোম্যাটিক টাইমআউট রানেবল তৈরি করা
      callTimeoutRunnable = Runnable { onCallTimeout(this@NotificonCallActivity) }
      
      // ৩৫ সেকেন্ড পর কল স্ক্রিন অটো-কেট করার টাইমার বসানো
      callTimeoutHandler.postDelayed(
        callTimeoutRunnable!!,
        35000L
      )
    }

    // The auto-answer flag is added to the query unless it is already there. For example,
    // "a/call-screen/1" becomes "a/call-screen/1?auto_answer=true", and "a/call-screen/1?id=5"
    // becomes "a/call-screen/1?id=5&auto_answer=true".
    val finalCallUrl = if (isAutoAnswer && !callUrl.contains("auto_answer=")) {
      val separator = if (callUrl.contains("?")) "&" else "?"
      "$callUrl${separator}auto_answer=true"
    } else {
      callUrl
    }

    // WebView কনফিগারেশন
    webView = WebView(this).apply {
      // JavaScript powers both the bridge and acceptCall. Turning off the gesture requirement lets
      // the page play call audio without a tap.
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        mediaPlaybackRequiresUserGesture = false
        loadWithOverviewMode = true
        useWideViewPort = true
      }

      // WebView এবং Android এর জাভাস্ক্রিপ্ট ব্রিজ শর্টকাট
      addJavascriptInterface(WebAppInterface(), "AndroidApp")

      webViewClient = object : WebViewClient() {
        // This runs after every finished page load and calls the page's acceptCall only if the
        // page defines it.
        override fun onPageFinished(view: WebView?, url: String?) {
          super.onPageFinished(view, url)
          if (isAutoAnswer && view != null) {
            view.evaluateJavascript("if (typeof acceptCall === 'function') { acceptCall(); }", null)
          }
        }

        // URLs containing "/call-screen/" stay in this WebView. Any other URL is handed to
        // MainActivity as "target_url", or to a browser if that start throws, and this screen then
        // finishes. A null URL is left to the WebView.
        override fun shouldOverrideUrlLoading(
          view: WebView?,
          url: String?
        ): Boolean {
          val loadingUrl = url ?: return false
          if (loadingUrl.contains("/call-screen/")) {
            return false
          }

          dismissCallNotification()
          try {
            val intent = Intent(this@NotificonCallActivity, MainActivity::class.java).apply {
              putExtra("target_url", loadingUrl)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
          } catch (e: Exception) {
            // If MainActivity can't be started, fall back to the browser
            val browserIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(loadingUrl))
            startActivity(browserIntent)
          }
          finish()
          return true
        }
      }

      webChromeClient = WebChromeClient()
    }

    setContentView(webView)

    // ইন্টেন্ট থেকে পাওয়া ওয়েব ঠিকানা লোড করা
    webView.loadUrl(finalCallUrl)
  }

  /**
   * The receiver is unregistered inside a try because its registration in onCreate may have
   * failed.
   */
  override fun onDestroy() {
    super.onDestroy()
    try {
      unregisterReceiver(closeCallReceiver)
    } catch (_: Exception) {
      // ignored
    }
    dismissCallNotification()
    try {
      webView.destroy()
    } catch (e: Exception) {
      // ignored
    }
  }

  /**
   * কল স্ক্রিনের JavaScript থেকে ডাকা ব্রিজ ইন্টারফেস
   */
  inner class WebAppInterface {
        /**
         * Bridge methods are called off the main thread, so UI work goes through runOnUiThread.
         * This records a decline whether or not the call was answered.
         */
        @JavascriptInterface
        fun closeCall() {
            runOnUiThread {
                MyFirebaseService.recordCallDeclined(callUrl)
                dismissCallNotification()
                finish()
            }
        }

        @JavascriptInterface
        fun onCallAccepted(actionUrl: String) {
            isCallAnsweredLocally = true
            runOnUiThread {
                dismissCallNotification()
            }
        }

      /**
       * A null or blank target falls back to a fixed default address. If both MainActivity and the
       * browser fail to start, the screen still finishes.
       */
      @JavascriptInterface
      fun openMatch(targetUrl: String?) {
        // ইউজার চ্যাট ওপেন করলে মানে তিনি কল রিসিভ করেছেন!
        // এখন আর অটো-ডিক্লাইন টাইমার কাউন্ট নিবে না।
        isCallAnsweredLocally = true

        runOnUiThread {
          // কলের নোটিফিকেশন ও সাউন্ড তৎক্ষণাৎ বন্ধ করা
          dismissCallNotification()

          val resolved = if (targetUrl.isNullOrBlank()) "https://user.app.example" else targetUrl

          try {
            val intent = Intent(this@NotificonCallActivity, MainActivity::class.java).apply {
              putExtra("target_url", resolved)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
          } catch (e: Exception) {
            try {
              val fallbackIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(resolved))
              startActivity(fallbackIntent)
            } catch (_: Exception) {}
          }

          finish()
        }
      }
    }

    companion object {
    /**
     * The timer closes the screen only if the call is still unanswered and not already finishing,
     * and it records no decline.
     */
    private fun onCallTimeout(activity: NotificonCallActivity) {
      if (!activity.isCallAnsweredLocally && !activity.isFinishing) {
        activity.dismissCallNotification()
        activity.finish()
      }
    }
  }
}
