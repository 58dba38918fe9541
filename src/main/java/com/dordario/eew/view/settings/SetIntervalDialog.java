/*
 * Lets the user type an interval into the shared set_interval layout, with the folder-name field
 * hidden. The field is prefilled from an integer in the default SharedPreferences that defaults to
 * 80. The set button parses the text and stores it; an empty field leaves the stored value
 * unchanged, and the dialog closes either way. This dialog adds only a set button.
 */
package com.dordario.eew.view.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.Locale;

public class SetIntervalDialog extends SimpleDialogFragment {

    /**
     * Created in build and used by the set button's listener afterwards.
     */
    private SharedPreferences.Editor editor;

    public static SetIntervalDialog newInstance(FragmentActivity activity) {
        SetIntervalDialog dialog = new SetIntervalDialog();
        // A true result means the caller receives null instead of the dialog.
        if (AppUtils.showDialogFragment(activity, dialog, intervalTag))
            return null;
        return dialog;
    }

    public static String intervalTag = "set_interval";

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = preferences.edit();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View view = inflater.inflate(R.layout.set_interval, null);

        TextView title, days;
        final EditText interval;

        title = (TextView)view.findViewById(R.id.set_interval_title);
        days = (TextView)view.findViewById(R.id.interval_days);
        interval = (EditText) view.findViewById(R.id.set_interval_edit_text);
        View folderNameField = view.findViewById(R.id.folder_create_et);

        // Hidden because that field belongs to EditTextDialog, which shares this layout; this
        // dialog types into set_interval_edit_text instead.
        folderNameField.setVisibility(View.GONE);

        FontUtils.applyTypefaceRes(title, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(days, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(interval, R.string.font_title, getActivity());

        title.setText(R.string.interval_dialog_title);
        // Formatting uses the default locale, so locales with their own digits show them here;
        // Integer.parseInt accepts any Unicode decimal digit, so such text reads back.
        interval.setText(String.format(Locale.getDefault(), "%d", preferences.getInt("8XNljcFcfeY", 80)));

        builder.setTitle(R.string.Setting_set_interval).
                setFontPath("Fonts4000/koodak.otf").
                setView(view)
                .setPositiveButton(R.string.pr_set, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = interval.getText().toString();
                        // Empty input skips the write, so the previous value, or 80 if none was
                        // saved, remains.
                        if (!text.isEmpty()) {
                            int intervalDays = Integer.parseInt(text);
                            editor.putInt("8XNljcFcfeY", intervalDays).apply();
                        }
                        dismiss();
                    }
                });
        return builder;
    }
}
