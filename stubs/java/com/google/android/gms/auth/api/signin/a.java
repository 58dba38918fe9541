package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Stand-in for the Google sign-in client (sign-in is a service that can't be had here): its
 * sign-in intent names a sign-in screen that no app offers, no sign-in result holds an account,
 * and signing out has nothing to end.
 */
public class a {

    /** The client for these options. */
    public static a a(Context context, GoogleSignInOptions options) {
        return new a();
    }

    /** The account that a sign-in screen's result holds: never one here. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<>(null, new IOException("the Google sign-in service can't be reached"));
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.api.signin.SIGN_IN");
    }

    /** Signs out. */
    public void b() {
    }
}
