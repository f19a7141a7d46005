/*
 * Reports a failed image save caused by an empty image body, using a short toast and a failure
 * notification.
 */
package com.elletix.club

import android.widget.Toast

class EmptyImageBodyFailure(
    private val activity: MainActivity
) {
    fun run() {
        Toast.makeText(activity, "❌ ছবি থেকে ডেটা পাওয়া যায়নি", Toast.LENGTH_SHORT).show()
        
        activity.showDownloadResultNotification(
            false,
            "❌ ছবি সেভ ব্যর্থ",
            "কারণ: ছবির ডেটা ফাঁকা ছিল।"
        )
    }
}
