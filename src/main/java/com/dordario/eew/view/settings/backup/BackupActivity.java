/*
 * Shows and manages database backups: the screen lists backup files from the backup folder, and
 * the user can create, restore, delete, re-note and relocate them, and set the auto-backup days.
 * onCreate wires the views and stored settings, then runs loadBackupList on an IO thread. That
 * method fills three parallel lists (files, dates, notes), and BackupListAdapter renders them once
 * the load finishes. Later actions either reload these lists or edit them in place, then notify
 * the adapter. Dialogs report back through the listener methods this activity implements, and
 * outcomes are shown as Croutons, which onPause clears.
 */
package com.dordario.eew.view.settings.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.libraries.popup.ActionItem;
import com.dordario.eew.libraries.popup.ActionPopup;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.search.SearchActivity;
import com.dordario.eew.view.settings.directoryChooser.DirectoryChooserConfig;
import com.dordario.eew.view.settings.directoryChooser.DirectoryChooserFragment;

import app.logging.AppLogger;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Each dialog shown from here reports back to one of these listener methods. selectedIndex,
 * restoreCards and restoreSettings carry a choice from one callback to the next.
 */
public class BackupActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PromptDialog.PromptListener, RestoreDialog.RestoreListener, DirectoryChooserFragment.DirectoryChooserListener, ISimpleDialogListener {

	private CheckBox autoCheckBox;
	private ListView backupList;
	private BookDatabase cardDatabase;
	private BackupListAdapter adapter;
	private TextView pathView;

	private SharedPreferences preferences;
	private Resources resources;
	/**
	 * The three lists are kept aligned by index and sorted newest first. When no valid backup
	 * exists, backupDates holds one placeholder message and the other two lists are empty.
	 */
	private List<File> backupFiles = new ArrayList<File>();
	private List<String> backupDates = new ArrayList<String>();
	private List<String> backupNotes = new ArrayList<String>();

	/**
	 * onRestore sets these two flags and restoreFrom later passes them to importDatabase.
	 */
	private boolean restoreCards;
	private boolean restoreSettings;
	/**
	 * Popup position whose note is being edited; onPromptEdit uses it after the prompt returns.
	 */
	private int selectedIndex;
	private DirectoryChooserFragment directoryChooser;
	/**
	 * Draws each row from its date string plus the note at the same index. In empty mode it draws
	 * the plain one-text row instead, which shows the placeholder.
	 */
	private static class BackupListAdapter extends ArrayAdapter<String> {

		private Context context;
		private List<String> notes;
		private boolean empty;

		public BackupListAdapter(Context context, int resource, int textViewResourceId, List<String> objects, List<String> notes, boolean empty) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
			this.notes = notes;
			this.empty = empty;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);

			// Empty mode ignores convertView and inflates a fresh simple row, then lets
			// ArrayAdapter put the placeholder text into text1.
			if (empty)
				return super.getView(position, inflater.inflate(R.layout.simple_list_view_row, parent, false), parent);

			RowHolder holder = null;
			String backupName = getItem(position);

			// A recycled view may be a simple row left from empty mode, whose tag holds no
			// RowHolder. Such views are dropped and a full backup row is inflated.
			if (convertView != null) {
				holder = (RowHolder) convertView.getTag();
				if (holder == null || holder.date == null) {
					convertView = null;
				}
			}
			if (convertView == null) {
				holder = new RowHolder();
				convertView = inflater.inflate(R.layout.backup_list_row, parent, false);
				holder.date = (TextView) convertView.findViewById(R.id.backup_list_row_date);
				holder.note = (TextView) convertView.findViewById(R.id.backup_list_row_note);
				holder.text = (TextView) convertView.findViewById(R.id.backup_list_row_text);
				holder.noteText = (TextView) convertView.findViewById(R.id.backup_list_row_note_text);
				holder.index = (TextView) convertView.findViewById(R.id.backup_list_row_index);
				convertView.setTag(holder);
			}
			holder.date.setText(backupName);
			// When position equals the notes size, an empty note is shown instead of reading past
			// the end of the list.
			holder.note.setText(notes.size() == position ? "" : notes.get(position));
			holder.text.setText(R.string.backup_date);
			// The shown index is 1-based, so position 0 reads "1:".
			holder.index.setText(String.format(Locale.ENGLISH, "%d:", position + 1));

			if (backupName != null && backupName.equals(context.getString(R.string.backup_invalid_filename))) {
				FontUtils.applyTypefaceRes(holder.date, R.string.font_title, context);
			} else {
				FontUtils.applyTypefaceRes(holder.date, R.string.font_title, context);
			}
			FontUtils.applyTypefaceRes(holder.text, R.string.font_title, context);

			return convertView;
		}

		private static class RowHolder {
			TextView date;
			TextView text;
			TextView note;
			TextView noteText;
			TextView index;
		}

		void setEmpty(boolean empty) {
			this.empty = empty;
		}

		void setNotes(List<String> notes) {
			this.notes = notes;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.backup);
		drawerEnabled = false;
		super.onCreate(savedInstanceState);

		resources = getResources();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		cardDatabase = BookDatabase.getInstance(this);

		Button backupButton = (Button) findViewById(R.id.backup_backup);
		Button restoreButton = (Button) findViewById(R.id.backup_restore);
		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		FontUtils.applyTypefaceRes(backupButton, R.string.font_title_bold, this);
		FontUtils.applyTypefaceRes(restoreButton, R.string.font_title_bold, this);

		backupList = (ListView) findViewById(R.id.backup_list);
		final TextView header = (TextView) findViewById(R.id.backup_header);
		pathView = (TextView) findViewById(R.id.backup_path);

		header.setText(R.string.backup_files);

		pathView.setText(StorageUtils.loadBackupDirectory(this));

		autoCheckBox = (CheckBox) findViewById(R.id.backup_auto_checkBox);
		final View autoDaysLayout = findViewById(R.id.backup_auto_days_layout);

		autoCheckBox.setButtonDrawable(R.drawable.am_btn_check_holo_dark);

		// Auto-backup is on when the flag was never stored, and the day-toggle row is visible only
		// while it is on.
		boolean autoBackupChecked = preferences.getBoolean("k71MfHeW5y", true);
		autoDaysLayout.setVisibility(autoBackupChecked ? View.VISIBLE : View.GONE);
		autoCheckBox.setChecked(autoBackupChecked);

		autoCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Saved on every toggle, so the setting survives without any save step.
				preferences.edit().putBoolean("k71MfHeW5y", isChecked).apply();

				if (isChecked) {
					Animation inAnim = AnimationUtils.loadAnimation(BackupActivity.this, R.anim.fade_in);
					inAnim.setDuration(500);
					autoDaysLayout.startAnimation(inAnim);
					autoDaysLayout.setVisibility(View.VISIBLE);
				} else {
					// Fading out does not hide the view by itself; the delayed runnable below sets
					// GONE afterwards.
					Animation out = AnimationUtils.loadAnimation(BackupActivity.this, R.anim.fade_out);
					out.setDuration(300);
					autoDaysLayout.startAnimation(out);
					// Hide the layout shortly after the fade-out has started.
					Runnable waitRunnable = new Runnable() {
						@Override
						public void run() {
							autoDaysLayout.setVisibility(View.GONE);
						}
					};
					(new Handler()).postDelayed(waitRunnable, 200);
				}
			}
		});

		ArrayList<ToggleButton> toggleButtons = new ArrayList<>();
		toggleButtons.add((ToggleButton) findViewById(R.id.backup_auto_saturday));
		toggleButtons.add((ToggleButton) findViewById(R.id.backup_auto_sunday));
		toggleButtons.add((ToggleButton) findViewById(R.id.backup_auto_monday));
		toggleButtons.add((ToggleButton) findViewById(R.id.backup_auto_tuesday));
		toggleButtons.add((ToggleButton) findViewById(R.id.backup_auto_wednesday));
		toggleButtons.add((ToggleButton) findViewById(R.id.backup_auto_thursday));
		toggleButtons.add((ToggleButton) findViewById(R.id.backup_auto_friday));

		ArrayList<String> preferenceKeys = new ArrayList<>();
		preferenceKeys.add("Uk8N7CkMvg");
		preferenceKeys.add("nS2hJdByyx");
		preferenceKeys.add("BBw205fwsx");
		preferenceKeys.add("ZRTx0ZmaDh");
		preferenceKeys.add("qDx1k9wOaH");
		preferenceKeys.add("F7ooFUJbF5");
		preferenceKeys.add("5TgSjWtBOS");

		// The buttons and keys are matched by index, from Saturday at 0 to Friday at 6.
		int i = 0;
		for (ToggleButton toggleButton : toggleButtons) {
			// The listener is attached before setChecked. For a day stored as true, setChecked
			// therefore fires onCheckedChanged, which colours the button green and writes the same
			// value back.
			toggleButton.setOnCheckedChangeListener(this);
			// Friday (the last key) is on by default, as MainReceiver reads it.
			toggleButton.setChecked(preferences.getBoolean(preferenceKeys.get(i), i == 6));
			FontUtils.applyTypefaceRes(toggleButton, R.string.font_title_bold, this);
			++i;
		}

		backupList.setSelector(R.drawable.preference_list_selector);
		backupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Action ids are 0 to delete, 1 to restore and 2 to edit the note, although the
				// popup lists them as restore, edit, delete.
				ActionPopup popup = new ActionPopup(BackupActivity.this);
				popup.setOnActionListener(new ActionPopup.ActionListener() {
					@Override
					public void onActionSelected(ActionItem item) {
						switch (item.getActionId()) {
							case 0:
								Bundle args = new Bundle();
								// The position travels in the dialog arguments and comes back
								// under request code 15 in onPositiveButtonClicked(Bundle).
								args.putInt("pos", position);
								SimpleDialogFragment.createBuilder(BackupActivity.this, getSupportFragmentManager())
										.setTitle(R.string.delete_sound_title)
										.setMessage(BackupActivity.this.resources.getString(R.string.backup_backup_ask_delete))
										.setFontPath("Fonts4000/koodak.otf")
										.setPositiveButtonText(R.string.pr_yes)
										.setNegativeButtonText(R.string.pr_no)
										.setRequestCode(15)
										.setExtras(args)
										.setTag("delete-backup")
										.show();
								break;
							case 1:
								// The row position is passed as the selection, and onRestore uses
								// it to index backupFiles.
								RestoreDialog.show(BackupActivity.this, position, false);
								break;
							case 2:
								if (backupFiles != null && backupFiles.size() > position) {
									PromptDialog.show(BackupActivity.this, backupFiles.get(position).getAbsolutePath());
									// Locks the orientation to the current one while the note
									// prompt is open; onPromptEdit sets it back to sensor.
									selectedIndex = position;
									if (AppUtils.isPortrait(BackupActivity.this)) {
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									} else if (AppUtils.isLandscape(BackupActivity.this))
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								}
								break;
						}
					}
				});
				popup.addAction(1, R.string.backup_restore).setIconText("r");
				popup.addAction(2, R.string.edit_backup_note).setIconText("D");
				popup.addAction(0, R.string.delete_sound_title).setIconText("c");
				popup.show(view);

			}
		});

		// Until the load finishes, the list is disabled and shows a single loading row.
		backupList.setEnabled(false);
		backupList.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_view_row, new String[]{getString(R.string.backup_loading_files)}) {
		});

		// The Boolean result is the empty flag: true puts the adapter in placeholder mode and
		// keeps the list disabled.
		Single.fromCallable(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return loadList();
					}

					public Boolean loadList() {
						return loadBackupList();
					}
				}
		).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onSuccess(Boolean result) {
				adapter = new BackupListAdapter(BackupActivity.this, R.layout.simple_list_view_row, android.R.id.text1, backupDates, backupNotes, result);
				backupList.setAdapter(adapter);
				backupList.setEnabled(!result);
			}

			@Override
			public void onError(Throwable e) {
				// On failure, whatever backupDates holds is shown in placeholder mode.
				adapter = new BackupListAdapter(BackupActivity.this, R.layout.simple_list_view_row, android.R.id.text1, backupDates, backupNotes, true);
				backupList.setAdapter(adapter);
				backupList.setEnabled(false);
			}

		});

	}

	/**
	 * Forwards a click to the checkbox so that its change listener runs as if the box was tapped.
	 */
	public void onButtonClick(View checkBox) {

		if (autoCheckBox != null) {
			autoCheckBox.performClick();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		// Item id 0 is the reset entry that onOptionsItemSelected handles.
		item = menu.add(0, 0, 0, R.string.menu_reset);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		Crouton.clearCroutonsForActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case 0:
				// Request code 10 comes back in onPositiveButtonClicked, which opens RestoreDialog
				// in reset mode with selection -1.
				SimpleDialogFragment.createBuilder(BackupActivity.this,
						getSupportFragmentManager())
						.setTitle(R.string.reset_db_title)
						.setMessage(getResources().getString(R.string.reset_db_message)
								+ "\n" + getResources().getString(
								R.string.reset_db_message2))
						.setFontPath("Fonts4000/koodak.otf").setPositiveButtonText(R.string.pr_yes).setNegativeButtonText(R.string.pr_no)
						.setRequestCode(10)
						.setExtras(new Bundle()).setTag("reset_db")
						.show();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the three lists from the backup folder and returns true when no valid backup was
	 * found. It writes the shared lists directly, so it runs on the IO thread at start-up but on
	 * the main thread after a new backup or a folder change.
	 */
	public boolean loadBackupList() {

		File dbDir = new File(StorageUtils.loadBackupDirectory(this));
		File[] dirFiles = dbDir.listFiles();
		int index = 0;

		backupDates.clear();
		backupNotes.clear();
		backupFiles.clear();

		if (dirFiles != null && dirFiles.length != 0) {
			Arrays.sort(dirFiles, LastModifiedComparator.DESCENDING);

			for (File file : dirFiles) {
				// Only regular files that open as a database with card_table are listed. Skipped
				// files do not use up an index.
				if (file.isFile() && BookDatabase.isValidDatabase(file.getAbsolutePath(), "card_table")) {
					String filename = file.getName();

					// index always equals the current list size, so add(index, ...) appends.
					backupFiles.add(index, file);

					// A name like "backup-YYYY-MM-DD-note" gives characters 7 to 16 as the date
					// and anything from 18 on as the note. A name that does not start with
					// "backup", or is shorter than 17 characters, gets the invalid-filename label
					// and its first 11 characters as the note.
					if (!filename.startsWith("backup") || filename.length() < 17) {
						backupDates.add(index, resources.getString(R.string.backup_invalid_filename));
						backupNotes.add(index, filename.length() > 10 ? filename.substring(0, 11) : filename);
					} else {
						backupDates.add(index, filename.substring(7, 17));
						backupNotes.add(index, filename.length() <= 18 ? "" : filename.substring(18));
					}

					++index;
				}
			}
		}

		// An empty result swaps in the "no file" message as the single row that placeholder mode
		// shows.
		boolean empty = backupFiles.size() == 0;

		if (empty) {
			backupDates.clear();
			backupDates.add(resources.getString(R.string.backup_no_file));
			backupNotes.clear();
		}
		return empty;
	}

	@Override
	public void onClick(View v) {

		// Until the background load has built the adapter, the buttons wait: their results
		// refresh the lists that the load is still filling.
		if (adapter == null) return;
		switch (v.getId()) {
			case R.id.backup_backup:

				PromptDialog.show(BackupActivity.this, null);
				break;

			case R.id.backup_restore:
				// The chooser opens at the stored folder, or at StorageUtils.backupDir if none is
				// stored.
				String chooserPath = preferences.getString("rs9RyM79U62FccQB", StorageUtils.backupDir);
				directoryChooser = DirectoryChooserFragment.newInstance(
						DirectoryChooserConfig.builder()
								.newDirectoryName(getString(R.string.backups))
								.initialDirectory(chooserPath)
								.allowReadOnlyDirectory(true)
								.allowNewDirectoryNameModification(true)
								.build());
				directoryChooser.show(getSupportFragmentManager(), "Directory_chooser");
				break;
		}
	}

	/**
	 * Copies the live cards_db file byte for byte into filename in 1024-byte chunks. It refuses
	 * with an alert when the parent folder is not writable.
	 */
	public void backupTo(String filename) {

		try {
			Crouton.clearCroutonsForActivity(this);

			File toFile = new File(filename);
			File dir = toFile.getParentFile();
			File currentDB = getDatabasePath("cards_db");

			if (!dir.canWrite()) {
				Crouton.makeText(this, R.string.path_read_only, CroutonStyle.ALERT, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
				return;
			}

			FileInputStream inStream = new FileInputStream(currentDB);
			FileOutputStream outStream = new FileOutputStream(toFile);

			byte[] buff = new byte[1024];
			int numRead;

			while ((numRead = inStream.read(buff)) > 0) {
				outStream.write(buff, 0, numRead);
			}
			outStream.flush();
			outStream.close();
			inStream.close();

			Crouton.makeText(this, R.string.backup_backup_message, CroutonStyle.CONFIRM, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
		} catch (IOException e) {
			AppLogger.logException(e);
			Crouton.makeText(this, R.string.backup_backup_error, CroutonStyle.ALERT, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
		}
	}

	public void restoreFrom(String filename) {

		try {
			// The file must contain card_table before importDatabase is attempted.
			if (!BookDatabase.isValidDatabase(filename, "card_table")) {
				Crouton.clearCroutonsForActivity(this);
				Crouton.makeText(this, R.string.backup_backup_file_error, CroutonStyle.ALERT, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
				return;
			}

			// importDatabase receives the two flags set by onRestore to choose which parts to
			// restore.
			if (cardDatabase.importDatabase(filename, restoreCards, restoreSettings)) {
				Crouton.clearCroutonsForActivity(this);
				Crouton.makeText(this, R.string.backup_backup_restored, CroutonStyle.CONFIRM, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
			} else {
				Crouton.clearCroutonsForActivity(this);
				Crouton.makeText(this, R.string.backup_restore_error, CroutonStyle.ALERT, R.id.crouton_viewg).setConfiguration(CroutonAnimation.EXTENDED).show();
			}

		} catch (SQLiteException e) {
			Crouton.clearCroutonsForActivity(this);
			Crouton.makeText(this, R.string.backup_restore_error, CroutonStyle.ALERT, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
		}
	}

	/**
	 * items[0] and items[1] are the RestoreDialog choices for cards and settings, with 1 meaning
	 * selected. In reset mode the chosen parts are deleted instead of restored, and the selection
	 * of -1 is not used.
	 */
	@Override
	public void onRestore(int[] items, int selection, boolean resetDatabase) {

		restoreCards = items[0] == 1;
		restoreSettings = items[1] == 1;

		if (resetDatabase) {
			if (restoreCards) {
				cardDatabase.deleteByBook(0);
			}

			if (restoreSettings) {
				cardDatabase.deleteAllEdits();
			}
			Crouton.clearCroutonsForActivity(this);
			Crouton.makeText(this, R.string.reset_db_success, CroutonStyle.CONFIRM, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
		} else {
			if (selection != -1) {
				// selection is a list position, so it must still match backupFiles at the moment
				// the dialog returns.
				restoreFrom(backupFiles.get(selection).getAbsolutePath());
			} else {
				Crouton.clearCroutonsForActivity(this);
				Crouton.makeText(this, R.string.backup_restore_error, CroutonStyle.ALERT, R.id.crouton_viewg).setConfiguration(CroutonAnimation.EXTENDED).show();
			}
		}
	}

	@Override
	public boolean onSearchRequested() {

		Intent searchIntent = new Intent(this, SearchActivity.class);
		searchIntent.putExtra("view", true);
		startActivity(searchIntent);
		overridePendingTransition(R.anim.open_next, R.anim.close_main);
		return false;
	}

	@Override
	public void onPositiveButtonClicked(Bundle args) {

		// Request codes: 10 is the reset confirmation, 5 names a new folder in the directory
		// chooser, and 15 confirms deleting a backup.
		switch (args.getInt("request_code")) {
			case 10:
				RestoreDialog.show(this, -1, true);
				break;
			case 5:
				if (directoryChooser != null) {
					// The folder name arrives in the "text" extra, and "BackUps" is used when it
					// is absent.
					String folderName = args.getString("text", "BackUps");
					Crouton.makeText(this, directoryChooser.createDirectory(folderName), CroutonStyle.INFO, (ViewGroup) directoryChooser.getMessageContainer()).setConfiguration(CroutonAnimation.STANDARD).show();
				}
				break;

			case 15:
				int position = args.getInt("pos", 0);
				// The file is deleted first, and the lists shrink only when that succeeds, so they
				// stay aligned with what is on disk.
				boolean deleted = backupFiles.get(position).delete();

				if (deleted) {
					backupFiles.remove(position);
					backupNotes.remove(position);
					backupDates.remove(position);

					boolean empty = backupFiles.size() == 0;

					if (empty) {
						backupDates.clear();
						backupDates.add(resources.getString(R.string.backup_no_file));
						backupNotes.clear();
					}

					// The adapter uses backupDates as its item list, so editing that list and then
					// notifying is enough to redraw the rows.
					adapter.setEmpty(empty);
					adapter.setNotes(backupNotes);
					adapter.notifyDataSetChanged();
					backupList.setEnabled(!empty);
					Crouton.clearCroutonsForActivity(this);
					Crouton.makeText(this, R.string.backup_backup_deleted, CroutonStyle.CONFIRM, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
				} else {
					Crouton.clearCroutonsForActivity(this);
					Crouton.makeText(this, R.string.backup_backup_deleted_fail, CroutonStyle.ALERT, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
				}
		}
	}

	@Override
	public void onNegativeButtonClicked(Bundle args) {

	}

	@Override
	public void onNeutralButtonClicked(Bundle args) {

	}

	/**
	 * Shared by all seven day toggles. The text colour shows the state, then the value is saved
	 * under the key for that button's id, using the same keys as onCreate.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			buttonView.setTextColor(getResources().getColor(R.color.green_light));
		} else {
			buttonView.setTextColor(getResources().getColor(R.color.white));
		}

		switch (buttonView.getId()) {
			case R.id.backup_auto_saturday:
				preferences.edit().putBoolean("Uk8N7CkMvg", isChecked).apply();
				break;
			case R.id.backup_auto_sunday:
				preferences.edit().putBoolean("nS2hJdByyx", isChecked).apply();
				break;
			case R.id.backup_auto_monday:
				preferences.edit().putBoolean("BBw205fwsx", isChecked).apply();
				break;
			case R.id.backup_auto_tuesday:
				preferences.edit().putBoolean("ZRTx0ZmaDh", isChecked).apply();
				break;
			case R.id.backup_auto_wednesday:
				preferences.edit().putBoolean("qDx1k9wOaH", isChecked).apply();
				break;
			case R.id.backup_auto_thursday:
				preferences.edit().putBoolean("F7ooFUJbF5", isChecked).apply();
				break;
			case R.id.backup_auto_friday:
				preferences.edit().putBoolean("5TgSjWtBOS", isChecked).apply();
				break;
		}
	}

	@Override
	public void onDirectoryChosen(String filePath) {
		// The stored path is given a trailing slash because onPromptAdd joins the backup directory
		// and the file name by plain concatenation.
		if (!filePath.endsWith("/")) {
			filePath = filePath + "/";
		}
		new File(filePath).mkdirs();
		preferences.edit().putString("rs9RyM79U62FccQB", filePath).apply();
		if (pathView != null) {
			pathView.setText(StorageUtils.loadBackupDirectory(this));
		}

		// Reloads on the main thread, right away, so the list matches the new folder.
		boolean empty = loadBackupList();
		adapter.setEmpty(empty);
		adapter.notifyDataSetChanged();
		backupList.setEnabled(!empty);
		// dismiss can throw once the activity state is saved, so dismissAllowingStateLoss is tried
		// next. A second failure is ignored.
		if (directoryChooser != null)
			try {
				directoryChooser.dismiss();
			} catch (Exception e) {
				try {
					directoryChooser.dismissAllowingStateLoss();
				} catch (Exception ex) {

				}
			}
	}

	@Override
	public void dismissDirectoryChooser() {

		if (directoryChooser != null)
			try {
				directoryChooser.dismiss();
			} catch (Exception e) {
				try {
					directoryChooser.dismissAllowingStateLoss();
				} catch (Exception ex) {

				}
			}
	}

	@Override
	public void onPromptAdd(String note) {

		// create directory if it doesn't exist
		File file = new File(StorageUtils.loadBackupDirectory(BackupActivity.this));
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}

		Time time = new Time();
		time.setToNow();
		// With true, format3339 gives the date only. The name then becomes
		// "backup-YYYY-MM-DD-note", which matches the slicing in loadBackupList; with an empty
		// note it ends in "-Manual".
		String timeStamp = time.format3339(true);

		String fileName = StorageUtils.loadBackupDirectory(BackupActivity.this) + String.format(Locale.ENGLISH, "backup-%s-%s", timeStamp, note.isEmpty() ? "Manual" : note);
		file = new File(fileName);

		// Two backups made on the same day with the same note get the same name, so the second one
		// only shows a warning.
		if (file.exists()) {
			Crouton.clearCroutonsForActivity(BackupActivity.this);
			Crouton.makeText(BackupActivity.this, R.string.backup_backup_exist, CroutonStyle.WARN, R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
		} else {
			backupTo(fileName);
			boolean empty = loadBackupList();
			adapter.setEmpty(empty);
			adapter.setNotes(backupNotes);
			adapter.notifyDataSetChanged();
			backupList.setEnabled(!empty);
		}
	}

	@Override
	public void onPromptEdit(String filePath, String editNote) {

		try {
			File file = new File(filePath);
			String path = StorageUtils.loadBackupDirectory(BackupActivity.this);
			String name = file.getName();
			int nameLength = name.length();

			// keep the "backup-<date>" prefix and replace the note after it
			name = nameLength == 17 ? name.substring(0, 17) : name.substring(0, 18);
			name = nameLength == 17 ? String.format(Locale.ENGLISH, name + "-%s", editNote)
					: String.format(Locale.ENGLISH, name + "%s", editNote);

			File newFile = new File(path, name);
			if (!file.renameTo(newFile)) throw new IOException("Could not rename " + file);
			// The lists are updated in place rather than reloaded. backupDates stays as it is
			// because the date part of the name is kept.
			backupNotes.set(selectedIndex, editNote);
			backupFiles.set(selectedIndex, newFile);
			if (backupList != null) {
				// getChildAt counts only the visible rows, so the first visible position is
				// subtracted. The result is null when the row is scrolled out of view.
				View view = backupList.getChildAt(selectedIndex - backupList.getFirstVisiblePosition());
				if (view != null) {
					TextView textView = (TextView) view.findViewById(R.id.backup_list_row_note);
					textView.setText(editNote);
				}
			}

		} catch (Exception e) {
			AppLogger.logException(e);
		}
		// Runs even when the rename fails, so the lock set when the prompt opened is always
		// released.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
