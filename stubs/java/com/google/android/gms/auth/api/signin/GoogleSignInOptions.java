package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in options (sign-in is a service that can't be had here): what the app
 * asks for when it signs in, kept for the stand-in client.
 */
public class GoogleSignInOptions {

    /** The default sign-in. */
    public static final GoogleSignInOptions f = new GoogleSignInOptions(null, false);

    final String idTokenClientId;
    final boolean email;

    GoogleSignInOptions(String idTokenClientId, boolean email) {
        this.idTokenClientId = idTokenClientId;
        this.email = email;
    }

    /** Builds options: a(String) asks for an id token for that client, b() for the e-mail, d() builds. */
    public static class a {

        private String idTokenClientId;
        private boolean email;

        public a(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            email = options.email;
        }

        public a a(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public a b() {
            email = true;
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions(idTokenClientId, email);
        }
    }
}
