/*
 * A server result holding a numeric code and a data string; a reply without the "response" key
 * leaves the code at -1 and data empty, and the setters can overwrite both.
 */
package com.dordario.eew.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultResponse {

    @Expose
    @SerializedName(value = "response")
    private int response = -1;

    @Expose
    @SerializedName(value = "data")
    private String data = "";

    @Expose
    @SerializedName(value = "id")
    private String id = "";

    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getId() {
        return id;
    }
}
