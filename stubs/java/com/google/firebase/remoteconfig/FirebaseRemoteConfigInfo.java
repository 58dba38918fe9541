package com.google.firebase.remoteconfig;

/** Stand-in for what Firebase remote config tells of itself: its settings. */
public class FirebaseRemoteConfigInfo {

    /**
     * Only the settings are kept, with no fetch time or status.
     */
    private final FirebaseRemoteConfigSettings settings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }
}
