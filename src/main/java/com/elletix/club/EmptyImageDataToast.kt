/*
 * Shows a short error toast when there is no image data to save.
 */
package com.elletix.club

import android.widget.Toast

internal fun MainActivity.reportEmptyImageData() {
    Toast.makeText(this, "❌ ছবির ডেটা পাওয়া যায়নি!", Toast.LENGTH_SHORT).show()
}
