/*
 * Robolectric tests of installing a picked zip of sounds from the settings screen. setUp points
 * the app at a temporary folder, creates its subfolders and opens the settings screen with the
 * first-visit help dismissed. Each test makes archives with zip, delivers them through pick as the
 * file picker's result, and confirms with install. It then checks the extracted files or the
 * message shown. Pick and install must be called in that order, since install presses Yes on the
 * dialog that a valid pick opens.
 */
package com.dordario.eew.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.dordario.eew.view.settings.Screen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallZipTest {

    private File root, app;
    private PreferencesActivity a;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        root = Files.createTempDirectory("eew-zip").toFile();
        // The app folder sits inside root, so archives written to root are outside it.
        app = new File(root, "app");
        // The folder path is stored before ensureDirectories, which creates the subfolders, such
        // as Sounds/book3, under that path.
        useFolder(app);
        StorageUtils.ensureDirectories(RuntimeEnvironment.getApplication()); // as the app's start does
        a = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The first visit shows a help dialog, which is closed before rows are tapped.
        dialog(a, "preferences-help").dismiss();
    }

    private void useFolder(File dir) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("z4qwxyM79U62FcQBbB8c", dir.getPath()).commit();
    }

    private File zip(String name, String... entries) throws Exception {
        File file = new File(root, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Entries ending in "/" are folders and get no data; each file entry holds its own
                // name as content, so a test can compare a file's bytes with its path.
                if (!entry.endsWith("/"))
                    out.write(entry.getBytes());
                out.closeEntry();
            }
        }
        return file;
    }

    /** Picks the file in the file picker that the sounds row opens. */
    private void pick(Uri file) {
        // Row 6 of the general section opens the picker. The test checks the request code and the
        // chooser action, then returns the file as a RESULT_OK result.
        Screen.row(a, R.id.preference_general_layout, 6, false);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(41, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        Screen.idle();
    }

    /** Confirms the install and waits for it to end. */
    private void install() {
        TestHost.press(a, "install_zip", R.string.pr_yes);
        // Waits up to 10000 ms for the progress dialog to close, which marks the end of the
        // install.
        assertTrue(TestHost.waitFor(() -> dialog(a, "progress") == null, 10000));
    }

    @Test
    public void aPickedZipOfSoundsIsInstalledIntoTheSoundsFolder() throws Exception {
        pick(Uri.fromFile(zip("sounds.zip", "book2/", "book2/2_1.ogg")));
        install();
        assertEquals("book2/2_1.ogg", new String(Files.readAllBytes(new File(app, "Sounds/book2/2_1.ogg").toPath())));
        assertTrue(Screen.shows(a, a.getString(R.string.installing_success)));

        // an archive that names its files only, not their folders, after book 3's sounds were deleted
        assertTrue(new File(app, "Sounds/book3").delete());
        // No folder entry is listed for book3, so the install must create the folder itself.
        pick(Uri.fromFile(zip("sounds3.zip", "book3/3_1.ogg")));
        install();
        assertEquals("book3/3_1.ogg", new String(Files.readAllBytes(new File(app, "Sounds/book3/3_1.ogg").toPath())));
    }

    @Test
    public void installRefusesOtherFilesUnreadablePathsEscapingEntriesAndReadOnlyFolders() throws Exception {
        pick(Uri.fromFile(new File(root, "sounds.rar")));
        assertTrue(Screen.shows(a, a.getString(R.string.extension_error)));
        // Ten seconds are run on the main looper so the extension error is gone before the next
        // message is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // that message goes
        // A content URI gives no file path, which shows path_error and no install dialog.
        pick(Uri.parse("content://com.example.files/document/7"));
        assertTrue(Screen.shows(a, a.getString(R.string.path_error)));
        assertNull(dialog(a, "install_zip"));

        new File(app, "Sounds2").mkdir();
        // Each entry resolves outside Sounds: "Sounds/../evil.ogg" points at app/evil.ogg and
        // "Sounds/../Sounds2/evil.ogg" at app/Sounds2/evil.ogg. Both must fail without writing the
        // file.
        for (String entry : new String[]{"../evil.ogg", "../Sounds2/evil.ogg"}) {
            pick(Uri.fromFile(zip("evil.zip", entry)));
            install();
            assertTrue(entry, Screen.shows(a, a.getString(R.string.installing_failed)));
            assertFalse(new File(app, "Sounds/" + entry).exists());
        }

        // The folder "gone" does not exist; after Yes is pressed the read-only message appears and
        // no progress dialog is opened, so install() would have nothing to wait for.
        useFolder(new File(root, "gone"));
        pick(Uri.fromFile(zip("sounds.zip", "book2/2_1.ogg")));
        TestHost.press(a, "install_zip", R.string.pr_yes);
        assertTrue(Screen.shows(a, a.getString(R.string.installing_read_only)));
        assertNull(dialog(a, "progress"));
    }
}
