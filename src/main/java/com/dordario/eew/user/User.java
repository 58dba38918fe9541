/*
 * Account record stored as encrypted JSON: toJson serializes the fields with Gson and passes the
 * text through CipherUtil.encrypt, and fromJson reverses both steps. Either direction returns null
 * instead of throwing when encryption, decryption or parsing fails, so callers must check for
 * null.
 */
package com.dordario.eew.user;

import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.crypto.CipherUtil;
import com.dordario.eew.view.billing.PurchaseItem;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class User {

    @Expose
    @SerializedName("uid")
    private String uid = "";
    @Expose
    @SerializedName("email")
    private String email = "";
    @Expose
    @SerializedName("name")
    private String name = "";
    @Expose
    @SerializedName("password")
    private String password = "";
    @Expose
    @SerializedName("token")
    private String token = "";
    @Expose
    @SerializedName("verified")
    private boolean verified = false;
    @Expose
    @SerializedName("device")
    private String device = "";
    @Expose
    @SerializedName("photo")
    private String photo = "";
    /**
     * A fresh random string comes from AppUtils each time an instance is constructed; it is
     * serialized under "id" and has no setter.
     */
    @Expose
    @SerializedName("id")
    private final String identifier = AppUtils.generateRandomString();
    @Expose
    @SerializedName("items")
    private List<PurchaseItem> items = new ArrayList<>();
    @Expose
    @SerializedName("google")
    private Boolean google = false;

    public String toJson() {
        try {
            // A plain Gson instance does not filter on @Expose, so every non-transient field is
            // written, including password.
            return CipherUtil.encrypt(new Gson().toJson(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public void setGoogle(Boolean google) { this.google = google; }
    public Boolean getGoogle() { return google; }
    public boolean isVerified() { return verified; }
    public void setVerified(boolean verified) { this.verified = verified; }
    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }
    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }

    public static User fromJson(String json) {
        try {
            json = CipherUtil.decrypt(json);
            // The anonymous TypeToken resolves to the plain User type, the same as passing
            // User.class.
            return new Gson().fromJson(json, new TypeToken<User>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setItems(List<PurchaseItem> items) {
        this.items = items;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj instanceof User) {
            User other = (User) obj;
            // Only uid, email, name, token, device and verified are compared; password, photo,
            // identifier, items and google are ignored. The single & evaluates every comparison,
            // so a null string in the other object throws NullPointerException, while a null in
            // this object only makes the result false.
            return other.getUid().equals(getUid()) & other.getEmail().equals(getEmail()) &
                    other.getName().equals(getName()) & other.getToken().equals(getToken())
                    & other.getDevice().equals(getDevice()) & other.isVerified() == isVerified();
        }
        return false;
    }
}
