/*
 * Holds a user profile returned by the server: identity strings, a photo, a verified flag and the
 * purchase items. Fields start with defaults that absent keys keep. The id is the exception: each
 * constructed instance draws its own AppUtils.generateRandomString value unless the JSON supplies
 * "id". itemsToJson serializes only the item list.
 */
package com.dordario.eew.network.response;

import com.dordario.eew.util.AppUtils;
import com.dordario.eew.view.billing.PurchaseItem;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.logging.AppLogger;

public class UserProfile {

    @Expose
    @SerializedName(value = "uid")
    private String uid = "";

    @Expose
    @SerializedName(value = "email")
    private String email = "";

    @Expose
    @SerializedName(value = "name")
    private String name = "";

    @Expose
    @SerializedName(value = "token")
    private String token = "";

    @Expose
    @SerializedName(value = "photo")
    private String photo = "";

    @Expose
    @SerializedName(value = "verified")
    private boolean verified = false;

    @Expose
    @SerializedName(value = "items")
    private List<PurchaseItem> items = new ArrayList<>();

    /**
     * The initializer runs once per instance, so two profiles parsed without an "id" key get
     * separately generated values.
     */
    @Expose
    @SerializedName(value = "id")
    private String id = AppUtils.generateRandomString();


    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getPhoto() {
        return photo;
    }

    public String getId() {
        return id;
    }

    public String itemsToJson() {
        String json;
        try {
            Gson gson = new Gson();
            // An empty item list serializes as "[]"; any exception is logged, and the result
            // becomes an empty string instead.
            json = gson.toJson(items);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            json = "";
        }
        return json;
    }
}
