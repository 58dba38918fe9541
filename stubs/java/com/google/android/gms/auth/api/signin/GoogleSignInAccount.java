package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for a signed-in Google account (sign-in is a service that can't be had here): only a
 * sign-in result that a test made holds one (see GoogleSignIn.getSignedInAccountFromIntent).
 */
public class GoogleSignInAccount {

    /**
     * Play services' account also has an id and granted scopes.
     */
    private final String email, displayName, idToken;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, String displayName, String idToken, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }
}
