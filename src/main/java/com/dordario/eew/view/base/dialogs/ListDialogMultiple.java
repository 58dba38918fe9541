/*
 * Shows a multi-select list with Set and Cancel buttons, taking "title", "entries" and "key" from
 * the bundle given to newInstance. MultiChoiceAdapter owns the Boolean array of checked states. It
 * loads that array from AppPreferences under the key when built, and each checkbox's change
 * listener updates it. Set passes the array to the listener; Cancel only dismisses. A tap anywhere
 * in a row is forwarded to its checkbox, so row taps and box taps share one toggle path.
 */
package com.dordario.eew.view.base.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;

import java.util.Arrays;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/*
 * DialogFragment for showing a list of choices that can be selected by user.
 * The checked items are reported to the target fragment or the activity
 * if either implements OnSelectionListener.
 * 
 * Layout file in R.layout.list_multiple_choice, R.id.List_dialog_row_text_view
 * Should be changed if there were changes in layout file
 */

public class ListDialogMultiple extends SimpleDialogFragment {

	public static String dialogTag = "list_multiple";
	/**
	 * Resolved in onActivityCreated; while null, Set just dismisses without reporting.
	 */
	private OnSelectionListener listener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Fragment f = getTargetFragment();
		
		// The target fragment wins over the activity when both implement the interface.
		if (f instanceof OnSelectionListener) {
			listener = (OnSelectionListener) f;
		} else if (getActivity() instanceof OnSelectionListener) {
			listener = (OnSelectionListener) getActivity();
		}
	}

	public interface OnSelectionListener {
		/**
		 * checkedItems has one slot per entry index, true where ticked; the adapter's own array
		 * reference is what gets passed.
		 */
		public void onSelectionConfirmed (Boolean[] checkedItems, String id);
	}
	
	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		builder.setTitle(getTitle());
		builder.setFontPath("Fonts4000/koodak.otf");
		final MultiChoiceAdapter adapter = new MultiChoiceAdapter(getActivity(), R.layout.list_multiple_choice, R.id.List_dialog_row_text_view,
				getEntries(), getKey());		
		// Passed with no item click listener, since each row handles its own taps in getView.
		builder.setItems(adapter, -1, null);
		
		builder.setPositiveButton(R.string.pr_set, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (listener != null) {
					// Reports the array as it stands at the moment Set is pressed, including
					// toggles on rows scrolled out of view.
					listener.onSelectionConfirmed(adapter.checkedItems, getKey());
				}
				
				dismiss();
			}
			
		});
		builder.setNegativeButton(R.string.pr_cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();			
			}
		});

		return builder;
	}

	@Override
	protected String getTitle() {
		return getArguments().getString("title");
	}
	
	private String getKey() {
		return getArguments().getString("key");
	}
	
	private String[] getEntries() {
		return getArguments().getStringArray("entries");
	}

	/**
	 * Adds "cancelable_oto" to the caller's bundle, then returns the fragment only when
	 * AppUtils.showDialogFragment returns false, and null otherwise.
	 */
	public static ListDialogMultiple newInstance(FragmentActivity activity, Bundle b) {

		ListDialogMultiple frag = new ListDialogMultiple();
		b.putBoolean("cancelable_oto", true);
		frag.setCancelable(true);
		frag.setArguments(b);

		if (!AppUtils.showDialogFragment(activity, frag, dialogTag))
			return frag;
		else
			return null;
	}

	private static class MultiChoiceAdapter extends ArrayAdapter<String> {

		private String prefKey;
		private AppPreferences selectionStore;
		private Context context;
		/**
		 * Indexed by row position; public so the Set button handler in the enclosing dialog can
		 * read it.
		 */
		public Boolean[] checkedItems;

		public MultiChoiceAdapter(Context context, int layoutId, int textViewId, String[] entries, String prefKey) {
			super(context, layoutId, textViewId, entries);
			this.context = context;
			this.prefKey = prefKey;
			this.selectionStore = new AppPreferences(context);
			// Read from the store once, so toggles survive a rebind; with nothing stored every box
			// starts unchecked.
			checkedItems = selectionStore.readBooleanArray(prefKey);
			// A fresh array is sized from entries, one slot per row, and filled with false so no
			// slot is null when unboxed in getView.
			if (checkedItems == null) {
				checkedItems = new Boolean[entries.length];
				Arrays.fill(checkedItems, false);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			String item = getItem(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.list_multiple_choice, parent, false);
				holder.rowLayout = convertView.findViewById(R.id.List_dialog_row_layout);
				holder.titleView = (TextView) convertView.findViewById(R.id.List_dialog_row_text_view);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.List_dialog_row_check_box);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleView.setText(item);
			FontUtils.applyTypefaceRes(holder.titleView, R.string.font_title, context);

			// Final copy so the anonymous listeners can capture it; they act on this row's views
			// for the position bound in this call.
			final ViewHolder capturedHolder = holder;
			// Row taps go through performClick, so the box toggles and fires its change listener
			// just as a direct tap would.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					capturedHolder.checkBox.performClick();
				}
			});


			// The listener of the position this row showed before must not take the new state.
			holder.checkBox.setOnCheckedChangeListener(null);
			if (checkedItems != null) {

				// Set while no listener is attached, so this programmatic change writes nothing
				// back to the array.
				holder.checkBox.setChecked(checkedItems[position]);

			} else {

				holder.checkBox.setChecked(false);

			}

			// Captures this call's position; rebinding a recycled row replaces the listener, so a
			// toggle updates only the slot of the row now shown, e.g. a row rebound from position
			// 0 to 5 writes checkedItems[5].
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					checkedItems[position] = capturedHolder.checkBox.isChecked();
				}

			});

			return convertView;
		}

		private static class ViewHolder {
			View rowLayout;
			TextView titleView;
			CheckBox checkBox;
		}

	}

}
