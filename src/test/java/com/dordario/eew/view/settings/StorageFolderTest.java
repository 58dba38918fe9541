/*
 * Checks moving the app's storage folder from the preferences screen under Robolectric. Each test
 * starts from a fresh app whose folder is a temp old directory holding one 3000-byte sound. It
 * opens the storage row's path dialog, sets a target and answers the move question. It then waits
 * for the progress dialog to close before it checks the files, the stored preference,
 * StorageUtils.appDir, the row summary and the crouton. ShadowStatFs stats decide whether a target
 * has room.
 */
package com.dordario.eew.view.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import static com.dordario.eew.TestHost.press;
import static com.dordario.eew.view.settings.Screen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageFolderTest {

    private SharedPreferences prefs;
    /**
     * root is the temp directory, old is the starting app folder inside it, and sound is the one
     * file a move must carry.
     */
    private File root, old, sound;
    private PreferencesActivity a;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        root = Files.createTempDirectory("eew-storage").toFile();
        old = new File(root, "old");
        sound = new File(old, "Sounds/book2/2_1.ogg");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[3000]);
        // Gives root 1000 total, free and available blocks; the full folder later gets zero free
        // blocks, which makes the move fail the space check.
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
        // The folder is set in both the preference and StorageUtils before the activity starts, so
        // the screen reads old as the current folder.
        useFolder(old);
        a = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The activity shows a help dialog when it starts; it is dismissed so that it does not sit
        // over the dialogs the tests open.
        dialog(a, "preferences-help").dismiss();
    }

    private void useFolder(File dir) {
        prefs.edit().putString("z4qwxyM79U62FcQBbB8c", dir.getPath()).commit();
        StorageUtils.setAppDirectory(dir.getPath());
    }

    /** Opens the path dialog from the storage row. */
    private EditText pathDialog() {
        // Row 8 of the general section is the storage row; summary() reads the same index, so both
        // must change together if rows move.
        Screen.row(a, R.id.preference_general_layout, 8, false);
        return dialog(a, EditTextDialog.dialogTag).getDialog().findViewById(R.id.folder_create_et);
    }

    /** Types the path, sets it and answers the move question. */
    private void choose(File dir, int answer) {
        pathDialog().setText(dir.getPath());
        press(a, EditTextDialog.dialogTag, R.string.pr_set);
        // After Set, a Create-folder dialog asks whether to move the files; answer is the string
        // id of the button pressed, yes to move or no to only switch.
        press(a, "Create-folder", answer);
        // The move runs behind a progress dialog; waiting up to ten seconds for it to close keeps
        // the asserts from racing the copy.
        assertTrue(TestHost.waitFor(() -> dialog(a, "progress") == null, 10000));
    }

    private String summary() {
        View row = ((android.view.ViewGroup) a.findViewById(R.id.preference_general_layout)).getChildAt(8);
        return ((TextView) row.findViewById(R.id.preference_summary)).getText().toString();
    }

    @Test
    public void pathDialogMovesTheFilesToTheTypedFolder() throws Exception {
        EditText path = pathDialog();
        assertEquals(old.getPath(), path.getText().toString());
        press(a, EditTextDialog.dialogTag, R.string.setting_set_path_external); // the SD card help
        assertNotNull(dialog(a, "prefs_setExtSD_help"));

        File target = new File(root, "card");
        target.mkdir();
        choose(target, R.string.pr_yes);
        // The files land in a subfolder named app_name_hidden inside the chosen target, so
        // card/app_name_hidden becomes the new folder rather than card itself.
        File moved = new File(target, a.getString(R.string.app_name_hidden));
        assertEquals(moved.getPath(), prefs.getString("z4qwxyM79U62FcQBbB8c", null));
        assertEquals(moved.getPath(), StorageUtils.appDir);
        assertEquals(3000, new File(moved, "Sounds/book2/2_1.ogg").length());
        assertFalse(old.exists());
        assertTrue(summary().endsWith(moved.getPath()));
        assertTrue(Screen.shows(a, a.getString(R.string.move_files_success)));
        // The image loader's disk cache follows to the files subfolder of the new location;
        // comparing canonical files ignores differences in how the same path is spelled.
        assertEquals(new File(moved, "files").getCanonicalFile(),
                ImageLoader.getInstance().getDiskCache().getDirectory().getCanonicalFile());
    }

    @Test
    public void noOnlySwitchesToAFolderTheChooserBrowsedAndCreated() {
        pathDialog();
        press(a, EditTextDialog.dialogTag, R.string.file_browser);
        // The chooser opens at the current folder, and its list shows that folder's
        // subdirectories, here only Sounds.
        View chooser = dialog(a, "Directory_chooser").getView();
        TextView shown = chooser.findViewById(R.id.directory_chooser_path);
        assertEquals(old.getPath(), shown.getText().toString());
        ListView list = chooser.findViewById(R.id.directory_chooser_list);
        assertEquals("Sounds", list.getAdapter().getItem(0));
        // Clicking item 0 enters Sounds; the two Up clicks below then climb from old/Sounds to old
        // and on to root.
        list.performItemClick(null, 0, 0);
        assertEquals(new File(old, "Sounds").getPath(), shown.getText().toString());
        chooser.findViewById(R.id.directory_chooser_up).performClick();
        chooser.findViewById(R.id.directory_chooser_up).performClick();
        assertEquals(root.getPath(), shown.getText().toString());
        chooser.findViewById(R.id.directory_chooser_new).performClick();
        // Pressing Set without typing creates root/app_name_hidden, so the name dialog starts
        // filled with that name, and the chooser moves into the new folder.
        press(a, EditTextDialog.dialogTag, R.string.pr_set);
        File created = new File(root, a.getString(R.string.app_name_hidden));
        assertTrue(created.isDirectory());
        assertEquals(created.getPath(), shown.getText().toString());

        chooser.findViewById(R.id.directory_chooser_confirm).performClick();
        // Answering no switches without moving: the setting changes, old keeps its sound, and the
        // new folder gets only an empty Sounds layout, seen through Sounds/book6.
        press(a, "Create-folder", R.string.pr_no);
        assertEquals(created.getPath(), prefs.getString("z4qwxyM79U62FcQBbB8c", null));
        assertEquals(created.getPath(), StorageUtils.appDir);
        assertTrue(new File(created, "Sounds/book6").isDirectory());
        assertTrue(sound.exists());
        assertFalse(new File(created, "Sounds/book2/2_1.ogg").exists());
        assertTrue(Screen.shows(a, a.getString(R.string.set_path_success)));
        assertTrue(summary().endsWith(created.getPath()));
    }

    @Test
    public void moveRefusesUnwritableOrNestedTargetsAndNeedsSpaceAndAWholeCopy() throws Exception {
        // root/missing does not exist, so the move is refused as read-only before anything is
        // copied.
        choose(new File(root, "missing"), R.string.pr_yes);
        assertTrue(Screen.shows(a, a.getString(R.string.path_move_read_only)));
        File nested = new File(old, "Sounds");
        choose(nested, R.string.pr_yes);
        assertTrue(Screen.shows(a, a.getString(R.string.folder_error)));
        assertEquals(old.getPath(), prefs.getString("z4qwxyM79U62FcQBbB8c", null));

        File full = new File(root, "full");
        full.mkdir();
        // Zero free and available blocks for full make the space check fail against the 3000 bytes
        // that would move.
        ShadowStatFs.registerStats(full, 1000, 0, 0);
        choose(full, R.string.pr_yes);
        assertTrue(Screen.shows(a, a.getString(R.string.no_space_error)));
        assertTrue(sound.exists());
        // the files stay where they were, and so does the app's folder
        assertEquals(old.getPath(), prefs.getString("z4qwxyM79U62FcQBbB8c", null));
        assertEquals(old.getPath(), StorageUtils.appDir);
        assertTrue(summary().endsWith(old.getPath()));

        // Naming the target after app_name_hidden puts the new directory where the sound must be
        // copied, so that one copy fails and the move must leave the source and the setting as
        // they were.
        File clash = new File(root, "clash/" + a.getString(R.string.app_name_hidden));
        new File(clash, "Sounds/book2/2_1.ogg").mkdirs(); // a folder where the sound must go
        choose(clash, R.string.pr_yes);
        assertTrue(Screen.shows(a, a.getString(R.string.move_files_fail)));
        assertTrue(sound.exists());
        assertEquals(old.getPath(), prefs.getString("z4qwxyM79U62FcQBbB8c", null));
        assertEquals(old.getPath(), StorageUtils.appDir);
    }
}
