/*
 * Checks how a unit card's word picture loads under the preference modes the tests set, with no
 * remote host to reach. setUp resets the app and points the singleton image loader at this test's
 * folder. It then works out the cache file for word 25 and deletes it, so every test starts with
 * nothing cached. cachePicture plants a real image at that path. The helpers poll the card's image
 * view until it holds either that image (loaded) or the failure drawable (failed). Each test
 * writes the mode before opening the screen.
 */
package com.dordario.eew.view.unit;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.dordario.eew.EssentialEnglishWords;
import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.StorageUtils;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static com.dordario.eew.view.unit.UnitActivityTest.card;
import static com.dordario.eew.view.unit.UnitActivityTest.open;
import static com.dordario.eew.view.unit.UnitActivityTest.pick;
import static com.dordario.eew.view.unit.UnitActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The word's picture: the URL the card builds points at no reachable host here, so a picture
 * shows only from the image loader's disk cache, the folder where downloaded pictures land.
 */
@RunWith(RobolectricTestRunner.class)
public class WordPictureTest {

    private Application app;
    private File cached;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        TestHost.installContent(app);
        // The loader is a process singleton: give it this test's folder, as a changed folder does.
        ImageLoader.getInstance().destroy();
        EssentialEnglishWords.initImageLoader(app);
        // Word 25 of book 1, named as the download manager names the pictures it saves.
        String url = StorageUtils.getRemoteImagesUrl(1) + "1_2_5.jpg";
        // The cache name is what HashCodeFileNameGenerator derives from the whole URL string, so
        // this path matches only if the URL is built exactly as the app builds it. delete()
        // returns false when the file is absent, which is ignored.
        cached = new File(StorageUtils.getFilesDir(app), new HashCodeFileNameGenerator().generate(url));
        cached.delete();
    }

    private void mode(int mode) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a screen
        // opened right after in the same process already reads the new mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Wh1SlPzP3JZk", mode).apply();
    }

    private void cachePicture() throws Exception {
        // After a reset the cache folder may not exist yet, so it is created first.
        cached.getParentFile().mkdirs();
        // The source path is relative to the working directory, so the test expects to run from
        // the module folder. REPLACE_EXISTING lets this run even when a file is already there.
        Files.copy(new File("src/main/res/drawable/book_vol_1.png").toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Drawable picture(View card) {
        return ((ImageView) card.findViewById(R.id.word_pic)).getDrawable();
    }

    private static boolean loaded(View card) {
        // Polls for up to 10 s until the view holds a BitmapDrawable whose bitmap is 120 wide. It
        // returns false on timeout, so the surrounding assertTrue fails instead of hanging.
        return TestHost.waitFor(() -> picture(card) instanceof BitmapDrawable
                && ((BitmapDrawable) picture(card)).getBitmap().getWidth() == 120, 10000);
    }

    private static boolean failed(View card) {
        // getCreatedFromResId reports the resource the drawable was made from, which tells the
        // loading_failed drawable apart from any other image. This wait allows up to 20 s.
        return TestHost.waitFor(() -> picture(card) != null
                && shadowOf(picture(card)).getCreatedFromResId() == R.drawable.loading_failed, 20000);
    }

    @Test
    public void pictureShowsFromTheDiskCache() throws Exception {
        // Mode 2 with the picture already cached: it loads from disk, and the card offers no
        // download button.
        mode(2);
        cachePicture();
        View card = card(open(app, 4));
        assertTrue(loaded(card));
        assertFalse(shows(card, R.id.word_download_btn));
    }

    @Test
    public void unreachablePictureShowsThePlaceholderAndRetry() {
        // Mode 1 aims at the remote URL, which can't be reached here, so the card ends on the
        // failure drawable.
        mode(1);
        assertTrue(failed(card(open(app, 4))));

        // Cached only, nothing cached: the cue page offers the download.
        mode(2);
        UnitActivity activity = open(app, -1);
        pick(activity, 4);
        View card = card(activity);
        assertTrue(failed(card));
        assertTrue(shows(card, R.id.word_download_btn));
        // The click hides the button within 5 s. The fetch still can't reach the host, so the
        // failure drawable stays.
        card.findViewById(R.id.word_download_btn).performClick();
        assertTrue(TestHost.waitFor(() -> !shows(card, R.id.word_download_btn), 5000));
        assertTrue(failed(card));
    }

    @Test
    public void loadOnRevealWaitsForTheAnswer() throws Exception {
        // No mode is written here, so the screen uses whatever it reads when the key is unset.
        cachePicture();
        UnitActivity activity = open(app, -1);
        pick(activity, 4);
        View card = card(activity);
        // The condition is never true: this only lets 500 ms of real time pass. That gives any
        // load that started on its own time to finish before the null check.
        TestHost.waitFor(() -> false, 500);
        assertNull(picture(card));
        // Revealing the answer starts the load, and the cached file then shows.
        card.findViewById(R.id.show_ans).performClick();
        assertTrue(loaded(card));
    }
}
