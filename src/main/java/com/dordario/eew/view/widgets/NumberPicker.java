/*
 * Adds nothing to the platform android.widget.NumberPicker. It gives the app's layouts and code a
 * class in this package, with the two usual constructors.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's number picker: the platform wheel picker with its minimum, maximum and value, used by
 * the alarm time and font size dialogs.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
