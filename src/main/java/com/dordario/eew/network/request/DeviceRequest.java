/*
 * Builds a snapshot of this device and its signed-in account, then serializes and encrypts it for
 * the server. The constructor fills every field at once from its arguments, build constants, the
 * installation id, the current clock and the account stored in AppPreferences. toEncryptedJson
 * then turns the object into Gson JSON, keyed by the @SerializedName names, and passes it to
 * CipherUtil.encrypt. The timestamp is taken when the object is built, not when it is sent.
 */
package com.dordario.eew.network.request;

import android.content.Context;
import android.os.Build;

import com.dordario.eew.BuildConfig;
import com.dordario.eew.user.User;
import com.dordario.eew.network.base.BaseModel;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.util.crypto.CipherUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;

import app.logging.AppLogger;

public class DeviceRequest extends BaseModel {

    @Expose
    @SerializedName("market")
    private String market;

    @Expose
    @SerializedName("FcmID")
    private String fcmId;

    @Expose
    @SerializedName("DeviceID")
    private String deviceId;

    @Expose
    @SerializedName("AppVer")
    private String appVersion;

    @Expose
    @SerializedName("AcraID")
    private String acraId;

    @Expose
    @SerializedName("os_ver")
    private String osVersion;

    @Expose
    @SerializedName("device")
    private String device;

    @Expose
    @SerializedName("last")
    private String timestamp;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("name")
    private String name;

    public DeviceRequest(Context context, String deviceId, String market, String fcmId) {

        this.market = market;
        this.deviceId = deviceId;
        // A missing FCM token is sent as an empty string rather than left out, since Gson skips
        // null fields by default.
        this.fcmId = fcmId == null ? "" : fcmId;
        this.acraId = InstallationId.getInstallationId(context);
        this.device = Build.MANUFACTURER + " - " + Build.MODEL;
        this.appVersion = BuildConfig.VERSION_NAME;
        this.osVersion = AppUtils.getReleaseVersion();
        // Epoch milliseconds as a plain decimal string, e.g. 1234567890123 becomes
        // "1234567890123"; Locale.ENGLISH keeps ASCII digits on devices whose locale uses other
        // numerals.
        this.timestamp = String.format(Locale.ENGLISH, "%d", (new Date()).getTime());
        AppPreferences preferences = new AppPreferences(context);
        User account = preferences.getAccount();
        // With no stored account, email, uid and name all become empty strings.
        this.email = account != null ? account.getEmail() : "";
        this.uid = account != null ? account.getUid() : "";
        this.name = account != null ? account.getName() : "";
    }

    // Returns null if serialization or encryption fails.
    public String toEncryptedJson() {
        String json;
        Gson gson = new Gson();
        try {
            json = CipherUtil.encrypt(gson.toJson(this));
        } catch (Exception ex) {
            AppLogger.logException(ex);
            json = null;
        }

        return json;
    }
}
