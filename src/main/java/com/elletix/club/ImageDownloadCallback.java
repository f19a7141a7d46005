/*
 * Forwards a string delivered to this WebView value callback, together with the activity and
 * failure reason fixed at construction, to one of two save handlers picked by the type field.
 */
package com.elletix.club;

import android.webkit.ValueCallback;

public final class ImageDownloadCallback implements ValueCallback<String> {
    public final int type;
    public final MainActivity activity;
    /**
     * Passed unchanged as the second argument of either handler. It is not checked for null here.
     */
    public final String failureReason;

    public ImageDownloadCallback(MainActivity activity, int type, String failureReason) {
        this.type = type;
        this.activity = activity;
        this.failureReason = failureReason;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String result) {
        // Type 0 passes the received value to HttpErrorSaveQr and every other type to
        // ErrReasonSaveQr.
        switch (this.type) {
            case 0:
                HttpErrorSaveQr.Companion.handleJsResult(this.activity, this.failureReason, result);
                return;
            default:
                ErrReasonSaveQr.Companion.handleJsResult(this.activity, this.failureReason, result);
                return;
        }
    }
}
