/*
 * Shared start-up for the home-screen tests. holdBackgroundWork resets the app and routes RxJava's
 * io scheduler to a TestScheduler. launch builds MainActivity with a main intent, then settle
 * alternately runs the held io work and idles the main looper. The other helpers read the next
 * started screen, pick a row in a list dialog and draw frames for animations. The scheduler is a
 * static field set per test, so holdBackgroundWork must run before launch or settle.
 */
package com.dordario.eew.view.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.dordario.eew.TestHost;

import org.robolectric.Robolectric;

import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's tests: the app's background work (its io scheduler) is held until settle()
 * runs it, so each step of a start is seen in order.
 */
final class HomeHost {

    /**
     * Null until holdBackgroundWork runs, so settle called before it throws a
     * NullPointerException.
     */
    private static TestScheduler io;

    private HomeHost() {
    }

    /** Call first in @Before; RxJavaPlugins.reset() in @After. */
    static void holdBackgroundWork() {
        TestHost.resetApp();
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        io = new TestScheduler();
        // The handler ignores the default scheduler it is given and always returns the held one.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
    }

    /** Runs the held background work and then what it hands to the main thread. */
    static void settle() {
        // Three rounds cover io work that posts to the main thread, which in turn schedules more
        // io work, up to that depth; anything deeper stays held.
        for (int i = 0; i < 3; i++) {
            io.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the home screen the way the launcher does, and lets its start-up work finish. */
    static MainActivity launch() {
        // an earlier screen's messages are gone (the crouton queue is the process's)
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        return activity;
    }

    /** The screen the activity opened last, or null. */
    static Class<?> next(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An intent that names no component, such as a view of a URL, also gives null.
        return intent == null || intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    /** Picks the row of the list dialog shown under the tag. */
    static void pick(FragmentActivity activity, String tag, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        TestHost.clickRow(TestHost.find(dialog.getDialog().getWindow().getDecorView(), ListView.class, null), row);
    }

    /** Lets the window draw its frames for a second, as an animation (the drawer's) needs. */
    static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height, which the decor has before its first layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        // Twenty-five steps of 40 ms make up the second, and a draw after each step lets
        // animations advance frame by frame.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            decor.draw(canvas);
        }
    }
}
