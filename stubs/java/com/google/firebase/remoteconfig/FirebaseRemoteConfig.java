package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase remote config, a service that can't be had here. A fetch asks the remote
 * config service at the address in the system property {@link #URL_PROPERTY} (the host sets it
 * where it points the app at its server stand-in) for its key/value pairs; without an address or
 * on a network error it is not successful. activateFetched makes the fetched values the ones
 * getString answers; a key that was not fetched answers its default.
 */
public class FirebaseRemoteConfig {

    /** The address of the remote config service. */
    public static final String URL_PROPERTY = "eew.remoteconfig.url";

    private static final int TIMEOUT = 10000;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /** Fetches on the calling thread, each time (no cache); the task it hands back is finished. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty())
            return new Task<>(null, new IOException("no remote config service is set"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The request body is empty, and the answer must be a JSON object like
                // {"entries":{"k":"v"}}, which makes getString("k") give "v" once activated.
                connection.getOutputStream().close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(url + " answered " + connection.getResponseCode());
                Map<String, String> values = new HashMap<>();
                try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    // A missing "entries", or an object or null value, throws a RuntimeException;
                    // the catch returns it as a failed task and stores nothing.
                    JsonObject entries = new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("entries");
                    for (Map.Entry<String, JsonElement> entry : entries.entrySet())
                        values.put(entry.getKey(), entry.getValue().getAsString());
                }
                synchronized (this) {
                    fetched = values;
                }
                return new Task<>(null, null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    /** Returns false when nothing new was fetched since the last activation. */
    public synchronized boolean activateFetched() {
        if (fetched == null)
            return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? String.valueOf(value) : "";
    }
}
