/*
 * Shows a long toast for a gallery save outcome; on failure it also posts a notification through
 * showDownloadResultNotification with false.
 */
package com.elletix.club

import android.widget.Toast

internal fun MainActivity.reportGallerySaveResult(isSaved: Boolean) {
    if (isSaved) {
        Toast.makeText(this, "✅ ছবিটি সফলভাবে গ্যালারিতে সেভ করা হয়েছে!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(this, "❌ গ্যালারিতে সেভ করা যায়নি!", Toast.LENGTH_LONG).show()
        showDownloadResultNotification(false,
            "❌ ছবি ডাউনলোড ব্যর্থ",
            "কারণ: মিডিয়া স্টোর এরর।")
    }
}
