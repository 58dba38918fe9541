package com.dordario.eew.libraries.crouton;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Stand-in for the app's crouton style (kept under the app's package in the first commit): wraps a
 * style of the served crouton library (de.keyboardsurfer crouton 1.8.5).
 */
public class CroutonStyle {

    public static final CroutonStyle ALERT = new CroutonStyle(Style.ALERT);
    public static final CroutonStyle CONFIRM = new CroutonStyle(Style.CONFIRM);
    public static final CroutonStyle INFO = new CroutonStyle(Style.INFO);
    public static final CroutonStyle WARN = new CroutonStyle(new Style.Builder()
            .setBackgroundColorValue(0xffffbb33).build());

    final Style style;

    CroutonStyle(Style style) {
        this.style = style;
    }

    /** Builds a style: background and text colour resources, text appearance, height in pixels. */
    public static class Builder {

        private final Style.Builder builder = new Style.Builder();

        public Builder setBackgroundColor(int backgroundColorResId) {
            builder.setBackgroundColor(backgroundColorResId);
            return this;
        }

        public Builder setTextColor(int textColorResId) {
            builder.setTextColor(textColorResId);
            return this;
        }

        public Builder setTextAppearance(int textAppearanceResId) {
            builder.setTextAppearance(textAppearanceResId);
            return this;
        }

        public Builder setHeight(int heightInPixels) {
            builder.setHeight(heightInPixels);
            return this;
        }

        public CroutonStyle build() {
            return new CroutonStyle(builder.build());
        }
    }
}
