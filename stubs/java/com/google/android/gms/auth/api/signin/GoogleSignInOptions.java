package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in options (sign-in is a service that can't be had here): what the app
 * asks for when it signs in, kept for the stand-in client.
 */
public class GoogleSignInOptions {

    /** The default sign-in. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    /**
     * getClient ignores these options, so they change nothing here, unlike Play services.
     */
    final String idTokenClientId;
    final boolean email;

    GoogleSignInOptions(String idTokenClientId, boolean email) {
        this.idTokenClientId = idTokenClientId;
        this.email = email;
    }

    /** Builds options: requestIdToken asks for an id token for that client, requestEmail for the e-mail. */
    public static class Builder {

        private String idTokenClientId;
        private boolean email;

        /**
         * Play services also has a no-argument constructor.
         */
        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            email = options.email;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId, email);
        }
    }
}
