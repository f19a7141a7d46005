/*
 * Stand-in for Google Sign-In's options (a sign-in service this machine cannot reach): it records
 * what the app asks for.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, null);

    public final boolean requestsEmail;
    public final String idTokenClientId;
    public final String serverAuthCodeClientId;

    private GoogleSignInOptions(boolean requestsEmail, String idTokenClientId, String serverAuthCodeClientId) {
        this.requestsEmail = requestsEmail;
        this.idTokenClientId = idTokenClientId;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
    }

    public static final class Builder {
        private boolean requestsEmail;
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        public Builder(GoogleSignInOptions options) {
            this.requestsEmail = options.requestsEmail;
            this.idTokenClientId = options.idTokenClientId;
            this.serverAuthCodeClientId = options.serverAuthCodeClientId;
        }

        public Builder requestEmail() {
            requestsEmail = true;
            return this;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        /**
         * This stub keeps any client ID, while the real Builder throws IllegalArgumentException
         * when requestIdToken and requestServerAuthCode receive different server client IDs.
         */
        public Builder requestServerAuthCode(String clientId) {
            serverAuthCodeClientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestsEmail, idTokenClientId, serverAuthCodeClientId);
        }
    }
}
