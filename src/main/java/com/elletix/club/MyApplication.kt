package com.elletix.club

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.os.Build

import com.google.firebase.FirebaseApp

class MyApplication : Application() {

  private fun createHighPriorityNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        MyFirebaseService.CHANNEL_ID,
        MyFirebaseService.CHANNEL_NAME,
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = MyFirebaseService.CHANNEL_DESCRIPTION
        enableLights(true)
        lightColor = Color.parseColor("#7F00FF")
        enableVibration(true)

        // কাস্টম ভাইব্রেশন প্যাটার্ন (First time: 500ms on, 250ms off | Second time: 500ms on)
        vibrationPattern = longArrayOf(0L, 500L, 250L, 500L)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setAllowBubbles(true)
      }

      // উপরে শুধু NotificationChannel ক্লাসের Blueprint তৈরি হলো। এবার অ্যান্ড্রয়েড ইঞ্জিনের কাছে পাঠাতে হবে:
      val manager = getSystemService(NotificationManager::class.java)
      manager?.createNotificationChannel(channel)
    }
  }

  override fun onCreate() {
    super.onCreate()

    // সর্বপ্রথম নোটিফিকেশন চ্যানেল তৈরি করুন
    createHighPriorityNotificationChannel()

    // ফায়ারবেস সচল করুন; ব্যর্থ হলে উপেক্ষা করা হয়
    try {
      FirebaseApp.initializeApp(this)
    } catch (e: Exception) {
      // ignored
    }
  }
}
