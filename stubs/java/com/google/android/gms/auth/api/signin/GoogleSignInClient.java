package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for the Google sign-in client (sign-in is a service that can't be had here): its
 * sign-in intent names a sign-in screen that no app offers; signing out has nothing to end.
 */
public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.api.signin.SIGN_IN");
    }

    /** Signs out. */
    public void signOut() {
    }
}
