/*
 * Holds one status code from the server; if the key is absent, it stays -10.
 */
package com.dordario.eew.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse {

    @Expose
    @SerializedName(value = "status")
    private int status = -10;

    public int getStatus() {
        return status;
    }
}
