package com.google.firebase.messaging;

import android.util.Log;

/**
 * Stand-in for Firebase messaging (push messages, a service that can't be had here): topic
 * subscriptions go to Logcat.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns nothing, where Firebase returns a Task.
     */
    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribe to " + topic);
    }
}
