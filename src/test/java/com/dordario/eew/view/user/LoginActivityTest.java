/*
 * Tests the account screen against a local AppServer started before each test and stopped after
 * it. signIn stands in for the Google sign-in screen: it catches the intent LoginActivity starts
 * for a result and feeds back an account. It then waits until the profile form shows, which is
 * when the account is stored in AppPreferences. The tests then drive the profile, password, e-mail
 * verification and sign-out flows. Each flow waits for toasts or dialogs, because the server
 * replies off the main thread.
 */
package com.dordario.eew.view.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.view.downloads.DownloadsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private AppServer server;
    private LoginActivity activity;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        // Each test gets a fresh server, so passwords and cool-downs don't carry over between
        // tests.
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        // Stopping the server here frees it even when a test fails.
        server.stop();
    }

    /** Signs in with the Google account that the sign-in screen hands back. */
    private void signIn(Intent intent) {
        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Read by later assertions, so signIn must run before any test reads prefs.
        prefs = new AppPreferences(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_layout).getVisibility());
        activity.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts the Google sign-in screen for a result. The test reads back
        // that intent and checks its action.
        Intent signInScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.SIGN_IN", signInScreen.getAction());
        Intent account = new Intent().putExtra("email", "ann@example.com").putExtra("name", "Ann")
                .putExtra("id_token", "google-token");
        // The reply carries the e-mail, name and token extras the activity reads as the chosen
        // account.
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK, account);
        // The name field appears only after the exchange with the server, so a missing field after
        // 10 s fails the test.
        assertTrue(TestHost.waitFor(() -> field(R.id.name) != null, 10000));
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void signInBindsTheAccountToThisInstallationAndTheProfileSavesAtTheServer() {
        // a screen with the drawer offers the sign-in in its header
        ActivityController<DownloadsActivity> drawerScreen = Robolectric.buildActivity(DownloadsActivity.class).setup();
        drawerScreen.get().findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(drawerScreen.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The drawer screen is paused and stopped before the sign-in, so it can be brought back
        // later like a screen returned to.
        drawerScreen.pause().stop();

        signIn(login);
        User user = prefs.getAccount();
        // The server gives the account a non-empty uid and binds it to this installation's id.
        assertFalse(user.getUid().isEmpty());
        assertEquals(InstallationId.getInstallationId(activity), user.getDevice());
        assertEquals("Ann", field(R.id.name).getText().toString());
        assertEquals("ann@example.com", field(R.id.email).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_layout).getVisibility());

        field(R.id.name).setText("Ann Lee");
        activity.findViewById(R.id.save_button).performClick();
        // The save goes to the server. The stored account changes once the account_saved toast
        // shows.
        TestHost.waitForToast(activity, R.string.account_saved);
        assertEquals("Ann Lee", prefs.getAccount().getName());

        // Bringing the drawer screen back through restart, start and resume makes its header show
        // the saved name and hide the login button.
        drawerScreen.restart().start().resume();
        assertEquals("Ann Lee", ((TextView) drawerScreen.get().findViewById(R.id.material_drawer_account_header_name)).getText().toString());
        assertEquals(View.GONE, drawerScreen.get().findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void passwordFieldsAreCheckedAndTheServerDecides() {
        signIn(new Intent());
        // a new screen shows the stored account straight away
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Ann", field(R.id.name).getText().toString());

        // Two clicks with empty fields: the second puts the required error on the current password
        // field.
        activity.findViewById(R.id.change_password_button).performClick();
        activity.findViewById(R.id.change_password_button).performClick();
        assertEquals(activity.getString(R.string.account_field_required), field(R.id.password).getError().toString());
        field(R.id.password).setText("old");
        field(R.id.new_password).setText("secret1");
        field(R.id.confirm_password).setText("secret2");
        // The new password and its confirmation differ, so the error goes on the confirmation
        // field.
        activity.findViewById(R.id.change_password_button).performClick();
        assertEquals(activity.getString(R.string.account_password_mismatch), field(R.id.confirm_password).getError().toString());
        field(R.id.confirm_password).setText("secret1");
        // Once they match, the server accepts the change and the current password field is
        // cleared.
        activity.findViewById(R.id.change_password_button).performClick();
        TestHost.waitForToast(activity, R.string.account_password_changed);
        assertEquals("", field(R.id.password).getText().toString());

        // the server holds the new password now: the old one is refused
        field(R.id.password).setText("old");
        field(R.id.new_password).setText("secret3");
        field(R.id.confirm_password).setText("secret3");
        // The old password no longer matches at the server, so this attempt ends in the failure
        // toast.
        activity.findViewById(R.id.change_password_button).performClick();
        TestHost.waitForToast(activity, R.string.account_password_failed);

        // back leaves the password form, a changed e-mail must be an address
        activity.onBackPressed();
        field(R.id.email).setText("not an address");
        // A changed e-mail that isn't an address gets an error on the field.
        activity.findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.account_email_invalid), field(R.id.email).getError().toString());
    }

    @Test
    public void verificationMailHasACoolDownAndSignOutAsksFirst() {
        signIn(new Intent());
        // The profile fragment is tagged "account". Its dialogs live in its child fragment
        // manager.
        AccountFragment account = (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("account");
        activity.findViewById(R.id.verify_email_button).performClick();
        // Waits up to 10 s for the send_email dialog the server's reply brings up.
        assertTrue(TestHost.waitFor(() -> account.getChildFragmentManager().findFragmentByTag("send_email") != null, 10000));
        // the server was asked to send the mail; the mail can't be followed, so it stays unverified
        assertFalse(prefs.getAccount().isVerified());
        // Just after a send, the short cool-down hasn't expired.
        assertFalse(prefs.isShortCooldownExpired());
        View dialog = ((android.support.v4.app.DialogFragment) account.getChildFragmentManager()
                .findFragmentByTag("send_email")).getDialog().getWindow().getDecorView();
        assertNotNull(TestHost.findText(dialog, activity.getString(R.string.email_verify_message)));

        // sent again within the short cool-down: the long one starts and no further mail is offered
        TestHost.press(account.getChildFragmentManager(), "send_email", activity.getString(R.string.email_verify_send_email));
        assertTrue(TestHost.waitFor(prefs::isLongCooldownActive, 10000));
        // The result isn't asserted: the dialog must be present for the lookup below.
        TestHost.waitFor(() -> account.getChildFragmentManager().findFragmentByTag("send_email") != null, 10000);
        dialog = ((android.support.v4.app.DialogFragment) account.getChildFragmentManager()
                .findFragmentByTag("send_email")).getDialog().getWindow().getDecorView();
        assertNotNull(TestHost.findText(dialog, activity.getString(R.string.email_verify_interval)));
        assertNull(TestHost.findText(dialog, activity.getString(R.string.email_verify_send_email)));

        // Logout asks first. Only the yes answer in the "logout" dialog clears the stored account
        // and shows the sign-in layout again.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        TestHost.press(account.getChildFragmentManager(), "logout", activity.getString(R.string.pr_yes));
        assertNull(prefs.getAccount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_layout).getVisibility());

        // a sign-in that brings no account back fails
        activity.findViewById(R.id.sign_in_button).performClick();
        // A cancelled result with no data ends in the login_failed toast, and no account is
        // stored.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        TestHost.waitForToast(activity, R.string.login_failed);
        assertNull(prefs.getAccount());
    }
}
