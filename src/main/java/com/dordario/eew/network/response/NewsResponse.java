/*
 * A news reply holding a message, a version, an id and the list of NewsItem entries read from the
 * "data" key. A reply without these keys yields version 1, empty strings and an empty list.
 */
package com.dordario.eew.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NewsResponse {

    @Expose
    @SerializedName(value = "message")
    private String message = "";

    @Expose
    @SerializedName(value = "version")
    private int version = 1;

    @Expose
    @SerializedName(value = "data")
    private List<NewsItem> items = new ArrayList<>();

    @Expose
    @SerializedName(value = "id")
    private String id = "";


    public List<NewsItem> getItems() {
        return items;
    }

    public String getMessage() {
        return message;
    }

    public int getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }
}
