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

/** Drives the settings screens in tests: rows, dialogs shown by tag, buttons and croutons by text. */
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
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Presses the button of a shown dialog by its text. */
    public static void press(FragmentActivity a, String tag, int text) {
        DialogFragment d = dialog(a, tag);
        find(d.getDialog().getWindow().getDecorView(), TextView.class, a.getString(text)).performClick();
        idle();
    }

    /** The first view of the type under root, with the given text unless text is null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text)))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Whether the activity's window shows the text (a crouton), whole or as its start. */
    public static boolean shows(Activity a, String text) {
        return showsIn(a.getWindow().getDecorView(), text);
    }

    private static boolean showsIn(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsIn(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }
}
