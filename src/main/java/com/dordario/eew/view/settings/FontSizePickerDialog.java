/*
 * Shows a number picker for font size, bounded by the font_minimum and font_maximum integer
 * resources and starting at the stored value or at font_default. The set button saves the picked
 * number to the default SharedPreferences through the editor made in build, and cancel dismisses
 * without saving. newInstance returns null instead of the dialog when AppUtils.showDialogFragment
 * returns true.
 */
package com.dordario.eew.view.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.widgets.NumberPicker;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class FontSizePickerDialog extends SimpleDialogFragment {

    public static String fontSizeTag = "font-size";
    /**
     * Created in build and read by the set button's listener, so it is non-null only after build.
     */
    private SharedPreferences.Editor editor;

    public static FontSizePickerDialog newInstance(FragmentActivity activity) {
        FontSizePickerDialog dialog = new FontSizePickerDialog();
        dialog.setCancelable(true);
        if (AppUtils.showDialogFragment(activity, dialog, fontSizeTag))
            return null;
        return dialog;
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = preferences.edit();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.font_picker, null );
        TextView labelText = (TextView)view.findViewById(R.id.font_picker_textview);
        TextView unitText = (TextView)view.findViewById(R.id.font_picker_textview2);
        FontUtils.applyTypefaceRes(labelText, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(unitText, R.string.font_title, getActivity());
        final NumberPicker picker = (NumberPicker)view.findViewById(R.id.numberPicker);
        // The bounds come from resources, so the allowed range can change without touching this
        // code.
        picker.setMaxValue(getActivity().getResources().getInteger(R.integer.font_maximum));
        picker.setMinValue(getActivity().getResources().getInteger(R.integer.font_minimum));
        int defaultValue = getActivity().getResources().getInteger(R.integer.font_default);
        // font_default is used only when no size has been saved yet.
        picker.setValue(preferences.getInt("NVi7yElzIVjAZdO6PKKx", defaultValue));
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        builder.setTitle(R.string.Setting_font_size).
                setFontPath("Fonts4000/koodak.otf").
                setView(view)
                .setPositiveButton(R.string.pr_set, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.putInt("NVi7yElzIVjAZdO6PKKx", picker.getValue()).apply();
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.pr_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is put on the editor here, so the saved size is unchanged.
                        dismiss();
                    }
                });
        return builder;
    }
}
