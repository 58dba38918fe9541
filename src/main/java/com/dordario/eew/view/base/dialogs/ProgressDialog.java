/*
 * Shows a progress dialog from the progress_dialog layout: a tinted spinner or a horizontal bar,
 * chosen by the "method" argument, with a message from the "message" string resource. newInstance
 * stores those arguments and the cancelable flag before showing, since build reads both. If the
 * dialog is built non-cancelable, a Handler task makes it cancelable after 40 seconds, and
 * onDismiss removes that task. setProgress and setMessage act on the views that build assigned.
 */
package com.dordario.eew.view.base.dialogs;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import app.logging.AppLogger;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.Date;

public class ProgressDialog extends SimpleDialogFragment {

	
	public static String dialogTag = "progress";
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed it.
	 */
	private Handler handler = new Handler();
	/**
	 * Kept so onDismiss can remove exactly this callback; stays null for a dialog built
	 * cancelable.
	 */
	private Runnable enableCancelTask;
	private		ProgressBar progressBar;
	private		TextView messageView;
	private long createdAt;
	
	@Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		LayoutInflater inflater = LayoutInflater.from(getActivity()); 
        View v = inflater.inflate(R.layout.progress_dialog, null);
        ProgressBar spinnerBar = (ProgressBar) v.findViewById(R.id.dialog_progressbar);
        progressBar = (ProgressBar) v.findViewById(R.id.dialog_horizontal_progressbar);
        // Only one bar stays visible: indeterminate hides the horizontal bar and tints the spinner
        // with app_base_red via MULTIPLY; determinate hides the spinner.
        if (isIndeterminate()) {
        	progressBar.setVisibility(View.GONE);
        	spinnerBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.app_base_red), PorterDuff.Mode.MULTIPLY);
        } else {
        	spinnerBar.setVisibility(View.GONE);
        }
        messageView = (TextView) v.findViewById(R.id.dialog_progress_msg);
        FontUtils.applyTypefaceRes(messageView, R.string.font_title, getActivity());
        // -1 comes back only when there are no arguments, and then the layout's own text is left
        // in place.
        if (getMessageResId() != -1)
        	messageView.setText(getMessageResId());

        builder.setFontPath("Fonts4000/koodak.otf");
        builder.setView(v, 0, 0, 0, 0);
        
        // A non-cancelable dialog becomes cancelable after 40 seconds
        if(!isCancelable()) {
        	enableCancelTask = new Runnable() {
				@Override
				public void run() {
					setCancelable(true);
				}
			};
			// 40000 ms is the 40 second delay; a cancelable dialog never reaches this line.
			handler.postDelayed(enableCancelTask, 40000);
        }

        return builder;
    }
	
	private boolean isIndeterminate() {
		// No arguments counts as indeterminate, matching the default used by the shorter
		// newInstance overloads.
		if (getArguments() == null || getArguments().getBoolean("method"))
			return true;
		else 
			return false;
	}
	
	private int getMessageResId() {
		if (getArguments() != null)
			return getArguments().getInt("message");
		else 
			return -1;
	}
	
	/**
	 * Does nothing until the view is built, since progressBar is only assigned when build runs.
	 */
	public void setProgress(int progress) {
		if (progressBar != null)
			progressBar.setProgress(progress);
	}
	
	/**
	 * Like setProgress, a call made before build has run is dropped.
	 */
	public void setMessage(String message) {
		if (messageView != null)
			messageView.setText(message);
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		try {
			// Skipped when no timer was scheduled; otherwise the pending task is removed so it
			// cannot call setCancelable after dismissal.
			if (handler != null && enableCancelTask != null)
				handler.removeCallbacks(enableCancelTask);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		
	}
	
	/**
	 * Defaults to an indeterminate, cancelable dialog, so no timer is scheduled.
	 */
	public static ProgressDialog newInstance(FragmentActivity activity, int messageResId) {
		return newInstance(activity, messageResId, true);
	}

	public static ProgressDialog newInstance(FragmentActivity activity, int messageResId, boolean isIndeterminate) {
		return newInstance(activity, messageResId, isIndeterminate, true);
	}
	
	public static ProgressDialog newInstance(FragmentActivity activity, int messageResId, boolean isIndeterminate, boolean isCancelable) {

		ProgressDialog frag = new ProgressDialog();
		
		Bundle b = new Bundle();
		b.putInt("message", messageResId);
		b.putBoolean("method", isIndeterminate);
		frag.setArguments(b);
		
		// Must be set before the dialog is built, because build checks isCancelable() to decide
		// whether to schedule the timer.
		frag.setCancelable(isCancelable);

		// The fragment is returned, with createdAt set, only when AppUtils.showDialogFragment
		// returns false; otherwise the result is null.
		if (!AppUtils.showDialogFragment(activity, frag, dialogTag)) {
			frag.createdAt = new Date().getTime();
			return frag;
		} else
			return null;
	}
}
