/*
 * Turns each server call into a POST on a background thread. A public method picks a path and a
 * response type and passes an encrypted body to post, which runs send on the io scheduler and
 * hands the result, or null on any error, to the callback on the main thread. send walks the
 * stored API host list from the given index, moving on only when a host can't be reached, and
 * decrypts and parses the first answer. postTo does the single HTTP exchange. update is the one
 * call that writes back: it replaces the stored host lists that later sends read.
 */
package com.dordario.eew.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordario.eew.BuildConfig;
import com.dordario.eew.network.request.SecureRequest;
import com.dordario.eew.network.request.WordRequest;
import com.dordario.eew.network.response.AppConfig;
import com.dordario.eew.network.response.BillingResponse;
import com.dordario.eew.network.response.EncryptedResponse;
import com.dordario.eew.network.response.NewsResponse;
import com.dordario.eew.network.response.ResultResponse;
import com.dordario.eew.network.response.UpdateInfo;
import com.dordario.eew.network.response.UserProfile;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.InstallationId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's client of its own server. Every request is an HTTP POST of an encrypted body to a host
 * of the API server list (AppPreferences.getStringList(0)); the answer is a JSON object whose
 * "response" carries the encrypted model. Requests run off the main thread and each answer is
 * delivered on the main thread, null when there is none (a host that answers with an HTTP error
 * refuses the request). The int every request takes is the position in the server list to try
 * first; when a host can't be reached the next ones are tried.
 */
public class NetworkClient {

    /**
     * Milliseconds, used both for connecting and for each read, so a host that doesn't respond can
     * cost about 20 seconds before the next host is tried.
     */
    private static final int TIMEOUT = 20000;

    /**
     * Shared by all callers and only touched inside the synchronized getInstance.
     */
    private static NetworkClient instance;
    /**
     * Always the application context, so the client holds no Activity.
     */
    private final Context context;

    private NetworkClient(Context context) {
        this.context = context;
    }

    /**
     * One client per application.
     */
    public static synchronized NetworkClient getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context from the stored one rebuilds the client; otherwise the
        // same instance comes back.
        if (instance == null || instance.context != application)
            instance = new NetworkClient(application);
        return instance;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Unlike isConnected, a network that is still connecting counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, and both checks treat
        // that as offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Registers the device (an encrypted DeviceRequest); the answer is the server's result, 1 when
     * it was stored.
     */
    public void sendRequest(int server, String encryptedBody, final ResponseCallback<Integer> callback) {
        post(server, "/device", null, encryptedBody, ResultResponse.class, new ResponseCallback<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
                // A failed request reaches the caller as null; otherwise the caller gets only the
                // integer result, not the wrapper.
                callback.onResponse(response == null ? null : response.getResponse());
            }
        });
    }

    /**
     * Has the server verify the purchases of the account (an encrypted User) that the token signs.
     */
    public void sendRequest(int server, String token, String encryptedBody, ResponseCallback<BillingResponse> callback) {
        // The token goes in the Authorization header; the other requests send none.
        post(server, "/purchase", token, encryptedBody, BillingResponse.class, callback);
    }

    /**
     * Sends a report of a wrong word; the answer is the server's result.
     */
    public void reportWord(int server, WordRequest request, final ResponseCallback<Integer> callback) {
        // The WordRequest encrypts itself, and its result is unwrapped like the device
        // registration's.
        post(server, "/report", null, request.toEncryptedJson(), ResultResponse.class, new ResponseCallback<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
                callback.onResponse(response == null ? null : response.getResponse());
            }
        });
    }

    /**
     * An account request: action "signin", "verify", "profile" or "password" with its fields. The
     * answer is the account as the server holds it, null when the server refused the request.
     */
    public void sendAccountRequest(int server, String action, Map<String, String> fields, ResponseCallback<UserProfile> callback) {
        // The action becomes the last path segment, e.g. action "verify" posts to
        // <host>/account/verify, and the whole field map is encrypted as one object.
        post(server, "/account/" + action, null, AppUtils.encryptObject(fields), UserProfile.class, callback);
    }

    public void fetchAppConfig(int server, ResponseCallback<AppConfig> callback) {
        // The body only identifies the app build and the installation (see appRequest).
        post(server, "/config", null, appRequest(), AppConfig.class, callback);
    }

    /**
     * listType 2 is the FAQ and 3 the tutorial; the answer is a NewsResponse.
     */
    public void requestContent(int server, int listType, ResponseCallback<NewsResponse> callback) {
        // The type becomes the last path segment, so listType 2 posts to /content/2.
        post(server, "/content/" + listType, null, appRequest(), NewsResponse.class, callback);
    }

    /**
     * Fetches the server's host lists and stores them where getStringList reads them: 0 the API
     * servers, 1 the hosts of the book databases, 2 the hosts of the sounds and pictures.
     */
    public void update(int server) {
        post(server, "/update", null, appRequest(), UpdateInfo.class, new ResponseCallback<UpdateInfo>() {
            @Override
            public void onResponse(UpdateInfo info) {
                // A failed fetch keeps the lists stored before, so later requests still have hosts
                // to try.
                if (info == null)
                    return;
                AppPreferences prefs = new AppPreferences(context);
                // The API list replaced here is the one send reads, so requests after this use the
                // new hosts and their new index numbering.
                prefs.setConfigC(info.getApiUrls());
                prefs.setConfigB(info.getDownloadUrls());
                prefs.setConfigA(info.getDataUrls());
            }
        });
    }

    private String appRequest() {
        // Built anew on each call from the build's version code and the installation id, then
        // encrypted.
        return new SecureRequest(BuildConfig.VERSION_CODE, InstallationId.getInstallationId(context)).toEncryptedJson();
    }

    private <T> void post(final int server, final String path, final String token, final String body,
                          final Class<T> type, final ResponseCallback<T> callback) {
        // fromCallable defers send until subscription, and any exception it throws ends in the
        // error consumer below.
        Single.fromCallable(new Callable<T>() {
            @Override
            public T call() throws IOException {
                return send(server, path, token, body, type);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<T>() {
                    @Override
                    public void accept(T response) {
                        callback.onResponse(response);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Every failure, whether unreachable hosts, an HTTP error or an unreadable
                        // answer, is logged and reported to the caller as null, so callers never
                        // see the exception.
                        AppUtils.logException(throwable);
                        callback.onResponse(null);
                    }
                });
    }

    private <T> T send(int server, String path, String token, String body, Class<T> type) throws IOException {
        // Read on every call, so lists stored by update take effect for the next request.
        List<String> hosts = new AppPreferences(context).getStringList(0);
        if (hosts == null || hosts.isEmpty())
            throw new IOException("No API server is set");
        // A null body fails before any host is contacted.
        if (body == null)
            throw new IOException("No request body");
        // Thrown only if no host is tried at all, i.e. server is at or past the end of the list.
        // Each unreachable host replaces it with its own exception, so the last one is reported.
        IOException failure = new IOException("No API server at " + server);
        // Worked example: with hosts [a, b, c] and server 1, b is tried and then c. a is never
        // tried, and if both fail the exception from c is thrown.
        for (int i = server; i < hosts.size(); i++) {
            String answer;
            try {
                answer = postTo(hosts.get(i) + path, token, body);
            } catch (IOException e) {
                failure = e;
                continue;
            }
            // An HTTP error status ends the request here without trying the remaining hosts; only
            // connection failures move on.
            if (answer == null)
                throw new IOException(hosts.get(i) + path + " refused the request");
            // The outer JSON wraps the encrypted model. Each step can give null, and any null ends
            // in the exception below, so send never returns null.
            EncryptedResponse response = AppUtils.fromJson(answer, EncryptedResponse.class);
            String json = response == null ? null : response.decryptResponse();
            T result = json == null ? null : AppUtils.fromJson(json, type);
            if (result == null)
                throw new IOException("Unreadable answer from " + hosts.get(i) + path);
            return result;
        }
        throw failure;
    }

    /**
     * Returns null when the host answers with an HTTP error.
     */
    private static String postTo(String url, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // Only the purchase check passes a token.
            if (token != null)
                connection.setRequestProperty("Authorization", token);
            OutputStream out = connection.getOutputStream();
            // The body is written in UTF-8 to match the declared charset, and closing the stream
            // finishes the request body.
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including other 2xx codes, counts as a refusal.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Reads until the stream ends, buffering the whole answer in memory before decoding it
            // as UTF-8.
            while ((length = in.read(buffer)) > 0) {
                text.write(buffer, 0, length);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            // Runs on every path, including a thrown IOException and a non-OK status.
            connection.disconnect();
        }
    }
}
