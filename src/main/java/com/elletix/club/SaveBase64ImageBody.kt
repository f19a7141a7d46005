/*
 * Decodes the base64 payload of a data URI and writes it to the gallery through
 * saveImageToPublicGallery. It then reports success or failure on the main thread with a toast,
 * and failures also post a result notification.
 */
package com.elletix.club

import android.util.Base64
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.saveBase64ImageBody(dataUri: String) {
  try {
    // For "data:image/png;base64,AAAA" this gives "AAAA". Without a comma, the whole string is
    // decoded.
    val base64Data = dataUri.substringAfter(",")
    val bytes = Base64.decode(base64Data, Base64.DEFAULT)
    if (bytes.isNotEmpty()) {
      // Any header containing "png" gives "png", and everything else gives "jpg".
      val extension = if (dataUri.substringBefore(",").contains("png")) "png" else "jpg"
      val success = saveImageToPublicGallery(bytes, extension)

      withContext(Dispatchers.Main) {
        if (success) {
          Toast.makeText(
            this@saveBase64ImageBody,
            "✅ ছবিটি সফলভাবে গ্যালারিতে সেভ করা হয়েছে!",
            Toast.LENGTH_LONG
          ).show()
        } else {
          Toast.makeText(
            this@saveBase64ImageBody,
            "❌ গ্যালারিতে সেভ করা যায়নি!",
            Toast.LENGTH_LONG
          ).show()
          showDownloadResultNotification(
            false,
            "❌ ছবি সেভ ব্যর্থ",
            "কারণ: মিডিয়া স্টোর পারমিশন বা স্পেস সমস্যা।"
          )
        }
      }
    } else {
      withContext(Dispatchers.Main) {
        reportEmptyImageData()
      }
    }
  } catch (e: Exception) {
    // Malformed base64 makes Base64.decode throw, so the failure is reported here.
    val message = e.localizedMessage ?: e.message ?: "মেমোরি ডিকোড ব্যর্থ হয়েছে।"
    withContext(Dispatchers.Main) {
      Toast.makeText(
        this@saveBase64ImageBody,
        "❌ সেভ করা যায়নি: $message",
        Toast.LENGTH_LONG
      ).show()
      showDownloadResultNotification(
        false,
        "❌ ছবি সেভ ব্যর্থ",
        "কারণ: $message"
      )
    }
  }
}
