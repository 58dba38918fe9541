/*
 * A ToggleButton that keeps the same label in both states. setText shows the label at once,
 * because setTextOn and setTextOff alone only take effect when the checked state next changes.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A grade button of the word card. It keeps one label whether checked or not.
 */
public class EvalButton extends ToggleButton {

    public EvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the label shown in both states.
     */
    public void setBothTexts(CharSequence text) {
        setTextOn(text);
        setTextOff(text);
        setText(text);
    }
}
