/*
 * Holds the app configuration sent by the server and converts it to and from JSON with Gson. Every
 * field starts with a default, and Gson builds the object through its no-argument constructor, so
 * keys missing from the JSON keep those defaults: parsing {"app":1} gives app 1, while help,
 * server and siteGateway stay 1 and maintenance stays false. fromJson never returns null, and
 * toJson writes the same keys that fromJson reads.
 */
package com.dordario.eew.network.response;

import com.dordario.eew.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.logging.AppLogger;

public class AppConfig {

    @Expose
    @SerializedName(value = "app")
    private int app = 0;

    @Expose
    @SerializedName(value = "help")
    private int help = 1;

    @Expose
    @SerializedName(value = "books")
    private List<Integer> books = new ArrayList<>();

    @Expose
    @SerializedName(value = "prices")
    private List<Integer> prices = new ArrayList<>();

    @Expose
    @SerializedName(value = "server")
    private int server = 1;

    @Expose
    @SerializedName(value = "maintenance")
    private boolean maintenance = false;

    @Expose
    @SerializedName(value = "id")
    private String id = "";

    @Expose
    @SerializedName(value = "helpUrl")
    private String helpUrl = "https://app.example/4000-words-app/help/";

    @Expose
    @SerializedName(value = "siteGateway")
    private int siteGateway = 1;


    public int getSiteGateway() {
        return siteGateway;
    }

    /**
     * Returns the same app field as getUpdateState.
     */
    public int getApp() {
        return app;
    }

    /**
     * The app field: 1 when the installed app must be updated.
     */
    public int getUpdateState() {
        return app;
    }

    public String getId() {
        return id;
    }

    public int getHelp() {
        return help;
    }

    public List<Integer> getBooks() {
        return books;
    }

    public int getServer() {
        return server;
    }

    /**
     * Both joined getters pass the whole list to AppUtils.toJson; when the key is absent from the
     * JSON, the list is empty rather than null.
     */
    public String getBooksJoined() {
        return AppUtils.toJson(books);
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getPricesJoined() {
        return AppUtils.toJson(prices);
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    // Falls back to the default configuration when parsing fails.
    public static AppConfig fromJson(String json) {

        AppConfig appConfig = new AppConfig();
        Gson gson;

        try {
            gson = new Gson();
            // Gson returns null for null or empty input without throwing, and the check below
            // keeps the defaults in that case.
            AppConfig parsed = gson.fromJson(json, AppConfig.class);
            if (parsed != null) {
                appConfig = parsed;
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
        return appConfig;
    }
}
