/*
 * Stand-in for Google Sign-In's entry point. The sign-in screen's result intent decides the answer:
 * an int extra "status_code" makes a failed task with ApiException of that status; otherwise the
 * account carries the String extra "server_auth_code" (null when absent). No result intent at all
 * is a cancelled sign-in (status 12501).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getPackageName(), options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        if (data.hasExtra("status_code")) {
            return Tasks.forException(new ApiException(new Status(data.getIntExtra("status_code", 0))));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("server_auth_code")));
    }
}
