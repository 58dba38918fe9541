package com.google.firebase.iid;

/** Stand-in for the result of FirebaseInstanceId.getInstanceId(): getToken() is the push token. */
public interface InstanceIdResult {

    String getToken();
}
