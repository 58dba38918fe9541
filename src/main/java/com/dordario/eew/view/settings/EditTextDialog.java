/*
 * Builds a one-field text-entry dialog from the argument Bundle, reusing the set_interval layout
 * with its interval section hidden. The positive button is enabled only while the field is
 * non-empty. Each button hands the host a shared result Bundle carrying the request code, and the
 * positive button adds the typed text. The host becomes the listener in onAttach, and newInstance
 * sets the arguments before passing the dialog to AppUtils.showDialogFragment, so build can read
 * them.
 */
package com.dordario.eew.view.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AlphanumericInputFilter;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

/**
 * Text-entry dialog configured by its argument Bundle: "title", "message", "hint", "text",
 * "positive", "negative", "neutral", "filter" and "request_code". Results go to the host activity
 * through ISimpleDialogListener.
 */
public class EditTextDialog extends SimpleDialogFragment {

    /**
     * Set in onAttach from the host context; each button callback checks it for null before
     * calling it.
     */
    private ISimpleDialogListener listener;

    public static EditTextDialog newInstance(FragmentActivity activity, Bundle bundle) {
        EditTextDialog dialog = new EditTextDialog();
        dialog.setCancelable(true);
        // The arguments must be in place before build runs, since every getter below reads them.
        dialog.setArguments(bundle);
        // A true result means the caller receives null instead of the dialog.
        if (AppUtils.showDialogFragment(activity, dialog, dialogTag))
            return null;
        return dialog;
    }

    public static String dialogTag = "edit_text_dialog";


    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.set_interval, null);
        TextView title = (TextView) view.findViewById(R.id.set_interval_title);
        View intervalLayout = view.findViewById(R.id.set_interval_layout);
        // The shared layout's interval section is hidden so that only the text field remains.
        intervalLayout.setVisibility(View.GONE);

        final EditText editText = (EditText) view.findViewById(R.id.folder_create_et);
        FontUtils.applyTypefaceRes(title, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(editText, R.string.font_title, getActivity());
        // The "message" argument fills the title view inside the layout, while "title" goes to the
        // builder's title.
        title.setText(getMessage());
        editText.setHint(getHint());
        editText.setText(getText());
        editText.setVisibility(View.VISIBLE);
        // setFilters replaces the field's whole filter list with just the AlphanumericInputFilter.
        if (shouldFilter())
            editText.setFilters(new InputFilter[]{new AlphanumericInputFilter()});
        // The button may not exist yet while the dialog is being built, hence the null check; the
        // watcher below keeps its state current afterwards.
        if (getPositiveButton() != null)
            getPositiveButton().setEnabled(editText.getText().length() != 0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "a" enables the button, and deleting back to "" disables it
                // again.
                if (getPositiveButton() != null)
                    getPositiveButton().setEnabled(s.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // One Bundle is shared by all three buttons; request_code is 6 when the arguments lack it.
        final Bundle resultBundle = new Bundle();
        resultBundle.putInt("request_code", getRequestCode());
        builder.setTitle(getTitle())
                .setFontPath("Fonts4000/koodak.otf")
                .setView(view);

        // Negative and neutral buttons appear only when their labels are non-empty, while the
        // positive button is always added, with an empty label if "positive" is missing.
        if (!getNegativeText().isEmpty()) {
            builder.setNegativeButton(getNegativeText(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onNegativeButtonClicked(resultBundle);
                    dismiss();
                }
            });
        }
        builder.setPositiveButton(getPositiveText(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so it reflects the final edit.
                resultBundle.putString("text", editText.getText().toString());
                if (listener != null)
                    listener.onPositiveButtonClicked(resultBundle);
                dismiss();
            }
        });
        if (!getNeutralText().isEmpty()) {
            builder.setNeutralButton(getNeutralText(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onNeutralButtonClicked(resultBundle);
                    dismiss();
                }
            });
        }
        return builder;
    }


    protected String getMessage() {
        return getArguments() != null ? getArguments().getString("message", "") : "";
    }

    private String getHint() {
        return getArguments() != null ? getArguments().getString("hint", "") : "";
    }

    @Override
    protected String getTitle() {
        return getArguments() != null ? getArguments().getString("title", "") : "";
    }

    private String getPositiveText() {
        return getArguments() != null ? getArguments().getString("positive", "") : "";
    }

    private String getNegativeText() {
        return getArguments() != null ? getArguments().getString("negative", "") : "";
    }

    private String getNeutralText() {
        return getArguments() != null ? getArguments().getString("neutral", "") : "";
    }

    private boolean shouldFilter() {
        // A missing key and missing arguments both mean no filter.
        return getArguments() != null ? getArguments().getBoolean("filter") : false;
    }

    private int getRequestCode() {
        return getArguments() != null ? getArguments().getInt("request_code", 6) : 6;
    }

    private String getText() {
        // With arguments present but no "text" key this returns null, which TextView.setText shows
        // as empty text.
        return getArguments() != null ? getArguments().getString("text", null) : "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ISimpleDialogListener. Attaching to any other context throws ClassCastException.
        if (context instanceof ISimpleDialogListener) {
            this.listener = (ISimpleDialogListener) context;
        } else
            throw new ClassCastException(context.toString() + " must implemenet ISimpleDialogListener");
    }
}
