/*
 * Dialog in which the user writes a short comment about a single word and submits it, with that
 * word and its id, to the hosting activity. newInstance packs word and id into the arguments and
 * shows the dialog through AppUtils.showDialogFragment. build inflates the custom layout, keeps a
 * character counter in step with the comment and wires the two buttons. onAttach requires the
 * activity to implement ReportListener, and dismiss clears that reference, so submissions reach
 * only an attached activity.
 */
package com.dordario.eew.view.unit;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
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

public class ReportWordDialog extends SimpleDialogFragment {

    /**
     * Tag passed to showDialogFragment when the dialog is shown.
     */
    public static String TAG = "set_interval";
    private ReportListener listener;

    public static ReportWordDialog newInstance(FragmentActivity context, String word,
                                               String wordID) {
        ReportWordDialog dialog = new ReportWordDialog();

        // Word and id are kept in the arguments; getWord and getWordId read them back when the
        // view is built and on submit.
        Bundle args = new Bundle();
        args.putString("word_id", wordID);
        args.putString("word", word);
        dialog.setArguments(args);

        // When showDialogFragment returns true the caller gets null instead of the dialog, so
        // callers must check the result before using it.
        if (AppUtils.showDialogFragment(context, dialog, TAG)) {
            return null;
        }

        return dialog;
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // get the LayoutInflater for inflating the customized view
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.report_dialog, null);

        final TextView title = (TextView) dialogView.findViewById(R.id.report_title);
        TextView wordTitle = (TextView) dialogView.findViewById(R.id.report_word_text);
        TextView word = (TextView) dialogView.findViewById(R.id.report_word);
        final TextView commentCount = (TextView) dialogView.findViewById(R.id.report_comment_count);
        final EditText comment = (EditText) dialogView.findViewById(R.id.report_comment);
        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates the counter on every change, e.g. 12 typed characters show "12/100";
                // with Locale.getDefault the digits follow the device locale.
                commentCount.setText(String.format(Locale.getDefault(),
                        "%d/100", s.length()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        FontUtils.applyTypefaceRes(title, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(wordTitle, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(comment, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(commentCount, R.string.font_title, getActivity());
        FontUtils.applyTypefaceRes(word, R.string.font_title, getActivity());

        title.setText(R.string.report_title);
        wordTitle.setText(R.string.report_word);
        word.setText(getWord());

        builder.setTitle(R.string.report_dialog_title);
        builder.setFontPath("Fonts4000/koodak.otf");
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.pr_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.pr_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment may be empty and is passed exactly as typed, along with the word and
                // id from the arguments.
                String commentText = comment.getText().toString();
                // listener is null once dismiss has run, so a click after dismissal reaches no
                // activity.
                if (listener != null) {
                    listener.onReportSubmitted(commentText, getWord(),
                            getWordId());
                }

                dismiss();
            }
        });
        return builder;
    }

    private String getWordId() {
        if (getArguments() != null) {
            return getArguments().getString("word_id");
        }
        // Without arguments the id is "0" and the word empty, so build and submit still run.
        return "0";
    }

    private String getWord() {
        if (getArguments() != null) {
            return getArguments().getString("word");
        }
        return "";
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Attaching to an activity without ReportListener fails at once with ClassCastException.
        if (!(activity instanceof ReportListener)) {
            throw new ClassCastException(activity + " must implemenet onButtonClick");
        }

        listener = (ReportListener) activity;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared after super.dismiss so the dismissed dialog keeps no reference to the activity,
        // and the submit handler skips the callback.
        listener = null;
    }

    public interface ReportListener {
        void onReportSubmitted(String comment, String word, String wordID);
    }
}
