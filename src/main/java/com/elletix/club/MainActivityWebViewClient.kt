/*
 * Drives page loading in MainActivity's main WebView, toggling game mode and the loading overlay
 * on each navigation and diverting QR and image downloads, Google sign-in and external links.
 * onPageStarted shows the overlay and stubs the page's downloadActiveQr. onPageFinished hides the
 * overlay, flushes cookies, syncs a user ID and injects a script that defines
 * window.saveQrDirectlyToApp. That script calls back into a native bridge object (AndroidApp or
 * two fallbacks), and runSaveQrScript lets Kotlin invoke it.
 */
package com.elletix.club

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale

class MainActivityWebViewClient(private val activity: MainActivity) : WebViewClient() {
    companion object {
        /**
         * Calls the QR saver only if the onPageFinished script has defined it on the current page;
         * otherwise nothing happens, and no result comes back because the callback is null.
         */
        fun runSaveQrScript(activity: MainActivity) {
            activity.webView.evaluateJavascript("if (typeof window.saveQrDirectlyToApp === 'function') { window.saveQrDirectlyToApp(); }", null)
        }
    }

    /**
     * Re-checks game mode on each history update, alongside the checks on page start and finish.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        activity.checkAndToggleGameMode(url)
    }

    /**
     * Hides the overlay, then injects one script defining saveQrDirectlyToApp. That function first
     * draws the QR image onto a canvas at its natural size, or 400 when no size is known, and
     * sends the PNG data URL to saveBase64FromBlob if it is longer than 250 characters. Otherwise
     * it sends the image's resolved src, or the given URL resolved against the page, to
     * downloadImageFromJs, returning false when no bridge or target exists. A capture-phase click
     * hook catches QR save buttons by class, by an onclick calling downloadActiveQr, or by Bengali
     * label up to three levels up.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.loadingLayout.visibility = View.GONE
        
        // Flush cookies to persistent storage
        CookieManager.getInstance().flush()
        
        // The injected script adds its own landscape check on the URL without query or fragment.
        // Unless that URL contains a listed non-game word such as join, wallet or profile, a game
        // marker in it or in any iframe src calls AndroidApp.enableLandscapeFromJs. So a URL with
        // ?tab=wallet can still switch to landscape.
        activity.checkAndToggleGameMode(url)
        
        // Sync user ID from the session cookies
        if (url != null) {
            // The injected script gives a second user ID route: storage keys, globals, DOM
            // attributes, then a body-text regex. The value is cleaned to letters, digits, _ and
            // -, and AndroidApp.setUserId is called unless the result is under two characters,
            // exactly 0 or starts with guest_. For example, ' 58 94 ' becomes 5894.
            activity.extractAndSyncUserIdFromCookies(url)
        }
        
        // Inject user ID detection, QR saving hooks and landscape game detection
        view?.evaluateJavascript(
            """(function() {
    try {
        var uid = '';
        // Check LocalStorage and SessionStorage
        uid = localStorage.getItem('user_id') || localStorage.getItem('userId') || localStorage.getItem('uid') || localStorage.getItem('player_id') ||
              sessionStorage.getItem('user_id') || sessionStorage.getItem('userId') || sessionStorage.getItem('uid');

        // Check Global JS Variables
        if (!uid && window.USER_ID) uid = window.USER_ID;
        if (!uid && window.userId) uid = window.userId;
        if (!uid && window.user_id) uid = window.user_id;
        if (!uid && window.user && window.user.id) uid = window.user.id;

        // Check Data Attributes or Input Fields
        if (!uid) {
            var el = document.querySelector('[data-user-id]') || document.querySelector('[data-uid]') || document.querySelector('#user_id') || document.querySelector('#uid') || document.querySelector('input[name="user_id"]');
            if (el) {
                uid = el.getAttribute('data-user-id') || el.getAttribute('data-uid') || el.value || el.innerText;
            }
        }

        // Regex Scan Body Text for "UID: 5894" or "User ID: 5894"
        if (!uid && document.body) {
            var match = document.body.innerText.match(/(?:UID|User\s*ID|Player\s*ID)\s*[:#-]?\s*([0-9]{2,8})/i);
            if (match && match[1]) {
                uid = match[1];
            }
        }

        if (uid && window.AndroidApp && typeof window.AndroidApp.setUserId === 'function') {
            var cleanUid = uid.toString().trim().replace(/[^0-9a-zA-Z_-]/g, '');
            if (cleanUid.length >= 2 && cleanUid !== '0' && !cleanUid.startsWith('guest_')) {
                window.AndroidApp.setUserId(cleanUid);
            }
        }

        // Intelligent QR Image Extraction Engine (Canvas direct capture + DOM resolved URL)
        window.saveQrDirectlyToApp = function(optionalUrl) {
            try {
                var app = window.AndroidApp || window.NotificonApp || window.OneSignalApp;
                if (!app) return false;

                var img = document.getElementById('activeQrImage') ||
                          document.getElementById('qrFsImage') ||
                          document.querySelector('.qr-code-img') ||
                          document.querySelector('.qr-fs-img') ||
                          document.querySelector('.qr-image-wrapper-3d img') ||
                          document.querySelector('img[src*="qr"]') ||
                          document.querySelector('img[src*="logo"]') ||
                          document.querySelector('.qr-placeholder-box img');

                // Method 1: HTML5 Canvas direct frame buffer export (Instant, 0 network request, 0% 404 error)
                if (img && typeof app.saveBase64FromBlob === 'function') {
                    try {
                        var cvs = document.createElement('canvas');
                        var w = img.naturalWidth || img.width || 400;
                        var h = img.naturalHeight || img.height || 400;
                        if (w > 0 && h > 0) {
                            cvs.width = w;
                            cvs.height = h;
                            var ctx = cvs.getContext('2d');
                            ctx.drawImage(img, 0, 0, w, h);
                            var b64 = cvs.toDataURL('image/png');
                            if (b64 && b64.length > 250) {
                                app.saveBase64FromBlob(b64);
                                return true;
                            }
                        }
                    } catch(cvsErr) {}
                }

                // Method 2: DOM-resolved full absolute URL directly from the rendered image element
                var target = (img ? (img.currentSrc || img.src) : null);
                if (!target && optionalUrl) {
                    try {
                        target = new URL(optionalUrl, window.location.href).href;
                    } catch(uErr) {
                        target = optionalUrl;
                    }
                }

                if (target && typeof app.downloadImageFromJs === 'function') {
                    app.downloadImageFromJs(target);
                    return true;
                }
            } catch(e) {}
            return false;
        };

        // Override webpage's downloadActiveQr directly
        window.downloadActiveQr = function(qrUrl) {
            window.saveQrDirectlyToApp(qrUrl);
        };

        // Direct click listener for the QR Save button
        document.addEventListener('click', function(e) {
            try {
                var el = e.target;
                var btn = (el.closest ? el.closest('.qr-download-btn-3d, .btn-fs-download-3d, [onclick*="downloadActiveQr"]') : null);
                if (!btn) {
                    var curr = el;
                    for (var i = 0; i < 3 && curr && curr !== document.body; i++) {
                        var tag = (curr.tagName || '').toLowerCase();
                        if (tag === 'button' || tag === 'a') {
                            var txt = (curr.innerText || curr.textContent || '').trim().toLowerCase();
                            if (txt.indexOf('গ্যালারিতে সেভ') !== -1 || txt.indexOf('গ্যালারিতে ডাউনলোড') !== -1 || txt.indexOf('qr গ্যালারিতে') !== -1) {
                                btn = curr;
                                break;
                            }
                        }
                        curr = curr.parentElement;
                    }
                }

                if (btn) {
                    e.preventDefault();
                    e.stopPropagation();
                    var onclickStr = btn.getAttribute('onclick') || '';
                    var match = onclickStr.match(/downloadActiveQr\s*\(\s*['"]([^'"]+)['"]\s*\)/);
                    var rawParam = (match && match[1]) ? match[1] : null;
                    window.saveQrDirectlyToApp(rawParam);
                }
            } catch(err) {}
        }, true);

        // Auto-detect Car Racing 3D / Carrom Game iFrames & Game Play Pages (NEVER Support Chat or Auto Ludo!)
        var pageUrl = window.location.href.toLowerCase().split('?')[0].split('#')[0];
        var isNonLandscapePage = pageUrl.indexOf('join') !== -1 || 
                                 pageUrl.indexOf('matches') !== -1 || 
                                 pageUrl.indexOf('games_list') !== -1 || 
                                 pageUrl.indexOf('dashboard') !== -1 || 
                                 pageUrl.indexOf('index.php') !== -1 ||
                                 pageUrl.indexOf('chat.php') !== -1 ||
                                 pageUrl.indexOf('chat.club') !== -1 ||
                                 pageUrl.indexOf('support') !== -1 ||
                                 pageUrl.indexOf('checkout') !== -1 ||
                                 pageUrl.indexOf('auto_ludo') !== -1 ||
                                 pageUrl.indexOf('autoludo') !== -1 ||
                                 pageUrl.indexOf('wallet') !== -1 ||
                                 pageUrl.indexOf('profile') !== -1;

        if (!isNonLandscapePage) {
            var isGamePage = pageUrl.indexOf('car.club.example') !== -1 || 
                             pageUrl.indexOf('webview_play.php') !== -1 || 
                             pageUrl.indexOf('carrom') !== -1;

            var iframes = document.querySelectorAll('iframe');
            for (var i = 0; i < iframes.length; i++) {
                var src = (iframes[i].src || '').toLowerCase();
                if (src.indexOf('car.club.example') !== -1 || src.indexOf('webview_play.php') !== -1 || src.indexOf('carrom') !== -1) {
                    isGamePage = true;
                    break;
                }
            }

            if (isGamePage && window.AndroidApp && typeof window.AndroidApp.enableLandscapeFromJs === 'function') {
                window.AndroidApp.enableLandscapeFromJs();
            }
        }
    } catch(e) {}
})();""", null
        )
    }

    /**
     * The stub injected below forwards downloadActiveQr only once saveQrDirectlyToApp exists,
     * which the onPageFinished script defines; until then, calls do nothing.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.checkAndToggleGameMode(url)
        // The overlay is hidden when MainActivity.isGameModeActive is set or isLandscapeGameUrl
        // accepts the URL; the flag is read after checkAndToggleGameMode has run.
        activity.loadingLayout.visibility = if (!MainActivity.isGameModeActive && !activity.isLandscapeGameUrl(url)) View.VISIBLE else View.GONE
        
        // Route the page's downloadActiveQr to the app's QR saver early on
        view?.evaluateJavascript("""(function() {
    window.downloadActiveQr = function(url) {
        if (typeof window.saveQrDirectlyToApp === 'function') {
            window.saveQrDirectlyToApp(url);
        }
    };
})();""", null)
    }

    /**
     * Rules run in order and earlier ones win: QR downloader links, then images, data, blob and
     * download URLs, then Google sign-in, then URLs left to the WebView, then external apps.
     * Returning true keeps the WebView where it is.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val urlLower = url.lowercase(Locale.ROOT)
        
        var uriPath = ""
        var uriObj: Uri? = null
        // If parsing fails, uriPath stays empty and uriObj null, so the extension test fails and
        // the query lookup yields null.
        try {
            uriObj = Uri.parse(url)
            uriPath = uriObj.path?.lowercase(Locale.ROOT) ?: ""
        } catch (e: Exception) {}

        // Check if URL targets the QR downloader script
        if (urlLower.contains("download_qr.php") || urlLower.contains("download_qr")) {
            // Takes the first non-null of the url, file and image query parameters in that order,
            // so a link carrying both file and image uses file.
            val targetUrl = uriObj?.getQueryParameter("url") ?: uriObj?.getQueryParameter("file") ?: uriObj?.getQueryParameter("image")
            // A missing or blank target falls back to saving the QR image already on the page, via
            // runSaveQrScript on the UI thread.
            if (!targetUrl.isNullOrBlank()) {
                val absoluteUrl = activity.toAbsoluteUrl(targetUrl)
                val ua = activity.webView.settings.userAgentString
                activity.handleFileDownload(absoluteUrl, ua, "", "image/*")
            } else {
                // Try grabbing from current page's active QR image if PHP link has no params
                activity.runOnUiThread { runSaveQrScript(activity) }
            }
            // Every download_qr link is consumed, found target or not, so the page never navigates
            // to it.
            return true
        }

        // Tests only the lowercased path, so a query cannot hide the extension: /img/Code.PNG?v=2
        // has path /img/code.png and counts.
        val isImageFile = uriPath.endsWith(".png") || uriPath.endsWith(".jpg") || uriPath.endsWith(".jpeg") || 
                          uriPath.endsWith(".webp") || uriPath.endsWith(".gif") || uriPath.endsWith(".bmp") || uriPath.endsWith(".svg")
        
        val isBase64OrBlob = urlLower.startsWith("data:image") || urlLower.startsWith("blob:")
        
        // Needs both a download marker and an image or file hint; a URL with
        // action=download&file=7 qualifies, but action=download alone does not.
        val isDownloadUrl = (urlLower.contains("download=") || urlLower.contains("action=download") || urlLower.contains("/download/")) && 
                            (isImageFile || urlLower.contains("image") || urlLower.contains("file"))

        // Action / Intercept downloads
        if (isBase64OrBlob || isImageFile || isDownloadUrl) {
            // All three cases share this download path, and the navigation is cancelled.
            val fullUrl = activity.toAbsoluteUrl(url)
            val ua = activity.webView.settings.userAgentString
            activity.handleFileDownload(fullUrl, ua, "", "image/*")
            return true 
        }
            
        // Handle Google Sign-In
        if (url.contains("accounts.google.com") || 
            url.contains("google.com/o/oauth2") || 
            url.contains("google.com/ServiceLogin")) {
            // The native login flow replaces Google sign-in pages in the WebView.
            activity.triggerNativeGoogleLogin()
            return true
        }

        // Let OAuth callbacks and internal URLs load in the WebView
        if (url.contains("google-callback") || url.contains("oauth2callback") || activity.isInternalUrl(url)) {
            // OAuth callbacks match by name, so they load in the WebView even when isInternalUrl
            // rejects their host.
            return false
        }

        // External Links
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
            return true
        } catch (e: Exception) {
            // If starting the intent throws, returning false lets the WebView load the URL in
            // place.
            return false
        }
    }
}
