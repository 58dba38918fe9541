package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Stand-in for Firebase instance id: the push token comes from the messaging service, which can't
 * be reached here, so the task that asks for it is not successful.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** The instance. */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Asks for the instance id and push token. */
    public Task<InstanceIdResult> getInstanceId() {
        // Never succeeds and is already finished; Firebase's task completes later.
        return new Task<>(null, new IOException("the Firebase messaging service can't be reached"));
    }
}
