/*
 * Runs the purchase screen against a local AppServer and a bound billing service that answers with
 * a plain Binder. It checks that every path to unlocking books fails unless the server confirms
 * it. setUp resets the app, clears the purchases held by BillingRemoteService.Stub, starts the
 * server and registers the wallet's bind intent so IabHelper's binding connects. tearDown clears
 * the stub again and stops the server. account signs in through NetworkClient and saves the
 * returned profile, so BillingActivity sees a signed-in user whose verified flag the test chooses.
 * Each test ends on the expected toast, and most also check that nothing became unlocked.
 */
package com.dordario.eew.view.billing;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.view.View;
import android.widget.EditText;

import com.billing.remote.BillingRemoteService;
import com.dordario.eew.R;
import com.dordario.eew.TestHost;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.network.response.UserProfile;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.view.billing.util.IabHelper;
import com.dordario.eew.view.settings.EditTextDialog;
import com.dordario.eew.view.user.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    private AppServer server;
    private Application app;
    private BillingActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        // Cleared here and again in tearDown, so every test starts with the store owning nothing.
        BillingRemoteService.Stub.clear();
        server = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // the wallet's billing service answers with the store stand-in
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.WALLET_PACKAGE),
                new ComponentName(IabHelper.WALLET_PACKAGE, "BillingService"), new Binder());
    }

    @After
    public void tearDown() {
        BillingRemoteService.Stub.clear();
        server.stop();
    }

    /** An account signed in at the server; verified as after following the verification mail. */
    private void account(boolean verified) {
        Map<String, String> fields = new HashMap<>();
        fields.put("email", "ann@example.com");
        // The sign-in carries the same installation id the account is saved under below.
        fields.put("device", InstallationId.getInstallationId(app));
        UserProfile[] profile = {null};
        // The answer arrives asynchronously and is kept in a one-element array, since the lambda
        // can capture only effectively final variables.
        NetworkClient.getInstance(app).sendAccountRequest(0, "signin", fields, answer -> profile[0] = answer);
        // Waits at most ten seconds for the answer, failing the test otherwise.
        assertTrue(TestHost.waitFor(() -> profile[0] != null, 10000));
        User user = new User();
        user.setUid(profile[0].getUid());
        user.setEmail(profile[0].getEmail());
        user.setToken(profile[0].getToken());
        // Verified is set locally, matching an account whose verification mail was followed.
        user.setVerified(verified);
        new AppPreferences(app).saveAccount(InstallationId.getInstallationId(app), user);
    }

    private void launch() {
        activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void installWallet() {
        PackageInfo wallet = new PackageInfo();
        // A package registered under the wallet's name makes the wallet count as installed, so Buy
        // goes to the store instead of offering an install.
        wallet.packageName = IabHelper.WALLET_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(wallet);
    }

    private void assertNothingUnlocked() {
        // Locked means no stored value and no valid unit in any of the six books.
        assertEquals("", DatabaseSetup.getStoredValueA(app));
        for (int book = 1; book <= 6; book++)
            assertFalse(DatabaseSetup.isUnitValid(app, book));
    }

    @Test
    public void firstVisitRestoresNothingAndTheUnpaidStoreCancelsTheBuy() {
        account(true);
        launch();
        // the first visit restores the purchases: the store owns nothing, the server refuses
        TestHost.waitForToast(app, R.string.purchase_not_owned);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_options).getVisibility());

        installWallet();
        click(R.id.purchase_market);
        // With the wallet installed, Buy reaches the store, which cancels the unpaid purchase.
        TestHost.waitForToast(app, R.string.billing_user_canceled);
        assertNothingUnlocked();
    }

    @Test
    public void redeemDownloadsAndRestoreAreRefusedByTheServer() {
        account(true);
        // Marking the purchases restored stops the automatic restore, so its toast doesn't mix
        // with the ones below.
        new AppPreferences(app).setRestored();
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_options).getVisibility());

        // without the wallet app, Buy offers to install it
        click(R.id.purchase_market);
        TestHost.press(activity.getSupportFragmentManager(), "Appcoin_Wallet", app.getString(R.string.install));
        // The install button opens the wallet's market page.
        assertEquals("market://details?id=com.appcoins.wallet", shadowOf(activity).getNextStartedActivity().getDataString());

        click(R.id.redeem_dordario);
        // Idled so the redeem dialog is attached before it is looked up by its tag.
        shadowOf(activity.getMainLooper()).idle();
        EditTextDialog redeem = (EditTextDialog) activity.getSupportFragmentManager().findFragmentByTag(EditTextDialog.dialogTag);
        ((EditText) redeem.getDialog().findViewById(R.id.folder_create_et)).setText("GIFT2024");
        TestHost.press(activity.getSupportFragmentManager(), EditTextDialog.dialogTag, app.getString(R.string.billing_redeem_button));
        // The server doesn't accept the code and the screen shows wrong_code.
        TestHost.waitForToast(app, R.string.wrong_code);

        click(R.id.download_books);
        TestHost.waitForToast(app, R.string.purchase_not_owned);

        // even a purchase that a test makes the store report is not verified by the server
        BillingRemoteService.Stub.own("4000_words_premium",
                "{\"productId\":\"4000_words_premium\",\"purchaseToken\":\"tok\",\"orderId\":\"o1\"}", "sig");
        // Restoring now finds a store purchase, but the server still doesn't verify it.
        click(R.id.restore_market);
        TestHost.waitForToast(app, R.string.purchase_not_owned);
        assertNothingUnlocked();
    }

    @Test
    public void purchaseNeedsAVerifiedEmailFirst() {
        account(false);
        launch();
        // An unverified account is sent to the login screen for a result, flagged to verify the
        // email.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("verify_email", false));
        // the account screen sends the verification mail by itself; unverified, it reports no success
        LoginActivity verify = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The short cooldown stops reading as expired once the login screen has asked for the
        // verification mail.
        assertTrue(TestHost.waitFor(() -> !new AppPreferences(app).isShortCooldownExpired(), 10000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
        // The canceled result is handed back to the purchase screen, which still treats the
        // account as unverified.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        click(R.id.restore_market);
        TestHost.waitForToast(app, R.string.email_not_verified_short);
    }
}
