/*
 * Stand-in for Google Sign-In's account: the server auth code the sign-in screen returned.
 */
package com.google.android.gms.auth.api.signin;

import androidx.annotation.Nullable;

public final class GoogleSignInAccount {
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    @Nullable
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
