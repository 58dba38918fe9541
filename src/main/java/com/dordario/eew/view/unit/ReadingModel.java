package com.dordario.eew.view.unit;

import android.support.annotation.Keep;

/**
 * Reading model class model which is stored in database
 */
@Keep
public class ReadingModel {

    /**
     * Book id which this reading belongs to
     */
    public int bookID = 1;

    /**
     * Unit id which this reading is related to
     */
    public int unitID = 1;

    /**
     * Reading title
     */
    public String title = "";

    /**
     * Reading content
     */
    public String reading = "";
}
