package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for a signed-in Google account (sign-in is a service that can't be had here, so the
 * stand-in client never hands one out).
 */
public interface GoogleSignInAccount {

    String getEmail();

    String getDisplayName();

    Uri getPhotoUrl();

    String getIdToken();
}
