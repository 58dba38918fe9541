/*
 * A Robolectric test that boots MainActivity through the full setup lifecycle against a local
 * server started by TestHost, then waits for a database flag on the activity. It prints the
 * visible view tree, any shown dialog fragments, the latest toast and the next started activity,
 * and renders the decor view into a PNG. It asserts nothing. The server is stopped in finally,
 * even when a step throws.
 */
package com.dordario.eew;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordario.eew.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the way the host starts the app: Robolectric creates MainActivity with the real
 * Application class, the server stand-in runs on loopback with the app's server list pointed at
 * it, the start-up work finishes, and this prints what the screen shows and writes
 * target/start.png. Run it with the README's start command (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must run before the activity is built, so that the new Application gets fresh singletons
        // and its own storage folder.
        TestHost.resetApp();
        // Started before setup, so the app's first requests already go to the local server.
        AppServer server = TestHost.startServer();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Reads the activity's private flags by reflection. Either flag ends the wait, and
            // after 30 seconds loaded is false.
            boolean loaded = TestHost.waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "databaseReady")
                    || ReflectionHelpers.<Boolean>getField(activity, "databaseFailed"), 30000);
            // A supplier that is never true just runs the looper and background threads for one
            // second, which lets work queued after the database settle.
            TestHost.waitFor(() -> false, 1000);

            System.out.println("==== " + activity.getClass().getSimpleName() + " (application "
                    + activity.getApplication().getClass().getSimpleName() + ", database "
                    + (loaded ? (ReflectionHelpers.<Boolean>getField(activity, "databaseFailed") ? "failed" : "ready") : "still loading") + ")");
            View root = activity.getWindow().getDecorView().getRootView();
            describe(root, "  ");
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Only dialog fragments whose dialog exists are described; one that exists but is
                // not showing is marked hidden.
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    Dialog dialog = ((DialogFragment) f).getDialog();
                    System.out.println("---- dialog \"" + f.getTag() + "\"" + (dialog.isShowing() ? "" : " (hidden)"));
                    describe(dialog.getWindow().getDecorView(), "  ");
                }
            }
            if (ShadowToast.getLatestToast() != null)
                System.out.println("---- toast: " + ShadowToast.getTextOfLatestToast());
            // peek leaves the intent on the queue, so this reports only the first activity the app
            // asked to start.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null)
                System.out.println("---- started: " + next.getComponent());

            File out = new File("target", "start.png");
            out.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The white fill shows through wherever the views leave the picture transparent.
            canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("==== screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Prints the shown texts of a view tree: the toolbar's title, each text, button and badge. */
    private static void describe(View view, String indent) {
        // A hidden or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only positive ids are looked up. An id with no resource entry makes idName return an
        // empty string, so the line prints without a name.
        String id = view.getId() > 0 ? idName(view) : "";
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null)
            System.out.println(indent + "title: " + ((Toolbar) view).getTitle());
        // Buttons and badges are TextViews too, so one check covers them. Newlines become " / " to
        // keep one line per view.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id)
                    + ": " + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), indent);
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
