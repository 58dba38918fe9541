/*
 * Unlike Play services, this stub never reads the sign-in service's own result extras.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Stand-in for Google sign-in (a service that can't be had here): only a result Intent that a
 * test made holds an account (extras "email", "name", "id_token", "photo").
 */
public class GoogleSignIn {

    /** The client for these options. */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // Context and options are ignored.
        return new GoogleSignInClient();
    }

    /** The account that a sign-in result holds; without one the task is not successful. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            // Play services fails with an ApiException, not an IOException.
            return new Task<>(null, new IOException("the Google sign-in service can't be reached"));
        }
        String photo = data.getStringExtra("photo");
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("name"),
                data.getStringExtra("id_token"), photo != null ? Uri.parse(photo) : null), null);
    }
}
