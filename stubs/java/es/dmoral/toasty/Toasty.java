package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library (coloured toasts; its served versions are AndroidX): a Toast
 * whose view is a coloured, rounded text in the typeface that Config set.
 */
public class Toasty {

    private static Typeface typeface;

    /** A toast that informs. */
    public static Toast info(Context context, CharSequence message, int duration) {
        // No icon is shown, where Toasty's info and error toasts carry one by default.
        return make(context, message, duration, 0xff3f51b5);
    }

    /** A toast that tells of an error. */
    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration, 0xffd50000);
    }

    private static Toast make(Context context, CharSequence message, int duration, int color) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(pad * 2);
        text.setBackground(background);
        if (typeface != null) {
            text.setTypeface(typeface);
        }
        Toast toast = new Toast(context);
        toast.setView(text);
        toast.setDuration(duration);
        return toast;
    }

    /** The settings of every later toast: getInstance() the settings, setToastTypeface its typeface, apply() applies. */
    public static class Config {

        /**
         * Only the typeface can be set; Toasty's Config also sets colours, text size and icon
         * tinting.
         */
        private Typeface pending = typeface;

        public static Config getInstance() {
            return new Config();
        }

        public Config setToastTypeface(Typeface typeface) {
            pending = typeface;
            return this;
        }

        public void apply() {
            typeface = pending;
        }
    }
}
