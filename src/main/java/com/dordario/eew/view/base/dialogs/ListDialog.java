/*
 * Shows a single-choice list dialog whose title, entries and preference key come from the bundle
 * given to newInstance under "title", "entries" and "key", with an optional "translate_dialog"
 * flag. onActivityCreated resolves the listener, checking the target fragment first. build then
 * wires a row click either to that listener or to a preference write, and dismisses the dialog.
 * SingleChoiceAdapter checks the row whose index is stored as an int under the same key in the
 * default shared preferences, so a stored choice is what the radio buttons show when rows are
 * drawn again.
 */
package com.dordario.eew.view.base.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/*
 * DialogFragment for showing a list of choices that can be selected by user.
 * The choice is reported to the target fragment or the activity if either
 * implements OnChoiceListener; otherwise, for translate dialogs, it is saved
 * to the default shared preferences under the dialog's key.
 * 
 * Layout file in R.layout.list_onechoice, R.id.List_dialog_row_text_view
 * Should be changed if there were changes in layout file
 */

public class ListDialog extends SimpleDialogFragment {
	
	/**
	 * Tag under which newInstance hands the dialog to AppUtils.showDialogFragment; it is a static
	 * field shared by every instance.
	 */
	public static String dialogTag = "list";
	/**
	 * Null unless onActivityCreated found an OnChoiceListener; while null, a click either writes
	 * the preference or only dismisses.
	 */
	private OnChoiceListener listener;
	private SharedPreferences prefs;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The target fragment wins over the activity, so a fragment set as target gets the choice
		// even when the host activity also implements the interface.
		Fragment f = getTargetFragment();
		if (f instanceof OnChoiceListener) {
			listener = (OnChoiceListener) f;
		} else if (getActivity() instanceof OnChoiceListener) {
			listener = (OnChoiceListener) getActivity();
		}
	}

	public interface OnChoiceListener {
		/**
		 * choice is the zero-based row position clicked; id is the "key" argument, so one listener
		 * can tell several dialogs apart.
		 */
		public void onChoiceSelected (int choice, String id);
	}
	
	/**
	 * Adds "cancelable_oto" to the caller's own bundle, then returns the fragment only when
	 * AppUtils.showDialogFragment returns false, and null otherwise.
	 */
	public static ListDialog newInstance(FragmentActivity activity, Bundle b) {
		
		ListDialog frag = new ListDialog();
		b.putBoolean("cancelable_oto", true);
		frag.setCancelable(true);
		frag.setArguments(b);

		if (!AppUtils.showDialogFragment(activity, frag, dialogTag))
			return frag;
		else
			return null;
	}
	
	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		// Kept in a field for the click handler below, which runs after build has returned.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		builder.setTitle(getTitle());
		builder.setFontPath("Fonts4000/koodak.otf");
		
		// Read once into a final local so the anonymous click listener can capture it; a missing
		// flag means no preference write.
		final boolean translate = getArguments().getBoolean("translate_dialog", false);
		
		final SingleChoiceAdapter adapter = new SingleChoiceAdapter(getActivity(), R.layout.list_onechoice,
				R.id.List_dialog_row_text_view, getEntries(), getKey());

		// With a listener the choice goes only to it; the preference is written only when there is
		// no listener and the flag is set, e.g. clicking row 2 of a translate dialog with no
		// listener stores 2 under the key.
		builder.setItems(adapter, 0, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

				if (listener != null) {
					listener.onChoiceSelected(position, getKey());
				} else if (translate) {
					prefs.edit().putInt(getKey(), position).apply();
				}

				// Redraws the rows, which re-read the stored index in getView, before the dialog
				// is dismissed.
				adapter.notifyDataSetChanged();

				ListDialog.this.dismiss();
			}

		});
		return builder;
	}
	
	@Override
	protected String getTitle() {
		return getArguments().getString("title");
	}
	
	private String[] getEntries() {
		return getArguments().getStringArray("entries");
	}
	
	private String getKey() {
		return getArguments().getString("key");
	}
	
	private static class SingleChoiceAdapter extends ArrayAdapter<String> {
		
		private Context context;
		private SharedPreferences prefs;
		private String prefKey;
		/**
		 * Reassigned from preferences on each getView call, so every row drawn reflects the stored
		 * value at the time it is drawn.
		 */
		private int selectedIndex;
		
		public SingleChoiceAdapter(Context context, int layoutId, int textViewId, String[] entries, String prefKey) {
			super(context, layoutId, textViewId, entries);
			this.context = context;
			this.prefKey = prefKey;
			this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the holder cached in a recycled row's tag, so findViewById runs only when a
			// row is first inflated.
			ViewHolder holder = null;
			String item = getItem(position);
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.list_onechoice, parent, false);
				holder.titleView = (TextView) convertView.findViewById(R.id.List_dialog_row_text_view);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.List_dialog_row_radio_button);
				convertView.setTag(holder);		
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Defaults to 0, so with nothing stored the first entry appears selected.
			selectedIndex = prefs.getInt(prefKey, 0);

			holder.titleView.setText(item);
			FontUtils.applyTypefaceRes(holder.titleView, R.string.font_title, context);

			// Both branches are needed because a recycled row keeps the checked state of the
			// position it showed before.
			if (selectedIndex == position) {
				holder.radioButton.setChecked(true);
			} else {
				holder.radioButton.setChecked(false);
			}
						
			return convertView;
		}
		
		private static class ViewHolder {
			TextView titleView;
			RadioButton radioButton;
		}

	}
}
