package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase performance monitoring of URL connections (a service that can't be had
 * here): the connection is handed back unmeasured.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
