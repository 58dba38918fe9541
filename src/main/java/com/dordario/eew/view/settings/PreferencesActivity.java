/*
 * Builds a settings screen of three sections by calling PreferenceAdapter.getView once per row and
 * adding each row to a fixed LinearLayout. Row clicks and long clicks go through
 * PreferenceListener, which opens list dialogs, pickers, help dialogs or other screens. Answers
 * come back through the dialog listener interfaces, routed by preference key or by the request
 * code carried in the dialog's Bundle, and are written to the default SharedPreferences. Zip
 * installs and moving the app folder run on the RxJava io scheduler and report on the main thread
 * through Crouton messages and a ProgressDialog. The activity's prefs, editor, directoryChooser
 * and progressDialog fields are shared across these callbacks.
 */
package com.dordario.eew.view.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordario.eew.EssentialEnglishWords;
import com.dordario.eew.R;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.AudioFiles;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.util.UriPathResolver;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.base.dialogs.ListDialog;
import com.dordario.eew.view.base.dialogs.ListDialogMultiple;
import com.dordario.eew.view.base.dialogs.ProgressDialog;
import com.dordario.eew.view.settings.backup.BackupActivity;
import com.dordario.eew.view.settings.deleteSounds.DeleteSoundsActivity;
import com.dordario.eew.view.settings.directoryChooser.DirectoryChooserConfig;
import com.dordario.eew.view.settings.directoryChooser.DirectoryChooserFragment;
import com.dordario.eew.view.settings.statistics.StatisticsActivity;
import com.dordario.eew.view.settings.update.UpdateDatabaseActivity;
import com.dordario.eew.view.widgets.CustomTextView;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sqlcipher.database.SQLiteException;

/**
 * Implements every dialog callback itself, so each answer lands in this class and is told apart by
 * the key or the request_code in its Bundle.
 */
public class PreferencesActivity extends BaseActivity implements ListDialog.OnChoiceListener,
		ListDialogMultiple.OnSelectionListener, DirectoryChooserFragment.DirectoryChooserListener,
		eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener, ISimpleDialogListener
{
	/**
	 * Builds the rows of one settings section and binds their click, long-click and checkbox
	 * handlers; the rows are added to a LinearLayout directly instead of a ListView.
	 */
	public static class PreferenceAdapter extends ArrayAdapter<String>
	{
		/**
		 * Index 0-1 serve general rows 0-1, index 2-4 serve method rows 3-5 in the checkbox
		 * listener below; the same strings are read back in onCreate to set the initial checks.
		 */
		private String[] keys = new String[] { "95N9yYNJHWBcHWemaTKy", "djk20zxKksS", "m3EjHbfaSuLpZji7S6bb", "atZlsmrs9RqD",
				"Jv9fLfFCg0VQ" };
		/**
		 * One entry per row: 0 or 1 marks a checkbox row and its initial state, any value above 1
		 * hides the checkbox. It must be at least as long as the row array, or getView throws on
		 * the index.
		 */
		private Integer[] defaults;
		private String[] summaries;
		/**
		 * Grows by one box for each checkbox row, in the order getView is called. The activity's
		 * listener indexes it by row, so getView must run once per row in ascending order, as
		 * onCreate does.
		 */
		private List<CheckBox> checkBoxes;
		private int layoutId;
		/**
		 * Set only when general row 8 is built; until then setSummaryText has nothing to update
		 * and does nothing.
		 */
		private TextView summaryView;
		private final SharedPreferences prefs;
		/**
		 * Shared by every getView call, so after building it refers to the last row's views only.
		 */
		private ViewHolder holder;
		private PreferenceListener listener;

		public PreferenceAdapter(Context context, int resource, int textViewResourceId, String[] objects, String[] summaries, Integer[] defaults, int containerId, PreferenceListener listener)
		{
			super(context, resource, textViewResourceId, objects);
			this.summaries = summaries;
			this.defaults = defaults;
			// The field keeps the container id, not the text view id passed as textViewResourceId. It picks
			// the key table and tells the listener which section was clicked.
			this.layoutId = containerId;
			this.listener = listener;

			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			checkBoxes = new ArrayList<>();
		}

		void setSummaryText(String text) {
			if (summaryView != null) {
				summaryView.setText(text);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			String item = getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.preferences_row, parent, false);
				
				holder.layout = convertView.findViewById(R.id.preference_layout);
				holder.divider = convertView.findViewById(R.id.preference_divider);
				holder.title = (CustomTextView) convertView.findViewById(R.id.preference_title);
				holder.summary = (CustomTextView) convertView.findViewById(R.id.preference_summary);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.preference_checkbox);
				holder.checkBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);
				// Row state comes from defaults at build time: 1 shows checked, 0 unchecked.
				holder.checkBox.setChecked(defaults[position] == 1);
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The key is picked from the section and row captured when the row was
						// built; for example method row 4 maps to keys[3].
						String key = "";
						switch (layoutId) {
						case R.id.preference_general_layout:
							if (position == 0) {
								key = keys[0];
							} else if (position == 1) {
								key = keys[1];
							}
							break;
						case R.id.preference_method_layout:
							switch (position) {
							case 3:
								key = keys[2];
								break;
							case 4:
								key = keys[3];
								break;
							case 5:
								key = keys[4];
								break;
							}
						}
						// apply() writes asynchronously; each toggle, including one fired by
						// performClick from the activity, is saved here.
						prefs.edit().putBoolean(key, isChecked).apply();
					}
				});
				holder.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if (listener != null) {
							listener.onItemClicked(checkBoxes, layoutId, position);
						}
					}
				});
				holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						listener.onItemHelpRequested(layoutId, position);
						// Consumed, so the release does not also click the row.
						return true;
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(item);
			holder.summary.setText(summaries[position]);
			// General row 8 shows the saved app folder, or the default label when no path is
			// stored, and keeps its summary view for later updates.
			if (layoutId == R.id.preference_general_layout && position == 8) {
				String currentPath = prefs.getString("z4qwxyM79U62FcQBbB8c", null);
				String pathText = null;
				if (currentPath == null) {
					pathText = getContext().getString(R.string.defult);
				} else {
					pathText = currentPath;
				}
				holder.summary.setText(String.format("%s | %s\n%s", getContext().getString(R.string.setting_set_path_details), getContext().getString(R.string.current_path),
						pathText));
				summaryView = holder.summary;
			}
			holder.checkBox.setVisibility(View.GONE);
			// A value of 2 hides the box; a value of 0 or 1 shows it and adds it to checkBoxes,
			// which gives the activity its box for that row.
			if (defaults[position] <= 1) {
				holder.checkBox.setVisibility(View.VISIBLE);
				checkBoxes.add(holder.checkBox);
			}
			// The last row drops its divider so the section has no trailing line.
			if (position == getCount() - 1) {
				holder.divider.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder
		{
			View layout;
			View divider;
			CheckBox checkBox;
			CustomTextView title;
			CustomTextView summary;
		}
	}

	private ProgressDialog progressDialog;
	private PreferenceAdapter generalAdapter;
	private PreferenceAdapter methodAdapter;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private DirectoryChooserFragment directoryChooser;
	/**
	 * Receives row clicks from all three adapters; layoutId says which section, position which
	 * row.
	 */
	private PreferenceListener listener = new PreferenceListener() {

		@Override
		public void onItemClicked(List<CheckBox> checkBoxes, int layoutId, int position)
		{
			CheckBox checkBox;
			Bundle args = new Bundle();
			switch (layoutId) {
			case R.id.preference_general_layout:
				switch (position) {
				case 0:
					// checkBoxes.get(0) is general row 0's box, since rows 0 and 1 are the only
					// checkbox rows there.
					if (checkBoxes != null) {
						checkBox = checkBoxes.get(0);
						// When the box is about to turn on, the choice dialog for "qk9sc91r15"
						// opens first; performClick then toggles the box, and the adapter's
						// listener saves the new state.
						if (!checkBox.isChecked()) {
							args.putStringArray("entries", getResources().getStringArray(R.array.pronounce_type));
							args.putString("title", getString(R.string.setting_autoplay_title));
							args.putString("key", "qk9sc91r15");
							ListDialog.newInstance(PreferencesActivity.this, args);
						}
						checkBox.performClick();
					}
					break;
				case 1:
					if (checkBoxes != null) {
						checkBox = checkBoxes.get(1);
						checkBox.performClick();
					}
					break;
				case 2:
					FontSizePickerDialog.newInstance(PreferencesActivity.this);
					break;
				case 3:
					args.putStringArray("entries", getResources().getStringArray(R.array.screens));
					args.putString("title", getString(R.string.Setting_screen));
					args.putString("key", "NEzrh4wLh3tZ");
					ListDialog.newInstance(PreferencesActivity.this, args);
					break;
				case 4:
					// A null return means the picker could not be shown, so only a retry message
					// appears.
					if (AlarmPicker.newInstance(PreferencesActivity.this) == null) {
						Crouton.makeText(PreferencesActivity.this, R.string.close_try_again, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DURATION_SHORT).show();
					}
					break;
				case 5:
					args.putStringArray("entries", getResources().getStringArray(R.array.start_btn));
					args.putString("title", getString(R.string.setting_start_title));
					args.putString("key", "PKKIdE1QJczGE9T");
					ListDialog.newInstance(PreferencesActivity.this, args);
					break;
				// files installing
				case 6:
					// Request codes 41 and 51 come back in onActivityResult, where 41 installs
					// into the sounds folder and 51 into the files folder.
					Intent soundsPickerIntent = AppUtils.createFilePickerIntent("application/zip");
					startActivityForResult(Intent.createChooser(soundsPickerIntent, getString(R.string.choose_file)),
							41);
					break;
				case 7:
					Intent filesPickerIntent = AppUtils.createFilePickerIntent("application/zip");
					startActivityForResult(Intent.createChooser(filesPickerIntent, getString(R.string.choose_file)),
							51);
					break;
				case 8:
					// The edit field starts with the saved folder, or StorageUtils.appDir when
					// none is stored.
					String appDirectory = prefs.getString("z4qwxyM79U62FcQBbB8c", StorageUtils.appDir);
					Bundle extras = new Bundle();
					extras.putString("hint", getString(R.string.setting_set_path_title));
					extras.putString("message", getString(R.string.setting_set_path_msg));
					extras.putString("positive", getString(R.string.pr_set));
					extras.putString("negative", getString(R.string.setting_set_path_external));
					extras.putString("neutral", getString(R.string.file_browser));
					extras.putString("title", getString(R.string.setting_set_path_title));
					extras.putString("text", appDirectory);
					extras.putBoolean("filter", false);
					// Request code 7 routes the dialog answer back to onPositiveButtonClicked(Bundle),
					// onNegativeButtonClicked(Bundle) and onNeutralButtonClicked(Bundle). These handle the
					// typed path, the external storage help and the folder browser.
					extras.putInt("request_code", 7);
					EditTextDialog.newInstance(PreferencesActivity.this, extras);
					break;
				}
				break;
			case R.id.preference_method_layout:
				switch (position) {
				case 0:
					args.putStringArray("entries", getResources().getStringArray(R.array.question_type));
					args.putString("title", getString(R.string.setting_question_title));
					args.putString("key", "ZdcqukyhNlxR");
					ListDialog.newInstance(PreferencesActivity.this, args);
					break;
				case 1:
					args.putStringArray("entries", getResources().getStringArray(R.array.content_display_options));
					args.putString("title", getString(R.string.setting_content_display_title));
					args.putString("key", "6mP1gHAtDTyh");
					ListDialogMultiple.newInstance(PreferencesActivity.this, args);
					break;
				case 2:
					args.putStringArray("entries", getResources().getStringArray(R.array.show_translate_options));
					args.putString("title", getString(R.string.Setting_show_trans_title));
					args.putString("key", "2AQbB7wszuRP");
					ListDialogMultiple.newInstance(PreferencesActivity.this, args);
					break;
				case 3:
					// The interval help is shown once; the flag is saved right away, so later
					// clicks go straight to the toggle.
					if (!prefs.getBoolean("acczG9t4MPsOgzbs", false)) {
						SimpleDialogFragment.createBuilder(PreferencesActivity.this, getSupportFragmentManager()).setTitle(R.string.help).setCancelable(false).setNeutralButtonText(R.string.pr_close).setExtras(new Bundle())
								.setTag("prefs-interval-first").setFontPath("Fonts4000/koodak.otf")
								.setMessage(getString(R.string.setting_show_interval_help) + "\n" + getString(R.string.setting_show_interval_help2) + "\n"
										+ getString(R.string.setting_show_interval_help3))
								.show();
						prefs.edit().putBoolean("acczG9t4MPsOgzbs", true).apply();
					}
					// Method rows 3, 4 and 5 hold the only boxes in that section, so position
					// minus 3 gives index 0, 1 or 2; for example row 5 toggles checkBoxes.get(2).
					checkBox = checkBoxes.get(position - 3);
					checkBox.performClick();
					break;
				case 6:
					SetIntervalDialog.newInstance(PreferencesActivity.this);
					break;
				case 7:
					args.putStringArray("entries", getResources().getStringArray(R.array.download));
					args.putString("title", getString(R.string.setting_download_pic_title));
					args.putString("key", "Wh1SlPzP3JZk");
					ListDialog.newInstance(PreferencesActivity.this, args);
					break;
				case 8:
					args.putStringArray("entries", getResources().getStringArray(R.array.translate));
					args.putString("title", getString(R.string.setting_choose_trans_title));
					args.putString("key", "85v6E0xiQqmS");
					ListDialog.newInstance(PreferencesActivity.this, args);
					break;
				case 9:
					args.putStringArray("entries", getResources().getStringArray(R.array.start_btn));
					args.putString("title", getString(R.string.setting_today_title));
					args.putString("key", "ottO2RMA23QY2Es");
					ListDialog.newInstance(PreferencesActivity.this, args);
					break;
				// Reached for method rows 4 and 5, which use the same position-minus-3 mapping;
				// any exception from the lookup or the click is logged instead of thrown.
				default:
					if (checkBoxes != null) {
						try {
							checkBoxes.get(position - 3).performClick();
						} catch (Exception e) {
							app.logging.AppLogger.logException(e);
						}
					}
				}
				break;
			case R.id.preference_other_layout:
				switch (position) {
				case 0:
					// Each row here opens its own screen with the same slide transition.
					startActivity(new Intent(PreferencesActivity.this, StatisticsActivity.class));
					overridePendingTransition(R.anim.open_next, R.anim.close_main);
					break;
				case 1:
					startActivity(new Intent(PreferencesActivity.this, UpdateDatabaseActivity.class));
					overridePendingTransition(R.anim.open_next, R.anim.close_main);
					break;
				case 2:
					startActivity(new Intent(PreferencesActivity.this, BackupActivity.class));
					overridePendingTransition(R.anim.open_next, R.anim.close_main);
					break;
				case 3:
					startActivity(new Intent(PreferencesActivity.this, DeleteSoundsActivity.class));
					overridePendingTransition(R.anim.open_next, R.anim.close_main);
					break;
				}
				break;
			}
		}

		@Override
		public void onItemHelpRequested(int layoutId, int position)
		{
			// Every help dialog shares this base. The branches add the message and, for some rows,
			// a request code; codes 1 and 4 are handled in onPositiveButtonClicked(Bundle).
			SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(PreferencesActivity.this, getSupportFragmentManager()).setTitle(R.string.help).setNeutralButtonText(R.string.pr_close)
					.setExtras(new Bundle()).setTag("prefs-item-help").setFontPath("Fonts4000/koodak.otf");

			switch (layoutId) {
			case R.id.preference_general_layout:
				switch (position) {
				case 0:
					builder.setMessage(getString(R.string.setting_autoplay_help) + "\n" + getString(R.string.setting_autoplay_help2));
					break;
				case 1:
					builder.setMessage(R.string.setting_screen_on);
					break;
				case 2:
					builder.setMessage(R.string.Setting_font_size_help);
					break;
				case 3:
					builder.setMessage(R.string.Setting_screen_help);
					break;
				case 4:
					builder.setMessage(R.string.setting_notify_help);
					break;
				case 5:
					builder.setMessage(getString(R.string.setting_start_help));
					break;
				case 6:
					builder.setMessage(getString(R.string.setting_install_sound_help)).setPositiveButtonText(R.string.open_site).setRequestCode(1);
					break;
				case 7:
					builder.setMessage(getString(R.string.setting_install_pic_help)).setPositiveButtonText(R.string.open_site).setRequestCode(1);
					break;
				case 8:
					builder.setMessage(R.string.setting_set_path_help).setPositiveButtonText(R.string.manual_set).setRequestCode(2);
					break;
				}
				break;
			case R.id.preference_method_layout:
				switch (position) {
				case 0:
					builder.setMessage(R.string.setting_question_help);
					break;
				case 1:
					builder.setMessage(R.string.setting_content_display_help);
					break;
				case 2:
					builder.setMessage(getString(R.string.Setting_show_trans_help) + "\n" + getString(R.string.Setting_show_trans_help2));
					break;
				case 3:
					builder.setMessage(getString(R.string.setting_show_interval_help) + "\n" + getString(R.string.setting_show_interval_help2) + "\n"
							+ getString(R.string.setting_show_interval_help3));
					break;
				case 4:
					builder.setMessage(R.string.setting_reading_help);
					break;
				case 5:
					builder.setMessage(R.string.setting_today_repeat_help);
					break;
				case 6:
					builder.setMessage(R.string.Setting_set_interval_help);
					break;
				case 7:
					builder.setMessage(getString(R.string.setting_download_pic_help) + "\n" + getString(R.string.setting_download_pic_help_show_ans) + "\n"
							+ getString(R.string.setting_download_pic_help_auto) + "\n" + getString(R.string.setting_download_pic_help_no_dl));
					break;
				case 8:
					builder.setMessage(getString(R.string.setting_choose_trans_help) + "\n" + getString(R.string.setting_choose_trans_help2)).setNeutralButtonText(R.string.pr_close)
							.setPositiveButtonText(R.string.open_site).setRequestCode(4);
					break;
				case 9:
					builder.setMessage(R.string.setting_today_help);
					break;
				}
				break;
			case R.id.preference_other_layout:
				switch (position) {
				case 0:
					builder.setMessage(R.string.Setting_status_help);
					break;
				case 1:
					builder.setMessage(getString(R.string.setting_update_help) + "\n" + getString(R.string.setting_update_help2));
					break;
				case 2:
					builder.setMessage(getString(R.string.Setting_backup_help) + "\n" + getString(R.string.Setting_backup_help2));
					break;
				case 3:
					builder.setMessage(R.string.Setting_delete_sound_help);
					break;
				}
				break;
			}
			builder.show();
		}
	};

	/**
	 * The layout and drawerEnabled are set before BaseActivity's onCreate runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.preferences);
		drawerEnabled = false;
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();

		// The defaults arrays mark rows 0-1 of general and rows 3-5 of method as checkboxes, read
		// from the same keys the adapter writes; the other section has none.
		generalAdapter = new PreferenceAdapter(this, android.R.layout.simple_list_item_1, R.id.preference_title, getResources().getStringArray(R.array.preference_general),
				getResources().getStringArray(R.array.preference_general_sum),
				new Integer[] { prefs.getBoolean("95N9yYNJHWBcHWemaTKy", false) ? 1 : 0, prefs.getBoolean("djk20zxKksS", true) ? 1 : 0, 2, 2, 2, 2, 2, 2, 2 },
				R.id.preference_general_layout, listener);

		methodAdapter = new PreferenceAdapter(this, android.R.layout.simple_list_item_1, R.id.preference_title, getResources().getStringArray(R.array.preference_method),
				getResources().getStringArray(R.array.preference_method_sum),
				new Integer[] { 2, 2, 2, prefs.getBoolean("m3EjHbfaSuLpZji7S6bb", false) ? 1 : 0, prefs.getBoolean("atZlsmrs9RqD", false) ? 1 : 0,
						prefs.getBoolean("Jv9fLfFCg0VQ", false) ? 1 : 0, 2, 2, 2, 2 }, R.id.preference_method_layout, listener);

		PreferenceAdapter otherAdapter = new PreferenceAdapter(this, android.R.layout.simple_list_item_1, R.id.preference_title, getResources().getStringArray(
				R.array.preference_other), getResources().getStringArray(R.array.preference_other_sum), new Integer[] { 2, 2, 2, 2 }, R.id.preference_other_layout, listener);

		// getView is called directly with a null convertView, so every row is inflated once and
		// its handlers bound once, and checkBoxes fills in row order.
		LinearLayout layout = (LinearLayout) findViewById(R.id.preference_general_layout);
		for (int i = 0; i < generalAdapter.getCount(); i++) {
			layout.addView(generalAdapter.getView(i, null, layout));
		}
		layout = (LinearLayout) findViewById(R.id.preference_method_layout);
		for (int i = 0; i < methodAdapter.getCount(); i++) {
			layout.addView(methodAdapter.getView(i, null, layout));
		}
		layout = (LinearLayout) findViewById(R.id.preference_other_layout);
		for (int i = 0; i < otherAdapter.getCount(); i++) {
			layout.addView(otherAdapter.getView(i, null, layout));
		}
		// A stored 0 (or no value) means first visit; the help dialog is shown and the flag set to
		// 1 so it does not repeat.
		if (prefs.getInt("bfUJocUWlG5vdnqst0", 0) == 0) {
			showHelpDialog();
			editor.putInt("bfUJocUWlG5vdnqst0", 1).apply();
		}
	}

	/**
	 * Opens the general help dialog, used on first visit and from the help menu item.
	 */
	private void showHelpDialog() {
		// Request code 1 sends the dialog answer to onPositiveButtonClicked(Bundle), which opens the help screen.
		SimpleDialogFragment.createBuilder(PreferencesActivity.this, getSupportFragmentManager()).setTitle(R.string.help).setMessage(R.string.prefs_help_msg).setNeutralButtonText(R.string.pr_close).setPositiveButtonText(R.string.help)
				.setExtras(new Bundle()).setRequestCode(1).setTag("preferences-help").setFontPath("Fonts4000/koodak.otf").show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the zip pickers started by general rows 6 and 7; any other request goes to the
		// superclass.
		if (requestCode == 51 || requestCode == 41) {
			if (resultCode == RESULT_OK) {
				Uri selectedFile = data.getData();
				String path = null;
				try {
					// The path is resolved only on KitKat and later; on older systems it stays
					// null and the path error is shown.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						path = UriPathResolver.getPath(PreferencesActivity.this, selectedFile);
					}
				} catch (Exception e) {
					app.logging.AppLogger.logException(e);
					Crouton.makeText(this, R.string.path_error_detail, CroutonStyle.ALERT).show();
					return;
				}
				if (path != null && !path.isEmpty()) {
					String extension = UriPathResolver.getExtension(path);
					// The extension returned by UriPathResolver is compared with the dot included,
					// ignoring case, so ".ZIP" also passes.
					if (extension.compareToIgnoreCase(".zip") == 0) {
						try {
							Bundle extras = new Bundle();
							extras.putString("path", path);
							// The chosen path and the request code travel with the dialog, and
							// onPositiveButtonClicked(Bundle) starts the install for 41 or 51.
							SimpleDialogFragment.createBuilder(PreferencesActivity.this, getSupportFragmentManager()).setTitle(R.string.install_sound).setCancelable(false).setNegativeButtonText(R.string.pr_no).setPositiveButtonText(R.string.pr_yes)
									.setExtras(extras).setRequestCode(requestCode).setTag("install_zip").setFontPath("Fonts4000/koodak.otf")
									.setMessage(getResources().getString(R.string.install_title) + "\n" + getResources().getString(R.string.chosen_path) + "\n"
											+ prefs.getString("z4qwxyM79U62FcQBbB8c", StorageUtils.appDir)).show();
						} catch (Exception e) {
							// When the confirmation dialog cannot be built, the install starts at
							// once without asking, using the same folder choice as
							// onPositiveButtonClicked(Bundle).
							String destination = requestCode == 41 ? StorageUtils.getSoundsDir(getApplicationContext()) : StorageUtils.getFilesDir(getApplicationContext());
							installZip(PreferencesActivity.this, path, destination);
						}
					} else {
						Crouton.makeText(this, R.string.extension_error, CroutonStyle.ALERT).show();
					}
				} else {
					Crouton.makeText(this, R.string.path_error, CroutonStyle.ALERT).show();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * extract a zipped file to a specified directory
	 */
	private static void installZip(final AppCompatActivity context, final String file, final String dest) {
		// Nothing starts when the target folder is not writable; the read-only message is shown
		// instead.
		File dir = new File(dest);
		if (!dir.canWrite()) {
			Crouton.clearCroutonsForActivity(context);
			Crouton.makeText(context, R.string.installing_read_only, CroutonStyle.ALERT).show();
			return;
		}

		// Unzips on the io scheduler, sends progress percentages, and reports success or failure
		// on the main thread.
		final ProgressDialog dialog = ProgressDialog.newInstance(context, R.string.installing_files, false);

		Observable.create(new ObservableOnSubscribe<Integer>() {
			@Override
			public void subscribe(ObservableEmitter<Integer> e) throws IOException {
			File f = new File(dest);
			if (!f.exists()) {
				f.mkdirs();
			}
			// entries may not point outside the target directory
			String destRoot = f.getCanonicalPath() + File.separator;

			FileInputStream fis = new FileInputStream(file);
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			byte[] buffer = new byte[1024];
			int count = 0;
			int total = 630;
			int lastProgress = 0;
			while ((entry = in.getNextEntry()) != null) {
				String fileName = entry.getName();
				// Entry paths are built as dest plus the entry name with no separator added, the
				// same way as at the writes below.
				if (!new File(dest + fileName).getCanonicalPath().startsWith(destRoot)) {
					throw new IOException("Zip entry outside target directory: " + fileName);
				}
				// Directory entries only create folders and do not count toward progress.
				if (entry.isDirectory()) {
					new File(dest + fileName).mkdirs();
					continue;
				}
				// count is the number of files already written; for example after 63 files, 63 *
				// 100 / 630 gives 10. A value is sent only when it rises above the last one sent,
				// so repeats are skipped.
				int progr = count * 100 / total;
				if (progr > lastProgress) {
					e.onNext(progr);
					lastProgress = progr;
				}
				// An archive may list a file without a separate entry for its folder.
				new File(dest + fileName).getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(dest + fileName);

				int n;
				// Copies the entry in 1024-byte chunks until read returns -1 at the end of this
				// entry.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				count++;
				out.close();
				in.closeEntry();
			}
			in.close();
			e.onComplete();
		}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {

			@Override
			public void onNext(Object e)
			{
				// The Observer is raw, so each item arrives as Object and is cast back to the
				// Integer percentage.
				onProgress((Integer) e);
			}

			public void onProgress(Integer progress) {
				if (dialog != null) {
					dialog.setProgress(progress);
				}
			}

			@Override
			public void onError(Throwable t)
			{
				// Any IOException from the unzip, including the outside-folder check, ends here
				// with the failure message and the dialog closed.
				AppUtils.logException(t);
				Crouton.clearCroutonsForActivity(context);
				Crouton.makeText(context, R.string.installing_failed, CroutonStyle.ALERT).show();
				AppUtils.dismissDialog(dialog);
			}

			@Override
			public void onComplete()
			{
				Crouton.clearCroutonsForActivity(context);
				Crouton.makeText(context, R.string.installing_success, CroutonStyle.CONFIRM).show();
				AppUtils.dismissDialog(dialog);
			}

			@Override
			public void onSubscribe(io.reactivex.disposables.Disposable d)
			{

			}
		});

	}

	/**
	 * Clears messages and closes the folder chooser and the move dialog so none outlives the
	 * paused screen; the field keeps whatever dismissDialog returns.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Crouton.clearCroutonsForActivity(this);
		dismissDirectoryChooser();
		progressDialog = AppUtils.dismissDialog(progressDialog);
	}

	/**
	 * Also called by onDirectoryChosen. If dismiss throws, dismissAllowingStateLoss is tried, and
	 * a second failure is ignored.
	 */
	@Override
	public void dismissDirectoryChooser() {
		if (directoryChooser != null) {
			try {
				directoryChooser.dismiss();
			} catch (Exception ex) {
				try {
					directoryChooser.dismissAllowingStateLoss();
				} catch (Exception exc) {
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.preferences, menu);
		return true;
	}

	/**
	 * Returns true for every item, including ids not listed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_help:
			showHelpDialog();
			break;
		case R.id.menu_setting:
			Intent in = new Intent();
			// Opens the system app details screen for this package.
			in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			in.setData(uri);
			startActivity(in);
			break;
		}
		return true;
	}

	/**
	 * Saves the chosen index under the dialog's key at the end; some keys first check or adjust
	 * the value, and a return skips the save.
	 */
	@Override
	public void onChoiceSelected(int selectedItemNo, String key) {
		AlarmSettings settings;
		switch (key) {
		case "ottO2RMA23QY2Es":
		case "PKKIdE1QJczGE9T":
			try {
				// Choice 0 is saved without a check; any other choice must pass
				// DatabaseSetup.isUnitValid. A failed check shows an error and returns without
				// saving, while a database exception shows an error and still saves the choice.
				if (selectedItemNo != 0 && !DatabaseSetup.isUnitValid(PreferencesActivity.this, selectedItemNo)) {
					Crouton.clearCroutonsForActivity(PreferencesActivity.this);
					Crouton.makeText(PreferencesActivity.this, R.string.no_book_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DURATION_LONG).show();
					return;
				}
			} catch (SQLiteException e) {
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				Crouton.makeText(PreferencesActivity.this, R.string.database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DURATION_SHORT).show();
			}
			break;
		case "Wh1SlPzP3JZk":
			// With mode 4, choice 0 is stored as 2; for example picking the first entry saves 2
			// under this key.
			if (this.settings.getMode() == 4 && selectedItemNo == 0) {
				selectedItemNo = 2;
			}
			break;
		case "ZdcqukyhNlxR":
			// Each question type turns on the content parts it needs. Card mode is turned on for
			// every type before the settings are saved.
			settings = this.settings.getSettings();
			switch (selectedItemNo) {
			case 1:
				if (!settings.getOption1()) {
					settings.setOption1(true);
				}
				break;
			case 2:
				// No saved array means all three options are written as true; otherwise only entry
				// 0 is turned on if it was off.
				Boolean[] bools = this.settings.readBooleanArray("2AQbB7wszuRP");
				if (bools == null) {
					bools = new Boolean[] { true, true, true };
					this.settings.writeBooleanArray(bools, "2AQbB7wszuRP");
					break;
				}
				if (!bools[0]) {
					bools[0] = true;
					this.settings.writeBooleanArray(bools, "2AQbB7wszuRP");
				}
				break;
			case 4:
				if (!settings.getOption4()) {
					settings.setOption4(true);
				}
				// Only queued on the shared editor; the commit at the end of this method writes it
				// together with the choice.
				editor.putInt("qk9sc91r15", 1);
				break;
			case 5:
				if (!settings.getOption5()) {
					settings.setOption5(true);
				}
				break;
			case 6:
				if (!settings.getOption6()) {
					settings.setOption6(true);
				}
				break;
			case 7:
				if (!settings.getOption7()) {
					settings.setOption7(true);
				}
				break;
			}
			if (!settings.isEnabled()) {
				settings.setEnabled(true);
			}
			this.settings.setSettings(settings);
			break;
		}

		// commit() writes synchronously, and also flushes anything else queued on the shared
		// editor.
		editor.putInt(key, selectedItemNo).commit();
	}

	/**
	 * Stores the multi-choice result under its key after adjusting related settings.
	 */
	@Override
	public void onSelectionConfirmed(Boolean[] operations, String key) {
		if (key.equals("6mP1gHAtDTyh")) {
			AlarmSettings.fromArray(operations).applyTo(settings);
		} else if (key.equals("2AQbB7wszuRP")) {
			// Turning off the first translation option while mode is 2 sets mode to 0.
			int questionType = settings.getMode();
			if (!operations[0] && questionType == 2)
				settings.setMode(0);
		}
		settings.writeBooleanArray(operations, key);
	}

	@Override
	public void onPositiveButtonClicked(Bundle args)
	{
		// request_code is taken from the dialog's Bundle; each case matches a code set where that
		// dialog was built.
		int requestCode = args.getInt("request_code");
		switch (requestCode) {
		case 1: // help dialog
			AppUtils.openHelpScreen(PreferencesActivity.this);
			break;
		case 3: // move files to the chosen folder
			String oldPath = prefs.getString("z4qwxyM79U62FcQBbB8c", StorageUtils.appDir);
			// The new path travels under the preference key itself, put there by
			// onDirectoryChosen.
			String newPath = args.getString("z4qwxyM79U62FcQBbB8c");
			if (newPath == null) {
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				Crouton.makeText(PreferencesActivity.this, R.string.set_path_fail, CroutonStyle.ALERT).show();
				return;
			} else if (new File(newPath).canWrite() && !newPath.contains(getString(R.string.app_name))) {
				String path = newPath + "/" + getString(R.string.app_name_hidden);
				if (new File(path).mkdir()) newPath = path;
			}
			if (!new File(newPath).canWrite()) {
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				Crouton.makeText(PreferencesActivity.this, R.string.path_move_read_only, CroutonStyle.ALERT).show();
				return;
			} else if (newPath.contains(oldPath)) {
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				Crouton.makeText(PreferencesActivity.this, R.string.folder_error, CroutonStyle.ALERT).show();
				return;
			}

			// Saved before moveFiles runs, because moveFiles reads its target from prefs; on
			// failure moveFiles writes the old path back.
			editor.putString("z4qwxyM79U62FcQBbB8c", newPath).commit();
			updatePathSummary(newPath);
			moveFiles();
			break;
		case 5:
			DirectoryChooserFragment directoryChooserFragment = directoryChooser;
			if (directoryChooserFragment != null) {
				// createDirectory returns a string resource id, shown in the chooser's own message
				// area.
				int msg = directoryChooserFragment.createDirectory(null);
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				Crouton.makeText(PreferencesActivity.this, msg, CroutonStyle.INFO, (ViewGroup) directoryChooser.getMessageContainer()).setConfiguration(CroutonAnimation.DURATION_SHORT).show();
			}
			break;
		case 7: // path typed in the edit text dialog
			// Falls back to StorageUtils.appDir when the dialog sent no text.
			onDirectoryChosen(args.getString("text", StorageUtils.appDir));
			break;
		case 4: // translator help
			try {
				// Opens the link in any app that handles ACTION_VIEW; other exceptions are
				// ignored.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.translator_help_link))));
			} catch (ActivityNotFoundException e) {
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				Crouton.makeText(PreferencesActivity.this, R.string.no_internet_app_found, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DURATION_SHORT).show();
			} catch (Exception ex) {
			}
			break;
		// Reached from the install confirmation built in onActivityResult, which kept 41 or 51 as
		// its request code.
		case 51:
			installZip(PreferencesActivity.this, args.getString("path"), StorageUtils.getFilesDir(getApplicationContext()));
			break;
		case 41:
			installZip(PreferencesActivity.this, args.getString("path"), StorageUtils.getSoundsDir(getApplicationContext()));
			break;
		}
	}

	/**
	 * A null path shows the default label. The text goes to general row 8 through setSummaryText,
	 * and any exception is logged.
	 */
	private void updatePathSummary(String path) {
		String current = null;
		if (path == null) {
			current = getResources().getString(R.string.defult);
		} else
			current = path;
		try {
			generalAdapter.setSummaryText(getResources().getString(R.string.setting_set_path_details) + " | " + getResources().getString(R.string.current_path) + "\n"
					+ current);
			generalAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			app.logging.AppLogger.logException(e);
		}
	}

	/**
	 * Copies the app folder to the saved path on the io scheduler. The callable returns 0 when the
	 * copy succeeded, 1 when the copy failed, and 2 when the target lacks space for the current
	 * folder size.
	 */
	private void moveFiles() {
		final String newPath = prefs.getString("z4qwxyM79U62FcQBbB8c", StorageUtils.appDir);
		// oldPath is the folder currently in use, not the path previously saved in prefs.
		final String oldPath = StorageUtils.appDir;
		progressDialog = ProgressDialog.newInstance(this, R.string.moving_files, true);
		Single.fromCallable(new Callable<Integer>() {
			@Override
			public Integer call() {
				int result = 0;
				if (StorageUtils.hasFreeSpace(newPath, StorageUtils.getFolderSize(new File(StorageUtils.appDir)))) {
					if (StorageUtils.copyRecursively(new File(StorageUtils.appDir), new File(newPath))) {
						// The source is deleted only when the new path is not inside it, since
						// deleting it would remove the copy too.
						if (!newPath.contains(StorageUtils.appDir)) {
							StorageUtils.deleteRecursively(new File(StorageUtils.appDir));
						}
						try {
							// The image loader is rebuilt so it picks up the new location; errors
							// here are ignored and do not change the result.
							com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
							EssentialEnglishWords.initImageLoader(PreferencesActivity.this);
						} catch (Exception ex) {
						}
					} else
						result = 1;
				} else
					result = 2;
				return result;
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Integer>() {
			@Override
			public void onSubscribe(io.reactivex.disposables.Disposable d) {
			}

			@Override
			public void onSuccess(Integer result) {
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				switch (result) {
				case 0:// success
					Crouton.makeText(PreferencesActivity.this, R.string.move_files_success, CroutonStyle.CONFIRM).show();
					break;
				case 1:// failure
					Crouton.makeText(PreferencesActivity.this, R.string.move_files_fail, CroutonStyle.ALERT).show();
					break;
				// Result 2, no space, is the only value reaching the default branch.
				default:
					Crouton.makeText(PreferencesActivity.this, R.string.no_space_error, CroutonStyle.ALERT).show();
					break;
				}
				// The app directory is switched to newPath only when the files were moved; otherwise
				// it and the saved path stay with the old folder, which still holds them.
				StorageUtils.setAppDirectory(result == 0 ? newPath : oldPath);
				if (result != 0) {
					editor.putString("z4qwxyM79U62FcQBbB8c", oldPath).commit();
					updatePathSummary(oldPath);
				}
				AppUtils.dismissDialog(progressDialog);
			}

			@Override
			public void onError(Throwable t) {
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				Crouton.makeText(PreferencesActivity.this, R.string.move_files_fail, CroutonStyle.ALERT).show();
				editor.putString("z4qwxyM79U62FcQBbB8c", oldPath).commit();
				updatePathSummary(oldPath);
				AppUtils.dismissDialog(progressDialog);
			}
		});
	}

	/**
	 * Code 7 is the edit dialog's negative button, which shows external-storage help; code 3 is
	 * "No" in the move dialog.
	 */
	@Override
	public void onNegativeButtonClicked(Bundle args)
	{
		int requestCode = args.getInt("request_code");
		switch (requestCode) {
		case 7:
			SimpleDialogFragment.createBuilder(PreferencesActivity.this, getSupportFragmentManager()).setTitle(R.string.help).setCancelable(false).setNeutralButtonText(R.string.pr_close).setExtras(new Bundle())
					.setTag("prefs_setExtSD_help").setFontPath("Fonts4000/koodak.otf")
					.setMessage(String.format("%s\n%s\n%s\n%s\n%s\n%s", getString(R.string.setting_set_ext_path_msg), getString(R.string.setting_set_ext_path_msg2),
							getString(R.string.setting_set_ext_path_msg3), getString(R.string.app_name_hidden), getString(R.string.setting_set_ext_path_msg4),
							getString(R.string.setting_set_ext_path_msg5)))
					.show();
			break;
		// Same folder rules as onPositiveButtonClicked(Bundle) case 3, but no files are moved, and no read-only or
		// nesting check runs before the path is saved.
		case 3:
			String newPath = args.getString("z4qwxyM79U62FcQBbB8c");
			if (newPath == null) {
				Crouton.clearCroutonsForActivity(PreferencesActivity.this);
				Crouton.makeText(PreferencesActivity.this, R.string.set_path_fail, CroutonStyle.ALERT).show();
				return;
			}
			if (new File(newPath).canWrite() && !newPath.contains(getResources().getString(R.string.app_name))) {
				String path = newPath + "/" + getResources().getString(R.string.app_name_hidden);
				if (new File(path).mkdir()) newPath = path;
			}
			editor.putString("z4qwxyM79U62FcQBbB8c", newPath).commit();
			updatePathSummary(newPath);
			StorageUtils.setAppDirectory(newPath);
			if (new File(newPath).canWrite()) {
				// The folder setup below runs only when the new folder is writable; otherwise the
				// path is saved and the success message is still shown.
				StorageUtils.ensureDirectories(PreferencesActivity.this);
				AudioFiles.copyBundledSounds(PreferencesActivity.this);
				AudioFiles.deleteBootAnimations(PreferencesActivity.this);
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
				EssentialEnglishWords.initImageLoader(PreferencesActivity.this);
			}
			Crouton.clearCroutonsForActivity(PreferencesActivity.this);
			Crouton.makeText(PreferencesActivity.this, R.string.set_path_success, CroutonStyle.CONFIRM).show();
			break;
		}
	}

	@Override
	public void onNeutralButtonClicked(Bundle extras) {
		if (extras.getInt("request_code") == 7) {
			String path = prefs.getString("z4qwxyM79U62FcQBbB8c", StorageUtils.appDir);
			directoryChooser = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder().newDirectoryName(getString(R.string.app_name_hidden)).initialDirectory(path).allowReadOnlyDirectory(true).build());
			directoryChooser.show(getSupportFragmentManager(), "Directory_chooser");
		}
	}

	/**
	 * Cancelling any dialog does nothing here.
	 */
	@Override
	public void onCancelled(int requestCode)
	{
	}

	/**
	 * Returning false starts no search from this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Used by both the folder chooser and the typed path. The new and old paths travel in the
	 * bundle with request code 3, so the answer returns to onPositiveButtonClicked(Bundle) or onNegativeButtonClicked(Bundle) case 3.
	 */
	@Override
	public void onDirectoryChosen(String path) {
		String oldPath = prefs.getString("z4qwxyM79U62FcQBbB8c", StorageUtils.appDir);
		// The chooser is closed before the move dialog appears, so the two dialogs never show
		// together.
		dismissDirectoryChooser();

		Bundle bundle = new Bundle();
		bundle.putString("z4qwxyM79U62FcQBbB8c", path);
		bundle.putString("K8G9tsOgSbS2wp9f1AB9", oldPath);
		SimpleDialogFragment.createBuilder(PreferencesActivity.this, getSupportFragmentManager()).setTitle(R.string.move_File_Title).setMessage(R.string.move_File_message).setNegativeButtonText(R.string.pr_no)
				.setPositiveButtonText(R.string.pr_yes).setNeutralButtonText(R.string.pr_cancel).setFontPath("Fonts4000/koodak.otf").setExtras(bundle).setRequestCode(3).setTag("Create-folder").show();
	}

	/**
	 * Links each adapter's rows to the activity: a row click passes the section's checkBoxes, and
	 * a long click asks for that row's help.
	 */
	private interface PreferenceListener
	{
		void onItemClicked(List<CheckBox> checkBoxes, int layoutId, int position);

		void onItemHelpRequested(int layoutId, int position);
	}
}
