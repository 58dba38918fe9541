package com.dordario.eew.libraries.crouton;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the app's crouton (a message bar shown inside an activity; kept under the app's
 * package in the first commit): hands on to the served crouton library (de.keyboardsurfer
 * crouton 1.8.5), which does the showing, queueing and hiding.
 */
public class Crouton {

    private final de.keyboardsurfer.android.widget.crouton.Crouton crouton;

    private Crouton(de.keyboardsurfer.android.widget.crouton.Crouton crouton) {
        this.crouton = crouton;
    }

    public static Crouton makeText(Activity activity, CharSequence text, CroutonStyle style) {
        return new Crouton(de.keyboardsurfer.android.widget.crouton.Crouton.makeText(activity, text, style.style));
    }

    public static Crouton makeText(Activity activity, CharSequence text, CroutonStyle style, int viewGroupResId) {
        return new Crouton(de.keyboardsurfer.android.widget.crouton.Crouton.makeText(activity, text, style.style, viewGroupResId));
    }


    public static Crouton makeText(Activity activity, int textResId, CroutonStyle style) {
        return new Crouton(de.keyboardsurfer.android.widget.crouton.Crouton.makeText(activity, textResId, style.style));
    }

    public static Crouton makeText(Activity activity, int textResId, CroutonStyle style, int viewGroupResId) {
        return new Crouton(de.keyboardsurfer.android.widget.crouton.Crouton.makeText(activity, textResId, style.style, viewGroupResId));
    }

    public static Crouton makeText(Activity activity, int textResId, CroutonStyle style, ViewGroup viewGroup) {
        return new Crouton(de.keyboardsurfer.android.widget.crouton.Crouton.makeText(activity, textResId, style.style, viewGroup));
    }

    /** Removes the croutons shown or queued for the activity. */
    public static void clearCroutonsForActivity(Activity activity) {
        de.keyboardsurfer.android.widget.crouton.Crouton.clearCroutonsForActivity(activity);
    }

    public Crouton setConfiguration(CroutonAnimation animation) {
        crouton.setConfiguration(animation.configuration);
        return this;
    }

    public void show() {
        crouton.show();
    }

    /** Hides this crouton. */
    public void hide() {
        crouton.hide();
    }
}
