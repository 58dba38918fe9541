/*
 * Packages a word, its id, a comment and a user for the server, and encrypts the Gson JSON of
 * these fields with CipherUtil, returning null on failure.
 */
package com.dordario.eew.network.request;

import com.dordario.eew.network.base.BaseModel;
import com.dordario.eew.util.crypto.CipherUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import app.logging.AppLogger;

public class WordRequest extends BaseModel {

    /**
     * The comment travels under the JSON key "fix", not "comment".
     */
    @Expose
    @SerializedName("fix")
    private String comment;

    @Expose
    @SerializedName("word")
    private String word;

    @Expose
    @SerializedName("wordId")
    private String wordId;

    @Expose
    @SerializedName("user")
    private String user;


    public WordRequest(String comment, String word, String wordId, String user) {
        this.comment = comment;
        this.word = word;
        this.wordId = wordId;
        this.user = user;
    }

    // Returns null if serialization or encryption fails.
    public String toEncryptedJson() {
        String json;
        Gson gson = new Gson();
        try {
            json = CipherUtil.encrypt(gson.toJson(this));
        } catch (Exception ex) {
            AppLogger.logException(ex);
            json = null;
        }

        return json;
    }

    /**
     * Summary of the word fields that leaves out user; String.format prints a null value as
     * "null".
     */
    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "wordId : %s word : %s comment : %s",
                wordId,
                word,
                comment);
    }
}
