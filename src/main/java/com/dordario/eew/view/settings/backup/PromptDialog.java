/*
 * Shows a one-field dialog for adding or editing a backup note and hands the typed text to the
 * host activity. show passes the backup file name in the "text" argument, and an empty or absent
 * name means "add" mode. onAttach captures the activity as the PromptListener. build wires the
 * field: a live length counter, removal of line breaks, and prefilling from the file name. The
 * positive button then calls onPromptEdit or onPromptAdd.
 */
package com.dordario.eew.view.settings.backup;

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

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.util.Locale;

public class PromptDialog extends SimpleDialogFragment {

	public static String dialogTag = "prompt_dialog";

	/**
	 * Returns the dialog only when AppUtils.showDialogFragment returns false; otherwise it returns
	 * null, so callers must check the result.
	 */
	public static PromptDialog show(FragmentActivity context, String fileName) {
		PromptDialog promptDialog = new PromptDialog();
		Bundle args = new Bundle();
		args.putString("text", fileName);
		promptDialog.setArguments(args);
		if (!AppUtils.showDialogFragment(context, promptDialog, dialogTag)) 	
			return promptDialog;
		 else 	
			return null;
	}

	private PromptDialog.PromptListener listener;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The hosting activity must implement PromptListener; any other host fails at attach time
		// with a ClassCastException rather than later on a button click.
		if (activity instanceof PromptDialog.PromptListener)
			listener = (PromptDialog.PromptListener) activity;
		else // Container Activity must implement interface
			throw new ClassCastException(activity.toString()
					+ " must implemenet PromptDialogInterface");
	}

	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		final String originalText;
		// Missing arguments are treated like an empty name, which puts the dialog in add mode.
		if (getArguments() != null)
			originalText = getArguments().getString("text", "");
		else
			originalText = "";
		
		View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.user_text_prompt_dialog, null);

		final EditText editText = (EditText) dialogView.findViewById(
				R.id.prompt_edit_text);
		final TextView countText = (TextView)dialogView.findViewById(R.id.prompt_text_count);
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The counter only displays the current length against 20, for example "7/20"; it
				// does not stop longer input.
				countText.setText(String.format(Locale.getDefault(),"%d/%d",s.length(),20));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{}
			
			@Override
			public void afterTextChanged(Editable text) {
				// the note is kept on a single line: remove every line break
			    for (int index = text.length(); index > 0; index--) {
			        // Scanning from the end means a removal only shifts characters already
			        // checked, so no line break is skipped. For example, "a\n\nb" becomes "ab".
			        if (text.subSequence(index - 1, index).toString().equals("\n")) {
			            text.replace(index - 1, index, "");
			        }
			    }
				
			}
		});
		
		final String prevName;
		if (!originalText.isEmpty()) {
			// the note follows a fixed-length prefix of 18 characters in the file name
			String name = new File(originalText).getName();
			// Names of 18 characters or fewer give an empty note. A 22-character name yields its
			// last 4 characters as the note.
			prevName = name.length() > 18 ? name.substring(18) : "";
			editText.setText(prevName);
			builder.setTitle(R.string.edit_backup_note);
		}
		else
			builder.setTitle(R.string.add_backup_note);
		
		builder.setFontPath("Fonts4000/koodak.otf");
		builder.setView(dialogView);
		builder.setNegativeButton(R.string.pr_cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		builder.setPositiveButton(R.string.pr_set,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							// The mode chosen at build time decides the callback: an edit passes
							// the original file name along with the new text.
							if (!originalText.isEmpty())
								listener.onPromptEdit(originalText, editText.getText().toString());
							else
								listener.onPromptAdd(editText.getText().toString());	
						}
						dismiss();
					}
				});
		return builder;
	}

	public interface PromptListener {
		void onPromptEdit(String fileName, String userText);
		void onPromptAdd(String userText);
	}

}
