/*
 * Exercises the about screen's links and dialogs in Robolectric, reading what each click would
 * start from the activity's shadow instead of opening other apps. next takes the next started
 * intent. chosen also checks that this intent is a chooser and unwraps the intent it offers.
 * contact clicks the mail row and presses a button of the about_msg dialog by its text. The tests
 * cover the version label, the contact and support mails, help, site, rate, share and social
 * links, and the change log dialog opened from the toolbar menu.
 */
package com.dordario.eew.view.about;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private Application app;
    private AboutActivity activity;

    @Before
    public void setUp() {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, so its views and click
        // listeners exist before any click.
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private Intent next() {
        // Each call consumes the intent it returns, so successive calls hand back the started
        // activities one at a time.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent a chooser offers. */
    private Intent chosen() {
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail or share intent travels inside the chooser as its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Presses the contact dialog's button (its title reads like its first button). */
    private void contact(String button) {
        activity.findViewById(R.id.about_mail_layout).performClick();
        // Passing Button.class limits the match to buttons, so the title with the same words is
        // not the view pressed.
        TestHost.press(activity.getSupportFragmentManager(), "about_msg", Button.class, button);
    }

    @Test
    public void showsTheVersionAndContactMailsTheContactAddress() {
        assertEquals("7.0.2", ((TextView) activity.findViewById(R.id.about_appVersion)).getText().toString());
        contact(app.getString(R.string.pr_contact));
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // SENDTO carries a mailto address, whose scheme-specific part is the address itself.
        assertEquals(app.getString(R.string.dordario_mail_address), mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("7.0.2"));
    }

    @Test
    public void contactOffersSupportWithDeviceDetailsAndHelp() {
        contact(app.getString(R.string.pr_support));
        Intent mail = chosen();
        assertEquals(app.getString(R.string.dordario_support_mail_address), mail.getData().getSchemeSpecificPart());
        assertEquals("Support Ver: 7.0.2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OS Version"));

        // The support button sends the same mail.
        activity.findViewById(R.id.about_support_button).performClick();
        // The support button yields the same subject as the dialog's support choice.
        assertEquals("Support Ver: 7.0.2", chosen().getStringExtra(Intent.EXTRA_SUBJECT));

        // Help: the help page in a custom tab, whose fallback here is any viewer of the address.
        contact(app.getString(R.string.app_help));
        // Help is started directly rather than through a chooser, so next is used instead of
        // chosen.
        Intent help = next();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(new AppPreferences(app).getHelpUrl(), help.getDataString());
    }

    @Test
    public void siteRateShareAndSocialLinks() {
        String market = app.getString(R.string.market_link);
        activity.findViewById(R.id.about_site_layout).performClick();
        Intent site = next();
        // Action and data are joined into one string, so a mismatch shows both in the failure
        // message.
        assertEquals(Intent.ACTION_VIEW + " " + market, site.getAction() + " " + site.getDataString());
        activity.findViewById(R.id.about_rate_button).performClick();
        Intent rate = next();
        // Rating uses ACTION_EDIT on the same market link as the site row.
        assertEquals(Intent.ACTION_EDIT + " " + market, rate.getAction() + " " + rate.getDataString());
        activity.findViewById(R.id.about_share_button).performClick();
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.app_market_address)));

        // None of the social apps is installed: each link opens its page.
        int[] links = {R.id.facebook, R.id.twitter, R.id.telegram, R.id.instagram};
        // Only each address's start is checked, so the path after the site root may vary.
        String[] pages = {"https://www.facebook.com/", "https://twitter.com/", "http://telegram.me/", "http://instagram.com/"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent link = next();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            // The data string is the failure message, so a wrong link shows which address it
            // opened.
            assertTrue(link.getDataString(), link.getDataString().startsWith(pages[i]));
        }
    }

    @Test
    public void changeLogFromTheMenuShowsTheFullLogAndClosingMarksItRead() {
        // A fresh app has not yet seen the current change log, so the dialog has entries to show.
        assertTrue(new ChangeLog(app).hasNewVersion());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(54, 0);
        // Idling the main looper lets the dialog fragment's transaction run before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("change_log");
        View window = dialog.getDialog().getWindow().getDecorView();
        assertNotNull(TestHost.findText(window, app.getString(R.string.changelog_full_title)));
        assertNotNull(TestHost.findText(window, "Version 7.0.2"));
        assertNotNull(TestHost.findText(window, "\u2022 The notes of this release.\n"));
        // The show-full button is absent because the menu opens the full log already.
        assertNull(TestHost.findText(window, app.getString(R.string.changelog_show_full)));

        TestHost.press(activity.getSupportFragmentManager(), "change_log", app.getString(R.string.pr_close));
        // Closing stores the log as seen: there is no new version, and the log limited to new
        // entries is empty.
        assertFalse(new ChangeLog(app).hasNewVersion());
        assertTrue(new ChangeLog(app).getLog(false).isEmpty());
    }
}
