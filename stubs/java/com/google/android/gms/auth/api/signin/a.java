package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Stand-in for the Google sign-in client (sign-in is a service that can't be had here): its
 * sign-in intent names a sign-in screen that no app offers, so only a result Intent that a test
 * made holds an account (extras "email", "name", "id_token", "photo"); signing out has nothing
 * to end.
 */
public class a {

    /** The client for these options. */
    public static a a(Context context, GoogleSignInOptions options) {
        return new a();
    }

    /** The account that a sign-in result holds; without one the task is not successful. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return new Task<>(null, new IOException("the Google sign-in service can't be reached"));
        }
        String photo = data.getStringExtra("photo");
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("name"),
                data.getStringExtra("id_token"), photo != null ? Uri.parse(photo) : null), null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.api.signin.SIGN_IN");
    }

    /** Signs out. */
    public void b() {
    }
}
