/*
 * A plain serializable holder with public fields, passed from the edit dialog through UnitActivity
 * to BookDatabase and the word page. The ids locate the word, the text fields hold its content,
 * and note starts empty.
 */
package com.dordario.eew.view.unit;

import java.io.Serializable;

/**
 * A word of a book table as a card shows it, and the user's edit of it (type, meaning,
 * pronunciation, example meaning and note).
 */
public class EditedWord implements Serializable {

    public int bookNum;
    public int unitId;
    public int wordId;
    public String word;
    public String type;
    public String meaning;
    public String definition;
    public String example;
    public String exampleMeaning;
    public String pronounce;
    public int definitionStart;
    public int exampleStart;
    public String extras;
    public String note = "";
}
