/*
 * Checks the delete-sounds screen. A temp app folder holds one 2048-byte sound under book2; the
 * list shows each book's sound size. Confirming a deletion removes that book's folder, refreshes
 * its size and shows a crouton with the amount freed.
 */
package com.dordario.eew.view.settings.deleteSounds;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.view.settings.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteSoundsActivityTest {

    @Test
    public void showsEachBooksSoundSizeAndDeletesAConfirmedBooksSounds() throws Exception {
        TestHost.resetApp();
        File app = Files.createTempDirectory("eew-sounds").toFile();
        File sound = new File(app, "Sounds/book2/2_1.ogg");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[2048]);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("z4qwxyM79U62FcQBbB8c", app.getPath()).commit();

        DeleteSoundsActivity a = Robolectric.buildActivity(DeleteSoundsActivity.class).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        // Sizes are computed in the background; the test polls for up to ten seconds for the list
        // to turn visible, then checks that the loading layout is gone.
        assertTrue(TestHost.waitFor(() -> list.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, a.findViewById(R.id.statistic_loading_layout).getVisibility());
        // Row 1 is the book with the file: 2048 bytes / 1024 shows as 2 KB, while row 0 has no
        // files and shows 0 B.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(a.getResources().getStringArray(R.array.delete_sounds)[1], ((TextView) row.findViewById(R.id.stats_title)).getText());
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.stats_value)).getText());
        assertEquals("0 B", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stats_value)).getText());

        list.performItemClick(null, 1, 1);
        // Clicking the row asks in a delete-tag dialog; yes removes the whole book2 folder, not
        // just the file.
        TestHost.press(a, "delete-tag", R.string.pr_yes);
        assertFalse(sound.getParentFile().exists());
        assertEquals("0 B", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.stats_value)).getText());
        // The crouton puts the freed amount, here 2, between the two parts of the message.
        assertTrue(Screen.shows(a, a.getString(R.string.delete_sound_succes) + " 2 " + a.getString(R.string.delete_sound_succes2)));
    }
}
