/*
 * Test helpers that drive the settings screens under Robolectric, idling the main looper after
 * each action so that clicks and fragment transactions have run before the caller looks. Dialogs
 * are found by tag, and shown text by a depth-first walk of the window's views.
 */
package com.dordario.eew.view.settings;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordario.eew.R;

import static org.robolectric.Shadows.shadowOf;

/** Drives the settings screens in tests: rows, dialogs shown by tag, croutons by text. */
public final class Screen {

    private Screen() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks (or long-clicks) row pos of a section of PreferencesActivity. */
    public static void row(Activity a, int section, int pos, boolean longClick) {
        View row = ((ViewGroup) a.findViewById(section)).getChildAt(pos).findViewById(R.id.preference_layout);
        if (longClick)
            row.performLongClick();
        else
            row.performClick();
        idle();
    }

    public static DialogFragment dialog(FragmentActivity a, String tag) {
        // Idling first lets a dialog shown by a preceding click be committed; without it this
        // lookup returns null.
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Whether the activity's window shows the text (a crouton), whole or as its start. */
    public static boolean shows(Activity a, String text) {
        return showsIn(a.getWindow().getDecorView(), text);
    }

    private static boolean showsIn(View v, String text) {
        // Only visible text views count, and they match by prefix, so a message followed by more
        // text still matches.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsIn(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }
}
