package com.dordario.eew.libraries.crouton;

import de.keyboardsurfer.android.widget.crouton.Configuration;

/**
 * Stand-in for the app's crouton configuration (how long a crouton stays and how it comes and
 * goes; kept under the app's package in the first commit): wraps a Configuration of the served
 * crouton library (de.keyboardsurfer crouton 1.8.5).
 */
public class CroutonAnimation {

    public static final CroutonAnimation DEFAULT = new CroutonAnimation(Configuration.DEFAULT);
    public static final CroutonAnimation STANDARD = duration(Configuration.DURATION_SHORT);
    public static final CroutonAnimation BRIEF = duration(2000);
    public static final CroutonAnimation EXTENDED = duration(Configuration.DURATION_LONG);
    public static final CroutonAnimation DURATION_SHORT = duration(Configuration.DURATION_SHORT);
    public static final CroutonAnimation DURATION_LONG = duration(Configuration.DURATION_LONG);
    public static final CroutonAnimation FADE = new CroutonAnimation(new Configuration.Builder()
            .setInAnimation(android.R.anim.fade_in).setOutAnimation(android.R.anim.fade_out).build());
    public static final CroutonAnimation SLIDE_IN = new CroutonAnimation(new Configuration.Builder()
            .setInAnimation(android.R.anim.slide_in_left).setOutAnimation(android.R.anim.slide_out_right).build());

    final Configuration configuration;

    CroutonAnimation(Configuration configuration) {
        this.configuration = configuration;
    }

    private static CroutonAnimation duration(int millis) {
        return new CroutonAnimation(new Configuration.Builder().setDuration(millis).build());
    }
}
