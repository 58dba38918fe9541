/*
 * Shows either the sign-in layout or AccountFragment; onCreate chooses by whether a fragment
 * survived recreation or an account is stored. Sign-in runs the Google sign-in flow, forwards the
 * returned account data and the installation id to the server and, when a profile comes back,
 * stores it and switches to AccountFragment. A new AccountPresenter is bound to the fragment
 * whenever it is shown and on every onStart, and the sign-out dialog removes the fragment and
 * drops the presenter. Back and home first let the fragment consume the request.
 */
package com.dordario.eew.view.user;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dordario.eew.R;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.network.ResponseCallback;
import com.dordario.eew.network.response.UserProfile;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.base.dialogs.ProgressDialog;
import com.dordario.eew.view.billing.BillingActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * The account screen. With a stored account it hosts AccountFragment (profile, password, e-mail
 * verification, sign out); without one it offers the Google sign-in, whose account the server
 * binds to this installation. The extra "verify_email" asks AccountFragment to verify the e-mail
 * and to report RESULT_OK once it is verified.
 */
public class LoginActivity extends BaseActivity implements AccountFragment.AccountListener,
        eu.inmite.android.lib.dialogs.ISimpleDialogListener {

    private static final String ACCOUNT_TAG = "account";
    /**
     * Request code of the sign-in intent, matched again in onActivityResult to ignore other
     * results.
     */
    private static final int SIGN_IN_REQUEST = 9001;

    private AccountFragment accountFragment;
    private AccountPresenter presenter;
    private View signInLayout;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        drawerEnabled = false;
        super.onCreate(savedInstanceState);

        signInLayout = findViewById(R.id.sign_in_layout);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        // After recreation the fragment manager restores the fragment by its tag, so a new one is
        // created only when none exists and an account is stored.
        accountFragment = (AccountFragment) getSupportFragmentManager().findFragmentByTag(ACCOUNT_TAG);
        if (accountFragment == null && settings.getAccount() != null) {
            showAccount();
        }
        signInLayout.setVisibility(accountFragment == null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        // AccountFragment drops its presenter when it stops, so it gets one before it starts.
        if (accountFragment != null) {
            presenter = new AccountPresenter(accountFragment);
        }
        super.onStart();
    }

    private void showAccount() {
        accountFragment = new AccountFragment();
        Bundle args = new Bundle();
        // Forwards this activity's verify_email extra, defaulting to false.
        args.putBoolean("verify_email", getIntent().getBooleanExtra("verify_email", false));
        accountFragment.setArguments(args);
        replaceFragment(accountFragment, ACCOUNT_TAG);
        presenter = new AccountPresenter(accountFragment);
        signInLayout.setVisibility(View.GONE);
    }

    /**
     * Starts the sign-in with the same options the sign-out uses (id token and e-mail).
     */
    private void signIn() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        // If no activity can handle the sign-in intent, the failure is shown as a toast instead of
        // crashing.
        try {
            startActivityForResult(com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, options).getSignInIntent(),
                    SIGN_IN_REQUEST);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.login_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SIGN_IN_REQUEST) {
            return;
        }
        Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
        // isSuccessful is tested first because getResult on a failed Task throws.
        if (!task.isSuccessful() || task.getResult() == null) {
            showToast(R.string.login_failed);
            return;
        }
        GoogleSignInAccount signedIn = task.getResult();
        // Only the Google flag is set locally; storeAccount fills the rest from the server's
        // answer.
        final User user = new User();
        user.setGoogle(true);
        Map<String, String> fields = new HashMap<>();
        fields.put("email", signedIn.getEmail());
        fields.put("name", signedIn.getDisplayName());
        // Sends an empty string when the account has no photo.
        fields.put("photo", signedIn.getPhotoUrl() != null ? signedIn.getPhotoUrl().toString() : "");
        fields.put("token", signedIn.getIdToken());
        fields.put("device", InstallationId.getInstallationId(this));
        // The dialog is dismissed first thing in the callback, before any early return, so it
        // never stays open.
        progressDialog = ProgressDialog.newInstance(this, R.string.login_signing_in);
        NetworkClient.getInstance(this).sendAccountRequest(0, "signin", fields, new ResponseCallback<UserProfile>() {
            @Override
            public void onResponse(UserProfile profile) {
                progressDialog = AppUtils.dismissDialog(progressDialog);
                // If the activity is closing, the answer is dropped and no account is stored.
                if (isFinishing()) {
                    return;
                }
                if (profile == null) {
                    showToast(R.string.login_failed);
                    return;
                }
                AccountPresenter.storeAccount(getApplicationContext(), user, profile);
                showAccount();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home first asks the fragment to close its own state; if it does not handle the
            // request, the screen closes as on cancel.
            if (accountFragment == null || !accountFragment.onCloseRequested()) {
                onCancel();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment may consume back, for example to leave a sub-view, before the activity's
        // default back handling runs.
        if (accountFragment != null && accountFragment.handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onNameChanged(String name) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(name);
        }
    }

    @Override
    public void onCancel() {
        finish();
        // Applies the closing animation to this finish.
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    /**
     * Opens the purchase screen straight into restoring the purchases.
     */
    @Override
    public void onRestorePurchase() {
        // Purchases are blocked while an app update is required.
        if (appUpdateRequired) {
            showToast(R.string.update_app_to_run);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("purchase", true);
        openActivityWithExtras(BillingActivity.class, bundle);
    }

    /**
     * AccountFragment's dialogs: 85 signs out, 80 sends the verification mail again.
     */
    @Override
    public void onPositiveButtonClicked(Bundle arguments) {
        // Request codes come from AccountFragment's dialogs; any other code is ignored.
        switch (arguments.getInt("request_code")) {
            case 85:
                settings.signOut(getApplicationContext(), false);
                if (accountFragment != null) {
                    // The fragment is removed and all references are cleared, so onStart binds no
                    // presenter and the sign-in layout shows again.
                    getSupportFragmentManager().beginTransaction().remove(accountFragment).commit();
                }
                accountFragment = null;
                presenter = null;
                signInLayout.setVisibility(View.VISIBLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(null);
                }
                break;
            case 80:
                User user = settings.getAccount();
                // The presenter is null after sign-out, so a late dialog answer sends no mail.
                if (presenter != null && user != null) {
                    presenter.verifyEmail(getApplicationContext(), user.getUid(), user.getEmail(), true);
                }
                break;
        }
    }

    /**
     * The negative and neutral buttons only close the dialog.
     */
    @Override
    public void onNegativeButtonClicked(Bundle arguments) {
    }

    @Override
    public void onNeutralButtonClicked(Bundle arguments) {
    }
}
