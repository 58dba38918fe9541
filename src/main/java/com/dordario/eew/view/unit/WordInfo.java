/*
 * Holds one word meaning read by Gson: its type, definition, synonyms and antonyms. buildList
 * formats either list as one line of text.
 */
package com.dordario.eew.view.unit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WordInfo implements Serializable {
    @Expose
    @SerializedName("Type")
    private String type;
    @Expose
    @SerializedName("Definition")
    private String definition;
    @Expose
    @SerializedName("Synonyms")
    private String[] synonyms;
    @Expose
    @SerializedName("Antonyms")
    private String[] antonyms;

    public String getType() {
        return type;
    }

    public String getDefinition() {
        return definition;
    }

    public String[] getSynonyms() {
        return synonyms;
    }

    public String[] getAntonyms() {
        return antonyms;
    }

    /**
     * Index 0 picks synonyms and any other value antonyms. Items are joined with " - " with no
     * trailing separator, so {"big", "large"} gives "big - large"; a null or empty array gives "
     * --- ".
     */
    StringBuilder buildList(int index) {
        StringBuilder builder = new StringBuilder();
        String[] children = index == 0 ? getSynonyms() : getAntonyms();

        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                builder.append(children[i]);
                builder.append(i < children.length - 1 ? " - " : "");
            }
        } else {
            builder.append(" --- ");
        }
        return builder;
    }
}
