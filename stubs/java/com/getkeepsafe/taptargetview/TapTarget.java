package com.getkeepsafe.taptargetview;

import android.graphics.Typeface;
import android.view.View;

/**
 * Stand-in for TapTargetView's target description (its served versions are AndroidX): the view
 * to point at, the title and description, and how TapTargetView draws them.
 */
public class TapTarget {

    final View view;
    final CharSequence title;
    final CharSequence description;
    Typeface typeface = Typeface.DEFAULT;
    int outerCircleColorRes = android.R.color.holo_blue_dark;
    int targetCircleColorRes = android.R.color.white;
    int textColorRes = android.R.color.white;
    int dimColorRes = android.R.color.black;
    float outerCircleAlpha = 0.96f;
    /**
     * TapTargetView's default description alpha is 0.54; this stub draws the description fully
     * opaque unless descriptionTextAlpha is called.
     */
    float descriptionTextAlpha = 1f;
    boolean drawShadow;
    boolean cancelable = true;

    private TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    /** A target on the view, with a title and a description. */
    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        // TapTargetView throws IllegalArgumentException when given a null view; this stub takes it
        // unchecked.
        return new TapTarget(view, title, description);
    }

    /** Typeface of the texts. */
    public TapTarget textTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /** Colour resource of the outer circle. */
    public TapTarget outerCircleColor(int colorRes) {
        outerCircleColorRes = colorRes;
        return this;
    }

    /** Colour resource of the target circle. */
    public TapTarget targetCircleColor(int colorRes) {
        targetCircleColorRes = colorRes;
        return this;
    }

    /** Colour resource of the texts. */
    public TapTarget textColor(int colorRes) {
        textColorRes = colorRes;
        return this;
    }

    /** Colour resource of the dimmed screen around the circles. */
    public TapTarget dimColor(int colorRes) {
        dimColorRes = colorRes;
        return this;
    }

    /** Alpha of the outer circle. */
    public TapTarget outerCircleAlpha(float alpha) {
        outerCircleAlpha = alpha;
        return this;
    }

    /** Alpha of the description. */
    public TapTarget descriptionTextAlpha(float alpha) {
        descriptionTextAlpha = alpha;
        return this;
    }

    /** Whether the outer circle casts a shadow. */
    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    /** Whether a tap outside the outer circle closes the overlay. */
    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }
}
