package com.elletix.club;

import android.webkit.ValueCallback;

public final class ImageDownloadCallback implements ValueCallback<String> {
    public final int type;
    public final MainActivity activity;
    public final String fileName;

    public ImageDownloadCallback(MainActivity activity, int type, String fileName) {
        this.type = type;
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String result) {
        // Type 0 passes the received value to HttpErrorSaveQr and every other type to
        // ErrReasonSaveQr.
        switch (this.type) {
            case 0:
                HttpErrorSaveQr.Companion.handleJsResult(this.activity, this.fileName, result);
                return;
            default:
                ErrReasonSaveQr.Companion.handleJsResult(this.activity, this.fileName, result);
                return;
        }
    }
}
