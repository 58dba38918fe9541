/*
 * Shows a dialog for editing one word card. The word is displayed, and its type, pronunciation,
 * meaning, example and note are editable fields prefilled from an EditedWord in the arguments.
 * Submitting copies the field texts into a new EditedWord and passes it with the word id to the
 * host's EditWordListener, while deleting passes only the id. onAttach sets that listener from the
 * hosting context and rejects hosts that do not implement it.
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
import com.dordario.eew.view.widgets.CustomTextView;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.Locale;

public class EditWordDialog extends SimpleDialogFragment {

    private EditWordListener listener;
    public static String DIALOG_TAG = "edit_card";

    /**
     * The id and model travel in the arguments bundle, so EditedWord must be Serializable. Returns
     * null when AppUtils.showDialogFragment reports true, otherwise the new fragment.
     */
    public static EditWordDialog newInstance(FragmentActivity activity, int wordID, EditedWord wordModel) {
        EditWordDialog frag = new EditWordDialog();
        Bundle args = new Bundle();
        args.putInt("word_id", wordID);
        args.putSerializable("word_model", wordModel);
        frag.setArguments(args);
        if (AppUtils.showDialogFragment(activity, frag, DIALOG_TAG))
            return null;
        else
            return frag;
    }

    @Override
    protected eu.inmite.android.lib.dialogs.BaseDialogFragment.Builder build(eu.inmite.android.lib.dialogs.BaseDialogFragment.Builder builder) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View editCardLayout = inflater.inflate(R.layout.edit_card, null);

        final EditText type = (EditText) editCardLayout.findViewById(R.id.edit_card_type);
        final EditText phonetic = (EditText) editCardLayout.findViewById(R.id.edit_card_phonetic);
        final EditText mean = (EditText) editCardLayout.findViewById(R.id.edit_card_mean);
        final EditText example = (EditText) editCardLayout.findViewById(R.id.edit_card_example);
        final EditText note = (EditText) editCardLayout.findViewById(R.id.edit_card_note);

        final CustomTextView word = (CustomTextView) editCardLayout.findViewById(R.id.edit_card_word);
        final TextView typeCount = (TextView) editCardLayout.findViewById(R.id.edit_card_type_count);
        final TextView phoneticCount = (TextView) editCardLayout.findViewById(R.id.edit_card_phonetic_count);
        final TextView meaningCount = (TextView) editCardLayout.findViewById(R.id.edit_card_mean_count);
        final TextView exampleCount = (TextView) editCardLayout.findViewById(R.id.edit_card_exam_count);

        // Watchers are attached before the fields are prefilled, so the setText calls below
        // already fill each counter. A watcher only displays the limit and does not trim the text.
        type.addTextChangedListener(new CharCountWatcher(typeCount, 8));
        phonetic.addTextChangedListener(new CharCountWatcher(phoneticCount, 20));
        mean.addTextChangedListener(new CharCountWatcher(meaningCount, 128));
        example.addTextChangedListener(new CharCountWatcher(exampleCount, 256));

        // Without arguments the defaults are an empty model and id 0. If the bundle lacks a model,
        // getSerializable gives null and the fields stay blank.
        EditedWord currentWord = new EditedWord();
        int wordID = 0;
        if (getArguments() != null) {
            currentWord = (EditedWord) getArguments().getSerializable("word_model");
            wordID = getArguments().getInt("word_id");
        }
        if (currentWord != null) {
            word.setText(currentWord.word);
            type.setText(currentWord.type);
            phonetic.setText(currentWord.pronounce);
            mean.setText(currentWord.meaning);
            example.setText(currentWord.exampleMeaning);
            note.setText(currentWord.note);
        }

        builder.setTitle(R.string.edit_card_title);
        builder.setFontPath("Fonts4000/koodak.otf");

        builder.setView(editCardLayout);

        // The id is copied into a final local so the anonymous button listeners can capture it.
        final int id = wordID;
        builder.setNegativeButton(R.string.edit_card_delete, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWordDeleted(id);
                }
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.pr_submit, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh model is built from the fields; its word is left unset.
                final EditedWord editedWord = new EditedWord();
                editedWord.type = type.getText().toString();
                editedWord.pronounce = phonetic.getText().toString();
                editedWord.meaning = mean.getText().toString();
                editedWord.exampleMeaning = example.getText().toString();
                editedWord.note = note.getText().toString();

                if (listener != null) {
                    listener.onWordSubmitted(id, editedWord);
                }
                // The dialog closes whether or not a listener is present.
                dismiss();
            }
        });
        builder.setNeutralButton(R.string.pr_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return builder;
    }

    /**
     * The host must implement EditWordListener; otherwise attaching fails with ClassCastException.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof EditWordListener) {
            listener = (EditWordListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet EditCardInterface");
        }
    }

    /**
     * Keeps a counter TextView in step with an EditText as "length/max". For example, typing
     * "noun" into the type field, whose max is 8, shows "4/8".
     */
    private static class CharCountWatcher implements TextWatcher {

        private TextView counterView;
        private int maxLength;

        private CharCountWatcher(TextView textView, int length) {
            counterView = textView;
            maxLength = length;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Formatting with the default locale renders the digits for the user's language.
            counterView.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), maxLength));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Both calls receive the id from newInstance, or 0 when no arguments were set.
     */
    public interface EditWordListener {
        void onWordSubmitted(int wordID, EditedWord word);

        void onWordDeleted(int wordID);
    }
}
