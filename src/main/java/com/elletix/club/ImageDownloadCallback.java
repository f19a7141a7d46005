package com.elletix.club;

import android.webkit.ValueCallback;

public final class ImageDownloadCallback implements ValueCallback<String> {
    public final int type;
    public final MainActivity activity;
    public final String fileName;

    public ImageDownloadCallback(MainActivity mainActivity, int i, String str) {
        this.type = i;
        this.activity = mainActivity;
        this.fileName = str;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String obj) {
        // Type 0 passes the received value to HttpErrorSaveQr and every other type to
        // ErrReasonSaveQr.
        switch (this.type) {
            case 0:
                HttpErrorSaveQr.Companion.handleJsResult(this.activity, this.fileName, obj);
                return;
            default:
                ErrReasonSaveQr.Companion.handleJsResult(this.activity, this.fileName, obj);
                return;
        }
    }
}
