/*
 * Shows a dialog where the user picks an hour (0 to 23), a minute (0 to 59) and an on/off
 * checkbox, all loaded from the default SharedPreferences when build runs. The picked values stay
 * only in the widgets until the set button is pressed. That button writes all three back through
 * the editor created in build, while cancel only dismisses. newInstance hands back null instead of
 * the dialog whenever AppUtils.showDialogFragment returns true.
 */
package com.dordario.eew.view.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.widgets.NumberPicker;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class AlarmPicker extends SimpleDialogFragment {

    /**
     * Tag handed to AppUtils.showDialogFragment together with each new dialog.
     */
    public static String alarmTag = "alarm-time";
    /**
     * Created in build and used later by the set button's listener, so it is non-null only once
     * build has run.
     */
    private SharedPreferences.Editor editor;

    public static AlarmPicker newInstance(FragmentActivity activity) {
        AlarmPicker dialog = new AlarmPicker();
        dialog.setCancelable(true);
        // A true result means the caller receives null, so callers must check the return value
        // before using it.
        if (AppUtils.showDialogFragment(activity, dialog, alarmTag))
            return null;
        return dialog;
    }



    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        editor = preferences.edit();
        View view = inflater.inflate(R.layout.alarm_picker, null );
        TextView divider, switchText;

        divider = (TextView)view.findViewById(R.id.alarm_divider);
        switchText = (TextView)view.findViewById(R.id.alarm_switch_text);

        FontUtils.applyTypeface(divider, "Fonts4000/calibri.otf", getActivity());
        FontUtils.applyTypefaceRes(switchText, R.string.font_title, getActivity());

        final CheckBox checkBox = (CheckBox)view.findViewById(R.id.alarm_checkbox);
        // Tapping the label goes through performClick, which toggles the checkbox just as a direct
        // tap would.
        switchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.performClick();
            }
        });
        checkBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
        // The checkbox is checked when the key was never saved.
        checkBox.setChecked(preferences.getBoolean("5Pi42NKjNs", true));
        final NumberPicker picker = (NumberPicker)view.findViewById(R.id.alarm_numberPicker_hour);
        picker.setMaxValue(23);
        picker.setMinValue(0);
        // Hour defaults to 10 and minute (below) to 0, so a user with nothing saved sees 10:00.
        picker.setValue(preferences.getInt("xyM79dIdEJhbkNEssaQ5", 10));
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);

        final NumberPicker minutePicker = (NumberPicker)view.findViewById(R.id.alarm_numberPicker_minute);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        minutePicker.setValue(preferences.getInt("6BtFbtiin0c3", 0));
        minutePicker.setFocusable(true);
        minutePicker.setFocusableInTouchMode(true);
        builder.setTitle(R.string.setting_notify_title).
                setFontPath("Fonts4000/koodak.otf").
                setView(view)
                .setPositiveButton(R.string.pr_set, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each apply commits everything put on this editor so far: the first call
                        // writes the hour, the second the hour and minute, and the third all three
                        // values.
                        editor.putInt("xyM79dIdEJhbkNEssaQ5", picker.getValue()).apply();
                        editor.putInt("6BtFbtiin0c3", minutePicker.getValue()).apply();
                        editor.putBoolean("5Pi42NKjNs", checkBox.isChecked()).apply();
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.pr_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel puts nothing on the editor, so the stored values stay as they
                        // were.
                        dismiss();
                    }
                });
        return builder;
    }
}
