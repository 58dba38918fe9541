/*
 * Sets up the app's sound content and Robolectric's MediaPlayer shadow, so tests can compare what
 * the player was given with plain file paths. install must run before the app opens any sound.
 * source and sound give the two sides of that comparison, both as canonical paths.
 */
package com.dordario.eew.view.unit.music;

import android.app.Application;
import android.media.MediaPlayer;

import com.dordario.eew.TestHost;
import com.dordario.eew.util.AudioFiles;
import com.dordario.eew.util.StorageUtils;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import sun.misc.Unsafe;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of playback in tests, as a device's decoder does it: each data source the app
 * hands to MediaPlayer (a sound file's descriptor) is known by the file's path and plays for
 * DURATION ms. Also the content the app's start installs (content database, bundled sounds).
 */
public final class SoundHost {

    public static final int DURATION = 3000;

    private SoundHost() {
    }

    public static void install(Application app) {
        // Every descriptor the app hands over is keyed by the path it points to, which source
        // later reads back.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        // Every source reports DURATION ms with no preparation delay, so idling DURATION ms plays
        // a file to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // A call in a state that doesn't allow it fails as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // What MainActivity's start does off the main thread, with the bundled sounds.
        TestHost.installContent(app);
        // The folders are created before the bundled sounds are copied into them.
        StorageUtils.ensureDirectories(app);
        AudioFiles.copyBundledSounds(app);
    }

    /** The sound file the player was given, as a path under the app's sound folder. */
    public static String source(MediaPlayer player) {
        // Reads the private dataSource string of the shadow's DataSource, which is the path pathOf
        // produced.
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    public static String sound(Application app, String name) {
        try {
            // getCanonicalPath resolves the path the way the /proc symlink does, so the two
            // strings compare equal.
            return new File(StorageUtils.getSoundsDir(app) + "book1/" + name).getCanonicalPath();
        } catch (IOException e) {
            // An I/O failure here fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** The open file a descriptor stands for (Linux: /proc/self/fd). */
    private static String pathOf(FileDescriptor fd) {
        try {
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            // Reads FileDescriptor's private int fd through Unsafe, since no public accessor
            // exists.
            int n = unsafe.getInt(fd, unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")));
            // On Linux /proc/self/fd/n is a symlink to the open file, so reading it gives the
            // file's path. Elsewhere this throws and the test fails.
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n)).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
