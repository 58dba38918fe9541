/*
 * Span that applies one fixed Typeface to the paint, both when text is measured and when it is
 * drawn.
 */
package com.dordario.eew.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text in the given Typeface.
 */
public class TypefaceSpanCustom extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpanCustom(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    /**
     * Setting it while measuring too keeps line widths and line breaks matching the drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
