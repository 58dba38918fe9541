/*
 * Shows a dialog of four labelled counts passed to show as an int array. show stores the array in
 * the fragment arguments and hands the fragment to AppUtils.showDialogFragment under statusTag.
 * build then inflates the status layout, applies the title font to every label and value, and
 * fills the values from the arguments. A neutral button closes the dialog.
 */
package com.dordario.eew.view.unit;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * The counts travel in the arguments, which the system keeps when it recreates the dialog, and
 * build() reads them there.
 */
public class UnitStatusDialog extends SimpleDialogFragment {
    /**
     * Tag the dialog fragment is shown under.
     */
    public static String statusTag = "status";
    /**
     * Holds the last array passed to show; build reads the arguments instead.
     */
    public static int[] statusCounts;

    public static UnitStatusDialog show(FragmentActivity fragmentActivity, int[] counts) {
        UnitStatusDialog fragment = new UnitStatusDialog();
        statusCounts = counts;
        Bundle arguments = new Bundle();
        arguments.putIntArray("counts", counts);
        fragment.setArguments(arguments);
        // Returns null when AppUtils.showDialogFragment returns true, and the new fragment
        // otherwise.
        return AppUtils.showDialogFragment(fragmentActivity, fragment, statusTag) ? null : fragment;
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // Inflated with a null parent, because the builder attaches the view as the dialog's
        // content.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.status_dialog, null);

        TextView title1 = (TextView)view.findViewById(R.id.status_title1);
        TextView title2 = (TextView)view.findViewById(R.id.status_title2);
        TextView title3 = (TextView)view.findViewById(R.id.status_title3);
        TextView title4 = (TextView)view.findViewById(R.id.status_title4);
        TextView value1 = (TextView)view.findViewById(R.id.status_value1);
        TextView value2 = (TextView)view.findViewById(R.id.status_value2);
        TextView value3 = (TextView)view.findViewById(R.id.status_value3);
        TextView value4 = (TextView)view.findViewById(R.id.status_value4);

        FontUtils.applyTypefaceRes(title1, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(title2, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(title3, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(title4, R.string.font_title, getActivity());

        FontUtils.applyTypefaceRes(value1, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(value2, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(value3, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(value4, R.string.font_title, getActivity());

        title1.setText(R.string.statistic_dialog_fail);
        title2.setText(R.string.statistic_dialog_hard);
        title3.setText(R.string.statistic_dialog_easy);
        title4.setText(R.string.statistic_dialog_learned);

        // The array must have at least four entries. Entries 0 to 3 fill the values under the
        // fail, hard, easy and learned titles in that order, so {3, 5, 7, 9} shows 3 beside the
        // fail title.
        int[] statusCounts = getArguments().getIntArray("counts");
        // Appending "" turns the int into its decimal text; a bare int passed to setText would be
        // taken as a string resource id.
        value1.setText(statusCounts[0] + "");
        value2.setText(statusCounts[1] + "");
        value3.setText(statusCounts[2] + "");
        value4.setText(statusCounts[3] + "");

        builder.setTitle(R.string.statistic_dialog_title);
        builder.setFontPath("Fonts4000/koodak.otf");
        builder.setView(view);
        // Closing only dismisses the dialog; nothing is reported back to the caller.
        builder.setNeutralButton(R.string.pr_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return builder;
    }

}
