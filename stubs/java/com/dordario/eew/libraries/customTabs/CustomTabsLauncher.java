package com.dordario.eew.libraries.customTabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;

/**
 * Stand-in for the app's custom-tabs launcher (kept under the app's package in the first commit):
 * hands on to the support customtabs library. bindService warms up the browser that offers custom
 * tabs; launch opens the address in it, or through the fallback when there is none.
 */
public class CustomTabsLauncher {

    public static void bindService(Activity activity, Intent customTabsIntent) {
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }
        CustomTabsClient.bindCustomTabsService(activity.getApplicationContext(), packageName,
                new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                        client.warmup(0);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                });
    }

    public static void launch(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, BrowserFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            fallback.openUri(activity, uri);
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }
}
