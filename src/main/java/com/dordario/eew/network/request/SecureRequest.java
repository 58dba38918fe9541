/*
 * Carries a version number, the build flavor and an id, and encrypts them as JSON through
 * AppUtils.toJson and CipherUtil.encrypt; toEncryptedJson logs any failure and yields null.
 */
package com.dordario.eew.network.request;

import com.dordario.eew.BuildConfig;
import com.dordario.eew.network.base.BaseModel;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.crypto.CipherUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.logging.AppLogger;

public class SecureRequest extends BaseModel {

    @Expose
    @SerializedName("version")
    private int version;

    /**
     * Set from the build flavor at construction and has no setter, so each request reports the
     * flavor it was built with.
     */
    @Expose
    @SerializedName("edition")
    private String edition = BuildConfig.FLAVOR;

    @Expose
    @SerializedName("id")
    private String id;

    public SecureRequest(int version, String id) {
        this.version = version;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // Returns null if serialization or encryption fails.
    public String toEncryptedJson() {
        String json;
        try {
            json = CipherUtil.encrypt(AppUtils.toJson(this));
        } catch (Exception ex) {
            AppLogger.logException(ex);
            json = null;
        }

        return json;
    }
}
