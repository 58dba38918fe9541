package com.google.firebase.iid;

/** Stand-in for the result of FirebaseInstanceId.d(): a() is the push token. */
public interface a_2 {

    String a();
}
