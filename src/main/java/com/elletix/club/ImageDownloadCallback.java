package com.elletix.club;

import android.webkit.ValueCallback;

public final class ImageDownloadCallback implements ValueCallback {
    public final int type;
    public final MainActivity activity;
    public final String fileName;

    public ImageDownloadCallback(MainActivity mainActivity, int i, String str) {
        this.type = i;
        this.activity = mainActivity;
        this.fileName = str;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        // Type 0 passes the received value to the $3 handler and every other type to $4. The value
        // is cast to String, so a non-string value throws.
        switch (this.type) {
            case 0:
                MainActivity$downloadHttpImageToGallery$1$3.onValueReceived(this.activity, this.fileName, (String) obj);
                return;
            default:
                MainActivity$downloadHttpImageToGallery$1$4.onValueReceived(this.activity, this.fileName, (String) obj);
                return;
        }
    }
}
