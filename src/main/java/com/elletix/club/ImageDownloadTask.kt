/*
 * Downloads one image with OkHttp, sending the WebView's cookies for that URL with a User-Agent
 * and Referer, and saves a non-empty body to the public gallery through the activity. Toasts,
 * notifications and page scripts run on the main dispatcher via withContext. A non-2xx reply goes
 * to HttpErrorSaveQr and any exception to ErrReasonSaveQr, which both let the page try saving
 * itself.
 */
package com.elletix.club

import android.webkit.CookieManager
import android.widget.Toast
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ImageDownloadTask(
    private val imageUrl: String,
    private val userAgent: String,
    private val activity: MainActivity
) {
    suspend fun run() {
        // Connect or read timeouts of 15 and 20 seconds also land in the catch below, and a blank
        // userAgent is replaced by a fixed Android browser string.
        try {
            // হেডার তৈরি করা (Cookie ও User-Agent যোগ করা)
            val requestBuilder = Request.Builder()
                .url(imageUrl)
                .header("User-Agent", userAgent.ifBlank { "Mozilla/5.0 (Linux; Android 13)" })
                .header("Referer", activity.siteUrl)

            // getCookie may return null when the URL has no cookies, so the header is added only
            // for a non-blank value.
            val cookies = CookieManager.getInstance().getCookie(imageUrl)
            if (!cookies.isNullOrBlank()) {
                requestBuilder.header("Cookie", cookies)
            }

            // নেটওয়ার্ক ক্লায়েন্ট সেটাপ
            val client = OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()

            // execute blocks until the reply arrives, so run must be called off the main thread.
            val response = client.newCall(requestBuilder.build()).execute()

            if (response.isSuccessful) {
                val contentType = response.header("Content-Type") ?: ""

                // সঠিক ইমেজ ফরম্যাট এক্সটেনশন নিয়ে আসা
                val fileExtension = when {
                    // Branches are tried in order, so "image/jpeg" from a URL ending ".png" still
                    // gives "png". An empty header with a ".svg" URL matches nothing and also
                    // defaults to "png".
                    contentType.contains("png") || imageUrl.endsWith(".png") -> "png"
                    contentType.contains("jpeg") || contentType.contains("jpg") || imageUrl.endsWith(".jpg") || imageUrl.endsWith(".jpeg") -> "jpg"
                    contentType.contains("webp") || imageUrl.endsWith(".webp") -> "webp"
                    contentType.contains("gif") || imageUrl.endsWith(".gif") -> "gif"
                    else -> "png"
                }

                val bytes = response.body?.bytes()

                // A null body or zero bytes skips the save and goes to EmptyImageBodyFailure.
                if (bytes != null && bytes.isNotEmpty()) {
                    // পাবলিক গ্যালারিতে সেভ করা
                    val isSaved = activity.saveImageToPublicGallery(bytes, fileExtension)

                    withContext(Dispatchers.Main) {
                        // The page's failure text is hidden whether or not the save worked. The
                        // script calls hideDlMsg if the page defines it, and otherwise hides every
                        // div containing that text.
                        if (isSaved) {
                            // ইমেজের নিচ থেকে "ছবি ডাউনলোড করা যাইনি..." বার্তাটি হাইড করা
                            activity.webView.evaluateJavascript(
                                "if (typeof hideDlMsg === 'function') { hideDlMsg(); } else { var allDiv = document.querySelectorAll('div'); for(var i=0; i<allDiv.length; i++){ if(allDiv[i].textContent.includes('ছবি ডাউনলোড করা যাইনি')){ allDiv[i].style.display = 'none'; } } }",
                                null
                            )

                            // সফল বার্তা (সংক্ষিপ্ত টোস্ট এবং স্ট্যাটাস বারে নোটিফিকেশন)
                            val filenameDisplay = "top1 ${System.currentTimeMillis()}.$fileExtension"
                            Toast.makeText(activity, "✅ ছবি সেভ.", Toast.LENGTH_SHORT).show()
                            activity.showDownloadResultNotification(
                                true,
                                "✅ ছবি সেভ হয়েছে",
                                "ফাইল: $filenameDisplay"
                            )
                        } else {
                            // সেভ করতে না পারলেও শুধু হাইড করার স্ক্রিপ্ট চালানো
                            activity.webView.evaluateJavascript(
                                "if (typeof hideDlMsg === 'function') { hideDlMsg(); } else { var allDiv = document.querySelectorAll('div'); for(var i=0; i<allDiv.length; i++){ if(allDiv[i].textContent.includes('ছবি ডাউনলোড করা যাইনি')){ allDiv[i].style.display = 'none'; } } }",
                                null
                            )
                        }
                    }
                } else {
                    // ছবির ডেটা ফাঁকা এলে ব্যর্থতার বার্তা দেখানো
                    withContext(Dispatchers.Main) {
                        EmptyImageBodyFailure(activity).run()
                    }
                }
            } else {
                response.close()
                val httpError = "HTTP ${response.code} রেসপন্স"
                withContext(Dispatchers.Main) {
                    HttpErrorSaveQr(activity, httpError).evaluateSaveQr()
                }
            }
        } catch (e: Exception) {
            // localizedMessage is tried first, then message, then a fixed fallback, so the reason
            // is never null.
            val errReason = e.localizedMessage ?: e.message ?: "ইন্টারনেট সংযোগ বা ইউআরএল এরর।"
            withContext(Dispatchers.Main) {
                ErrReasonSaveQr(activity, errReason).evaluateSaveQr()
            }
        }
    }
}
