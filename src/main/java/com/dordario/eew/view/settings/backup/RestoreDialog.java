/*
 * Asks which parts to restore or reset through two check boxes and reports the choice to a
 * RestoreListener. show stores the list position and the reset flag in the arguments.
 * onActivityCreated picks the listener, and build reads the flag to choose the title. The positive
 * button sends the check-box states as a 0/1 array together with the stored position.
 */
package com.dordario.eew.view.settings.backup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class RestoreDialog
	extends SimpleDialogFragment {

	public static String dialogTag = "set_interval";

	public static RestoreDialog show(FragmentActivity context, 
			int position, boolean isReset) {
		RestoreDialog restoreDialog = new RestoreDialog();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putBoolean("reset", isReset);
		restoreDialog.setArguments(args);
		if (!AppUtils.showDialogFragment(context, restoreDialog, dialogTag)) 	
			return restoreDialog;
		 else 	
			return null;
	}

	private RestoreListener listener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The target fragment is preferred and the activity is the fallback. If neither implements
		// RestoreListener, the listener stays null and the positive button only dismisses.
		Fragment target = getTargetFragment();
		if (target instanceof RestoreListener)
			listener = (RestoreListener) target;
		else if (getActivity() instanceof RestoreListener)
			listener = (RestoreListener) getActivity();		
	}
	
	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.restore_dialog, null);
						
		final CheckBox progressCheck = (CheckBox)view.findViewById(R.id.progress_cb);
		final CheckBox editsCheck = (CheckBox)view.findViewById(R.id.edits_cb);
		// The arguments are expected to come from show. The reset flag defaults to false, which
		// selects the restore title.
		final boolean isReset = getArguments().getBoolean("reset",false);
		
		// a click on a whole row toggles its check box
		View.OnClickListener onClick = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
	            switch (v.getId()) {
	            case R.id.progress_layout:
	                progressCheck.performClick();
	                break;
	            case R.id.edits_layout:
	                editsCheck.performClick();
	                break;
	            }			
			}
		};
				
		view.findViewById(R.id.progress_layout).setOnClickListener(onClick);
		view.findViewById(R.id.edits_layout).setOnClickListener(onClick);
		
		if (isReset)
			builder.setTitle(R.string.reset_db_title);		
		else
			builder.setTitle(R.string.restore_option);
		
		builder.setFontPath("Fonts4000/koodak.otf");
		builder.setView(view);
		builder.setPositiveButton(R.string.pr_set,
				new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						if (listener != null) {
							// Index 0 holds the progress box and index 1 the edits box, each as 1
							// when checked and 0 otherwise. For example, only edits checked gives
							// {0, 1}.
							int[] options = new int[] { progressCheck.isChecked() ? 1 : 0,
									editsCheck.isChecked() ? 1 : 0};

							// A missing position argument arrives at the listener as -1.
							listener.onRestore(options, 
									getArguments().getInt("position", -1), isReset);
						}
						dismiss();
					}
				});
		builder.setNegativeButton(R.string.pr_cancel,
				new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		return builder;
	}

	public interface RestoreListener {
		void onRestore(int[] options,int position, boolean isReset);
	}

}
