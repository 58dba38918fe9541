package com.dordario.eew.libraries.customTabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the app's custom-tabs fallback (kept under the app's package in the first commit):
 * opens the address in whatever app views it when no browser offers custom tabs.
 */
public class BrowserFallback {

    void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
