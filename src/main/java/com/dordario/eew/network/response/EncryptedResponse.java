/*
 * Wraps the single encrypted "response" string from the server; decryptResponse passes it to
 * CipherUtil.decrypt, prints the stack trace of any exception and then returns null.
 */
package com.dordario.eew.network.response;

import com.dordario.eew.util.crypto.CipherUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EncryptedResponse {

    @Expose
    @SerializedName(value = "response")
    private String response;

    // Returns null if decryption fails.
    public String decryptResponse() {
        try {
            return CipherUtil.decrypt(response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
