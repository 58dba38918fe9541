/*
 * Shows the about screen: the app version, contact and site tiles, rate, share and support
 * buttons, and links to social pages. Taps on views go to onClick, and the two options-menu items
 * (ids 53 and 54) go to onOptionsItemSelected. The contact tile opens a three-button dialog whose
 * buttons call back into onPositive, onNeutral and onNegativeButtonClicked. The change-log dialog
 * reports back through onSelected. The resources and changeLog fields set in onCreate are shared
 * by these later handlers, so they all assume onCreate has run.
 */
package com.dordario.eew.view.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.logging.AppLogger;

import com.dordario.eew.R;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.search.SearchActivity;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

/**
 * Activity that contains the about information
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener, ChangeLogDialog.ChangeLogListener, ISimpleDialogListener {

    /**
     * Helper that is used to show the change log dialog
     */
    private ChangeLog changeLog;

    ActionBar actionBar;

    /**
     * Cached in onCreate and read by the menu and click handlers, which only run after the view is
     * built.
     */
    Resources resources;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // setContentView and drawerEnabled are both set before super.onCreate, so anything the
        // base class does during its own onCreate already sees this layout and this flag.
        setContentView(R.layout.about_us);

        drawerEnabled = false;
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        // Android runtimes normally skip Java assertions, so a missing action bar would instead
        // fail with a NullPointerException on the next line.
        assert actionBar != null;
        actionBar.setTitle(R.string.menu_about);

        // Kept for menu item 54, which shows the full log, and for onSelected, which reports a
        // declined log.
        changeLog = new ChangeLog(this);

        resources = getResources();
        TextView versionText = (TextView) findViewById(R.id.about_appVersion);
        versionText.setText(getAppVersion(this));

        findViewById(R.id.about_mail_layout)
                .setOnClickListener(this);
        findViewById(R.id.about_site_layout)
                .setOnClickListener(this);


        // The three buttons below share this activity as their click listener and get the same
        // bold title typeface; onClick tells them apart by view id.
        Button rateButton = (Button) findViewById(R.id.about_rate_button);
        rateButton.setOnClickListener(this);
        rateButton.setText(R.string.pr_rate_us);
        FontUtils.applyTypefaceRes(rateButton, R.string.font_title_bold, this);

        Button shareButton = (Button) findViewById(R.id.about_share_button);
        shareButton.setOnClickListener(this);
        shareButton.setText(R.string.pr_share);
        FontUtils.applyTypefaceRes(shareButton, R.string.font_title_bold, this);

        Button supportButton = (Button) findViewById(R.id.about_support_button);
        supportButton.setOnClickListener(this);
        supportButton.setText(R.string.pr_support);
        FontUtils.applyTypefaceRes(supportButton, R.string.font_title_bold, this);

    }

    /**
     * Retrieves the application version string for the application
     *
     * @param mContext Context for the operation
     * @return The version string for this application
     */
    private static String getAppVersion(Context mContext) {
        // Reads versionName for this package from the PackageManager. If the package lookup fails,
        // the exception is logged and a hard-coded version string is returned, so the caller
        // always gets text unless the manifest leaves versionName unset.
        try {
            return mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            AppLogger.logException(e);
        }
        return "7.0.2";
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item ids 53 and 54 must match the cases in onOptionsItemSelected. The rate item is
        // always shown as an action with its icon, while the change-log item stays in the overflow
        // menu.
        final MenuItem item = menu.add(0, 53, 0, R.string.menu_rate);
        item.setIcon(R.drawable.ic_menu_rate);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(
                0,
                54,
                1,
                R.string.menu_change_log).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Tries the market link with ACTION_EDIT first; any exception, such as no activity
            // handling it, falls back to opening the market web address with ACTION_VIEW.
            case 53:// menu rate app

            {
                try {
                    final Intent intent = new Intent(Intent.ACTION_EDIT,
                            Uri.parse(resources.getString(R.string.market_link)));
                    startActivity(intent);
                } catch (final Exception e) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(resources.getString(R.string.app_market_address)));
                    startActivity(intent);
                }
                return true;
            }
            case 54:// menu change log
            {
                // Passing true requests the full change log rather than only the new entries.
                ChangeLogDialog.showChangeLog(this, changeLog.getLog(true), true);

                return true;
            }

        }
        // Unknown ids, including the home button, are left to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the app's own SearchActivity with the "view" extra set to true instead of the
        // system search UI. Returning false reports that no system search was started.
        final Intent searchActivityIntent = new Intent(this, SearchActivity.class);
        searchActivityIntent.putExtra("view", true);
        startActivity(searchActivityIntent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
        return false;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Builds the contact dialog with request code 88 and a tag. Its positive, neutral and
            // negative buttons arrive in the three button callbacks below.
            case R.id.about_mail_layout: {

                final SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment
                        .createBuilder(this,
                                getSupportFragmentManager()).setTitle(R.string.pr_contact)
                        .setMessage(
                                getResources().getString(R.string.contact_us_msg) + "\n" +
                                        getResources().getString(R.string.contact_us_msg2))
                        .setPositiveButtonText(R.string.pr_contact)
                        .setNeutralButtonText(R.string.pr_support)
                        .setNegativeButtonText(R.string.app_help)
                        .setFontPath("Fonts4000/koodak.otf")
                        .setTag("about_msg");
                builder.setExtras(new Bundle());
                builder.setRequestCode(88);
                builder.show();
            }
            break;
            case R.id.about_site_layout:
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.market_link)));
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    Crouton.clearCroutonsForActivity(this);
                    Crouton.makeText(this,
                            R.string.no_internet_app_found,
                            CroutonStyle.ALERT,
                            R.id.crouton_viewg).setConfiguration(com.dordario.eew.libraries.crouton.CroutonAnimation.STANDARD).show();

                } catch (final Exception e) {

                }
                break;
            // Same flow as menu item 53: first ACTION_EDIT on the market link, then ACTION_VIEW on
            // the market address if that fails.
            case R.id.about_rate_button: {
                try {
                    final Intent intent = new Intent(Intent.ACTION_EDIT,
                            Uri.parse(resources.getString(R.string.market_link)));
                    startActivity(intent);
                } catch (final Exception e) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(resources.getString(R.string.app_market_address)));
                    startActivity(intent);
                }
            }
            break;
            case R.id.about_share_button:
                // The shared text is the share message, a newline, and then the market address;
                // the subject travels separately in EXTRA_SUBJECT.
                final String sharedText = resources.getString(R.string.share_content) + "\n"
                        + resources.getString(R.string.app_market_address);
                final Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        resources.getString(R.string.share_subject));
                share.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                share.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(share, "Share via "));
                break;
            case R.id.about_support_button:
                sendSupportEmail(this);
                break;
        }
    }

    /**
     * Static and Context-based, so it can be called without an AboutActivity instance. It
     * addresses the support mailbox, puts the version in the subject, and builds a body with
     * device, installation ID, version, market and OS details for tracking the issue.
     */
    public static void sendSupportEmail(Context context) {
        final String version = getAppVersion(context);
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                context.getResources().getString(R.string.dordario_support_mail_address), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support Ver: " + version);
        final String msg = "-----DO NOT DELETE!-----\n" + "Device : " + Build.MANUFACTURER + " "
                + Build.MODEL + "\nInstallation ID (For tracking errors) : "
                + InstallationId.getInstallationId(context) + "\n" + "Version : "
                + version + " (" + context.getString(R.string.market) + ")\n"
                + "OS Version : " + Build.VERSION.RELEASE + ""
                + context.getResources().getString(R.string.explain_issue) + " \n";
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.send_mail)));
    }

    // Opens the Google+ page in the Google+ app, or in the browser when the app is missing
    private void openGooglePlusPage() {
        try {
            final Intent linkintent = new Intent(Intent.ACTION_VIEW);
            // setClassName targets one exact activity, so startActivity throws
            // ActivityNotFoundException when that app or class is absent, and the catch below
            // opens the web page instead.
            linkintent.setClassName("com.google.android.apps.plus",
                    "com.google.android.apps.plus.phone.UrlGatewayActivity");
            linkintent.putExtra("customAppUri", "");
            startActivity(linkintent);
        } catch (final ActivityNotFoundException e) {
            final Intent linkintent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://plus.google.com/100000000000000000000/posts"));
            startActivity(linkintent);
        }

    }

    /**
     * Public with a single View parameter, the signature Android requires for a layout
     * android:onClick handler. Each case opens the network's app when possible and the web page
     * otherwise.
     */
    public void socialOnClick(final View view) {
        switch (view.getId()) {
            case R.id.google_plus: {
                openGooglePlusPage();
            }
            break;
            case R.id.facebook: {
                try {
                    // The lookup throws NameNotFoundException when the app is not installed, which
                    // sends the user to the web page in the catch below.
                    final int versionCode = getPackageManager().getPackageInfo(
                            "com.facebook.katana", 0).versionCode;
                    // Picks the URI format by installed app version: version code 3002850 or
                    // higher uses the facewebmodal link wrapping the web address, and 3002849 or
                    // lower uses the page-id link.
                    if (versionCode >= 3002850) { // newer versions
                        final String facebookAddress = "https://www.facebook.com/examplecompany";
                        final Uri uri = Uri.parse("fb://facewebmodal/f?href="
                                + facebookAddress);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } else { // older versions
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("fb://page/" + "1000000000000000")));
                    }
                } catch (final PackageManager.NameNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://www.facebook.com/examplecompany")));
                }

            }
            break;
            case R.id.twitter: {
                Intent intent;
                try {
                    // Called only as a presence check; if it throws, or the app URI cannot be
                    // built, the intent falls back to the web profile.
                    getPackageManager().getPackageInfo(
                            "com.twitter.android", 0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("twitter://user?user_id=1000000000"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (final Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://twitter.com/examplecompany"));
                }

                startActivity(intent);

            }
            break;
            case R.id.telegram: {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Starts as a plain web intent; setPackage narrows it to the app only when the app
                // is installed, otherwise any handler such as a browser receives it.
                intent.setData(Uri.parse("http://telegram.me/examplecompany"));
                try {
                    getPackageManager().getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES);
                    intent.setPackage("org.telegram.messenger");
                } catch (PackageManager.NameNotFoundException e) {
                    // no-op
                }
                startActivity(intent);

            }
            break;
            case R.id.instagram: {
                final Uri uri = Uri.parse("http://instagram.com/_u/examplecompany");
                try {
                    final Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                    // Restricting to the app package makes startActivity throw
                    // ActivityNotFoundException when the app is missing, which switches to the
                    // plain web profile below.
                    instagramIntent.setPackage("com.instagram.android");

                    startActivity(instagramIntent);
                } catch (final ActivityNotFoundException e) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/examplecompany")));
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Neither the bundle nor the request code is inspected, so every positive-button callback this
     * activity receives sends this email. The subject joins the subject text, the version, a dash
     * and the market name.
     */
    @Override
    public void onPositiveButtonClicked(final Bundle bundle) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                getResources().getString(R.string.dordario_mail_address), null));
        final String version = getAppVersion(AboutActivity.this);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.send_mail_subject)
                        + "" + version + "-" + getString(R.string.market));
        final String msg = "-----DO NOT DELETE!-----\n"
                + "Installation ID (For tracking errors) : "
                + InstallationId.getInstallationId(getApplicationContext())
                + ""
                + getResources().getString(R.string.email_content) + " \n";
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(emailIntent,
                getResources().getString(R.string.send_mail)));

    }

    @Override
    public void onNegativeButtonClicked(final Bundle bundle) {
        // The negative button of the contact dialog is labelled app help and opens the help
        // screen.
        AppUtils.openHelpScreen(this);
    }

    @Override
    public void onNeutralButtonClicked(final Bundle bundle) {
        // Builds the same support email as sendSupportEmail but reads the installation ID through
        // the application context; keep the two bodies in step when editing either.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                getResources().getString(R.string.dordario_support_mail_address), null));

        final String version = getAppVersion(AboutActivity.this);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support Ver: " + version);
        final String msg = "-----DO NOT DELETE!-----\n" + "Device : " + Build.MANUFACTURER + " "
                + Build.MODEL + "\nInstallation ID (For tracking errors) : "
                + InstallationId.getInstallationId(getApplicationContext()) + "\n" + "Version : "
                + version + " (" + getString(R.string.market) + ")\n"
                + "OS Version : " + Build.VERSION.RELEASE + ""
                + getResources().getString(R.string.explain_issue) + " \n";
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(emailIntent,
                getResources().getString(R.string.send_mail)));
    }

    @Override
    public void onSelected(final boolean fullLog) {
        // Only a declined log is forwarded to ChangeLog; choosing the full log needs no further
        // action here.
        if (!fullLog) {
            changeLog.onDeclined();

        }
    }
}
