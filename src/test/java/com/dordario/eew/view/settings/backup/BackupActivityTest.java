/*
 * Exercises the backup screen under Robolectric against a temp folder and the app's card database.
 * setUp resets the app, points the backup-folder preference at a fresh BackUps folder, and saves
 * one card, its stats and an edited card for 5, so that restores and resets have data to clear or
 * keep. launch starts the activity and waits until the background listing has replaced the loading
 * placeholder. The helpers click buttons, fill and confirm the prompt and restore dialogs, pick
 * popup actions and read list rows, idling the main looper so that dialogs are attached before
 * they are looked up.
 */
package com.dordario.eew.view.settings.backup;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.view.main.MainReceiver;
import com.dordario.eew.view.settings.EditTextDialog;
import com.dordario.eew.view.unit.EditedWord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    /**
     * TemporaryFolder gives each test its own folder and deletes it afterwards, so backups made in
     * one test never appear in another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private File folder;
    private BackupActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        folder = temp.newFolder("BackUps");
        useFolder(folder);
        BookDatabase db = BookDatabase.getInstance(app);
        // The stats row saved next is what cards() counts; the edited card for 5 shows which parts
        // a reset or restore leaves alone.
        db.saveCard(new LearningData(5, 1));
        db.saveCardStats(5, 1, 1);
        EditedWord edit = new EditedWord();
        db.saveEditedCard(5, edit);
    }

    /** The backup folder setting, as the folder chooser stores it. */
    private void useFolder(File dir) {
        // The path is stored with a trailing slash, the same form that backup_path shows after the
        // chooser confirms a folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("rs9RyM79U62FccQB", dir.getAbsolutePath() + "/").commit();
    }

    private void launch() {
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        String loading = activity.getString(R.string.backup_loading_files);
        // Item 0 reads backup_loading_files until the background listing finishes; polling for up
        // to ten seconds keeps the placeholder from being taken for a row.
        assertTrue(TestHost.waitFor(() -> !loading.equals(list().getAdapter().getItem(0)), 10000));
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.backup_list);
    }

    private String row(int position, int id) {
        // Builds a row from the adapter, so the result does not depend on which rows the ListView
        // has laid out.
        View view = list().getAdapter().getView(position, null, list());
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void backup(String note) {
        activity.findViewById(R.id.backup_backup).performClick();
        prompt(note);
    }

    private void prompt(String note) {
        // Idling attaches the PromptDialog that the click queued; without it the lookup below
        // returns null.
        shadowOf(activity.getMainLooper()).idle();
        PromptDialog dialog = (PromptDialog) activity.getSupportFragmentManager().findFragmentByTag(PromptDialog.dialogTag);
        ((EditText) dialog.getDialog().findViewById(R.id.prompt_edit_text)).setText(note);
        TestHost.press(activity.getSupportFragmentManager(), PromptDialog.dialogTag, activity.getString(R.string.pr_set));
    }

    /** Picks the action titled text in the popup of backup row position. */
    private void action(int position, int text) {
        TestHost.clickRow(list(), position);
        // A row click opens a popup window; the action is found by its title text, and the title's
        // parent view is the one clicked.
        ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        ((View) TestHost.findText(popup, activity.getString(text)).getParent()).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Ticks progress and/or edits in the restore dialog and confirms it. */
    private void restoreDialog(boolean progress, boolean edits) {
        shadowOf(activity.getMainLooper()).idle();
        View view = ((RestoreDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(RestoreDialog.dialogTag)).getDialog().getWindow().getDecorView();
        // Clicking a layout ticks that part for restore; the tests pass progress alone and then
        // check that edits survive.
        if (progress)
            view.findViewById(R.id.progress_layout).performClick();
        if (edits)
            view.findViewById(R.id.edits_layout).performClick();
        TestHost.press(activity.getSupportFragmentManager(), RestoreDialog.dialogTag, activity.getString(R.string.pr_set));
    }

    private boolean shown(int text) {
        return TestHost.shows(activity, text);
    }

    private int cards() {
        // setUp leaves one stats row here, so 1 means the progress is intact and 0 means it was
        // cleared.
        return BookDatabase.getInstance(app).queryStatsByBook(0).getCount();
    }

    @Test
    public void backupCopiesTheProgressUnderADatedNameAndRestoreBringsItBack() {
        launch();
        // With no files, the list shows a single backup_no_file item instead of being empty.
        assertEquals(activity.getString(R.string.backup_no_file), list().getAdapter().getItem(0));
        backup("first");
        String[] names = folder.list();
        assertEquals(1, names.length);
        // A name is backup-, a four-digit year with month and day, then the note; substring(7, 17)
        // cuts the ten date characters that follow the seven-character backup- prefix.
        assertTrue(names[0].matches("backup-\\d{4}-\\d\\d-\\d\\d-first"));
        assertTrue(shown(R.string.backup_backup_message));
        assertEquals(names[0].substring(7, 17), row(0, R.id.backup_list_row_date));
        assertEquals("first", row(0, R.id.backup_list_row_note));

        // Deleting the stats first shows that the restored row comes from the file and not from
        // the live database.
        BookDatabase.getInstance(app).deleteByBook(0);
        action(0, R.string.backup_restore);
        restoreDialog(true, false);
        assertEquals(1, cards());
        assertTrue(shown(R.string.backup_backup_restored));
    }

    @Test
    public void aRestoreThatFailsKeepsTheProgress() {
        // a backup whose progress table has other columns
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "backup-2020-01-01-odd"), null);
        db.execSQL("CREATE TABLE card_table (_id INTEGER PRIMARY KEY, word INTEGER)");
        db.execSQL("INSERT INTO card_table (word) VALUES (1)");
        db.close();
        launch();
        action(0, R.string.backup_restore);
        restoreDialog(true, false);
        assertTrue(shown(R.string.backup_restore_error));
        assertEquals(1, cards());
        // a file that can't be attached
        assertFalse(BookDatabase.getInstance(app).importDatabase(folder.getPath(), true, false));
        assertEquals(1, cards());
    }

    @Test
    public void backupWaitsUntilTheListIsLoaded() {
        // Routing the io scheduler to a TestScheduler freezes the background listing, so the list
        // stays in its loading state until triggerActions runs it.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        try {
            activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
            activity.findViewById(R.id.backup_backup).performClick();
            shadowOf(activity.getMainLooper()).idle();
            // While the list is still loading, the backup click shows no prompt.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(PromptDialog.dialogTag));
            io.triggerActions();
            shadowOf(activity.getMainLooper()).idle();
            backup("later");
            assertEquals("later", row(0, R.id.backup_list_row_note));
        } finally {
            // The reset gives later tests their default schedulers back, even if an assert failed.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void backupRefusesAnExistingNameAndAFolderThatCantBeWritten() throws Exception {
        launch();
        // An empty note gives the suffix -Manual; a second empty-note backup on the same day would
        // get the same name, so it is refused with backup_backup_exist.
        backup("");
        assertEquals(1, folder.list().length);
        assertTrue(folder.list()[0].endsWith("-Manual"));
        backup("");
        assertEquals(1, folder.list().length);
        assertTrue(shown(R.string.backup_backup_exist));

        // a folder that can't be made (its parent is a file) can't take a backup
        useFolder(new File(temp.newFile("plain"), "BackUps"));
        // The folder can't be created, so the backup fails and path_read_only is shown.
        backup("x");
        assertTrue(shown(R.string.path_read_only));
    }

    @Test
    public void listShowsValidBackupsNewestFirstAndItsPopupEditsAndDeletes() throws Exception {
        File db = app.getDatabasePath("cards_db");
        File old = new File(folder, "backup-2020-01-01-old");
        File plain = new File(folder, "backup-2021-02-02");
        File odd = new File(folder, "my-progress-copy.db");
        Files.copy(db.toPath(), old.toPath());
        Files.copy(db.toPath(), plain.toPath());
        Files.copy(db.toPath(), odd.toPath());
        Files.write(new File(folder, "notes.txt").toPath(), "no database".getBytes());
        // Modification times rise from old to plain to odd, and the list puts the newest first, so
        // odd is row 0 and old is row 2.
        old.setLastModified(1000000000000L);
        plain.setLastModified(1100000000000L);
        odd.setLastModified(1200000000000L);
        launch();

        // notes.txt is left out as it is not a database, while odd is listed even though its name
        // does not follow the backup- pattern.
        assertEquals(3, list().getAdapter().getCount());
        // A name outside the pattern shows backup_invalid_filename as its date; here
        // my-progress-copy.db shows my-progress as its note.
        assertEquals(activity.getString(R.string.backup_invalid_filename), row(0, R.id.backup_list_row_date));
        assertEquals("my-progress", row(0, R.id.backup_list_row_note));
        assertEquals("2021-02-02", row(1, R.id.backup_list_row_date));
        assertEquals("", row(1, R.id.backup_list_row_note));
        assertEquals("2020-01-01", row(2, R.id.backup_list_row_date));
        assertEquals("old", row(2, R.id.backup_list_row_note));

        action(2, R.string.edit_backup_note);
        PromptDialog dialog = (PromptDialog) activity.getSupportFragmentManager().findFragmentByTag(PromptDialog.dialogTag);
        assertEquals("old", ((EditText) dialog.getDialog().findViewById(R.id.prompt_edit_text)).getText().toString());
        // Editing a note renames the file and keeps its date; for a name that had no note, the
        // note is added after the date.
        prompt("older");
        assertFalse(old.exists());
        assertTrue(new File(folder, "backup-2020-01-01-older").exists());
        assertEquals("older", row(2, R.id.backup_list_row_note));
        action(1, R.string.edit_backup_note);
        prompt("noted");
        assertTrue(new File(folder, "backup-2021-02-02-noted").exists());

        action(0, R.string.delete_sound_title);
        // Deleting first asks in a delete-backup dialog, and yes removes the file and its row.
        TestHost.press(activity.getSupportFragmentManager(), "delete-backup", activity.getString(R.string.pr_yes));
        assertFalse(odd.exists());
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(shown(R.string.backup_backup_deleted));
    }

    @Test
    public void anotherFolderCanBeChosen() throws Exception {
        File other = new File(folder, "other");
        other.mkdir();
        Files.copy(app.getDatabasePath("cards_db").toPath(), new File(other, "backup-2022-03-03-there").toPath());
        launch();
        // In this test the restore button opens the folder chooser, which starts in the current
        // backup folder.
        activity.findViewById(R.id.backup_restore).performClick();
        shadowOf(activity.getMainLooper()).idle();
        View chooser = activity.getSupportFragmentManager().findFragmentByTag("Directory_chooser").getView();
        // a new folder is made in the one shown and opened
        chooser.findViewById(R.id.directory_chooser_new).performClick();
        shadowOf(activity.getMainLooper()).idle();
        EditTextDialog name = (EditTextDialog) activity.getSupportFragmentManager().findFragmentByTag(EditTextDialog.dialogTag);
        ((EditText) name.getDialog().findViewById(R.id.folder_create_et)).setText("Fresh");
        TestHost.press(activity.getSupportFragmentManager(), EditTextDialog.dialogTag, activity.getString(R.string.pr_set));
        assertTrue(new File(folder, "Fresh").isDirectory());
        assertEquals(new File(folder, "Fresh").getAbsolutePath(), ((TextView) chooser.findViewById(R.id.directory_chooser_path)).getText().toString());
        // Up goes from Fresh back to folder, where item 1 of the list is other.
        chooser.findViewById(R.id.directory_chooser_up).performClick();
        ListView dirs = (ListView) chooser.findViewById(R.id.directory_chooser_list);
        dirs.performItemClick(null, 1, 1);
        // Confirming stores other with a trailing slash, lists its backups and dismisses the
        // chooser.
        chooser.findViewById(R.id.directory_chooser_confirm).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(other.getAbsolutePath() + "/", ((TextView) activity.findViewById(R.id.backup_path)).getText().toString());
        assertEquals("there", row(0, R.id.backup_list_row_note));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Directory_chooser"));
    }

    @Test
    public void resetClearsTheChosenPartsAndTheWeekdaysDriveTheWeeklyBackup() {
        launch();
        // A menu item with id 0 makes the activity ask for the reset in a reset_db dialog.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
        TestHost.press(activity.getSupportFragmentManager(), "reset_db", activity.getString(R.string.pr_yes));
        // After yes, the restore dialog picks the parts to clear; with only progress ticked, the
        // stats go and the edited card for 5 remains.
        restoreDialog(true, false);
        assertEquals(0, cards());
        assertNotNull(BookDatabase.getInstance(app).getEditedCard(5));
        assertTrue(shown(R.string.reset_db_success));

        int[] days = {R.id.backup_auto_sunday, R.id.backup_auto_monday, R.id.backup_auto_tuesday,
                R.id.backup_auto_wednesday, R.id.backup_auto_thursday, R.id.backup_auto_friday,
                R.id.backup_auto_saturday};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and days is listed from Sunday, so
        // on a Wednesday 4 - 1 = 3 picks backup_auto_wednesday.
        int today = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        Intent tick = new Intent("com.dordario.eew.REMINDER");
        // Friday is the weekly backup's day until another is chosen
        assertTrue(((ToggleButton) activity.findViewById(R.id.backup_auto_friday)).isChecked());
        ((ToggleButton) activity.findViewById(today)).setChecked(true);
        // automatic backup off: no day backs up
        activity.findViewById(R.id.backup_auto_checkBox).performClick();
        // The reminder intent makes no backup while automatic backup is switched off, even though
        // today is ticked.
        new MainReceiver().onReceive(app, tick);
        assertArrayEquals(new String[0], folder.list());
        // Once it is switched back on, the same tick writes one backup whose name ends in -Auto
        // backup.
        activity.findViewById(R.id.backup_auto_checkBox).performClick();
        new MainReceiver().onReceive(app, tick);
        assertEquals(1, folder.list().length);
        assertTrue(folder.list()[0].endsWith("-Auto backup"));
    }
}
