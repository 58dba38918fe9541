/*
 * Holds update details: a version number, an id and three lists of URLs for download, data and
 * api. The URL getters never hand out the lists themselves; each passes its list through
 * AppUtils.encryptObject and returns the resulting string. No field has an initializer, so absent
 * keys leave 0 or null.
 */
package com.dordario.eew.network.response;

import com.dordario.eew.util.AppUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateInfo {

    @Expose
    @SerializedName(value = "version")
    private int version;

    @Expose
    @SerializedName(value = "download")
    private List<String> download;

    @Expose
    @SerializedName(value = "api")
    private List<String> api;

    @Expose
    @SerializedName(value = "data")
    private List<String> data;

    @Expose
    @SerializedName(value = "id")
    private String id;


    public int getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    public String getDownloadUrls() {
        return AppUtils.encryptObject(download);
    }

    public String getDataUrls() {
        return AppUtils.encryptObject(data);
    }

    public String getApiUrls() {
        return AppUtils.encryptObject(api);
    }
}
