/*
 * One news entry with an id, a title and content, as parsed from JSON; missing keys leave id at 0
 * and the strings empty.
 */
package com.dordario.eew.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewsItem {

    @Expose
    @SerializedName(value = "id")
    private int id = 0;

    @Expose
    @SerializedName(value = "title")
    private String title = "";

    @Expose
    @SerializedName(value = "content")
    private String content = "";


    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
