/*
 * Validates account form input, builds a string map of request fields and posts it through
 * NetworkClient; when a UserProfile comes back, it copies the profile into the stored account and
 * notifies the view. The view is registered in the constructor and cleared by detachView, and
 * every view call checks for null because answers can arrive after detaching. updateProfile and
 * changePassword share sendRequest, while verifyEmail also keeps two mail cooldowns in
 * AppPreferences.
 */
package com.dordario.eew.view.user;

import android.content.Context;
import android.util.Patterns;

import com.dordario.eew.R;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.network.ResponseCallback;
import com.dordario.eew.network.response.UserProfile;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.InstallationId;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks the account form, sends its requests to the server through NetworkClient and stores the
 * account as the server answers it (a UserProfile), then tells the view.
 */
public class AccountPresenter implements AuthContract.AccountPresenterContract {

    private AuthContract.AccountView view;

    /**
     * Registers itself with the view at once, so the view holds its presenter as soon as this
     * object exists.
     */
    AccountPresenter(AuthContract.AccountView view) {
        this.view = view;
        view.setPresenter(this);
    }

    /**
     * Asks the server for the verification state, and lets it send the verification mail: at most
     * every 5 minutes unless forced, and not for 30 minutes after a forced mail within those 5.
     */
    @Override
    public void verifyEmail(final Context ctx, String uid, String email, final boolean force) {
        final AppPreferences prefs = new AppPreferences(ctx);
        // While the long cooldown runs nothing is sent, even when forced; otherwise a forced call
        // sends, and an unforced one sends only once the short cooldown has expired.
        final boolean send = !prefs.isLongCooldownActive() && (force || prefs.isShortCooldownExpired());
        Map<String, String> fields = new HashMap<>();
        fields.put("uid", uid);
        fields.put("email", email);
        fields.put("send", send ? "1" : "0");
        NetworkClient.getInstance(ctx).sendAccountRequest(0, "verify", fields, new ResponseCallback<UserProfile>() {
            @Override
            public void onResponse(UserProfile profile) {
                if (profile == null) {
                    showMessage(R.string.no_response_from_server);
                    return;
                }
                // The account is reread from preferences when the answer arrives, so a sign-out
                // during the request leaves nothing saved.
                storeAccount(ctx, prefs.getAccount(), profile);
                // Cooldowns start only when a mail was requested and the address is still
                // unverified. A short cooldown that is still running here can only mean a forced
                // send, so the long cooldown starts too; the short one is then restarted either
                // way.
                if (send && !profile.isVerified()) {
                    if (!prefs.isShortCooldownExpired()) {
                        prefs.recordLongCooldownStart();
                    }
                    prefs.recordShortCooldownStart();
                }
                if (view != null) {
                    view.onUserRefreshed();
                    view.onVerificationResult(profile.isVerified(), force);
                }
            }
        });
    }

    @Override
    public void updateProfile(final Context ctx, User user, String email, String name, String password) {
        // Checks run in field order and stop at the first failure, so an empty name hides an
        // invalid e-mail; name and e-mail are trimmed before checking and sending.
        if (name.trim().isEmpty()) {
            showFieldError(0, R.string.account_field_required);
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            showFieldError(1, R.string.account_email_invalid);
            return;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("uid", user.getUid());
        fields.put("token", user.getToken());
        fields.put("email", email.trim());
        fields.put("name", name.trim());
        // The password is sent exactly as typed, without trimming.
        fields.put("password", password);
        sendRequest(ctx, "profile", fields, R.string.account_saved, R.string.account_save_failed, false);
    }

    @Override
    public void changePassword(Context ctx, String uid, String oldPassword, String newPassword,
                               String confirmPassword) {
        if (oldPassword.isEmpty()) {
            showFieldError(2, R.string.account_field_required);
            return;
        }
        if (newPassword.isEmpty()) {
            showFieldError(3, R.string.account_field_required);
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            showFieldError(4, R.string.account_password_mismatch);
            return;
        }
        // The token comes from the stored account, or is sent as an empty string when no account
        // is stored.
        User account = new AppPreferences(ctx).getAccount();
        Map<String, String> fields = new HashMap<>();
        fields.put("uid", uid);
        fields.put("token", account != null ? account.getToken() : "");
        fields.put("password", oldPassword);
        fields.put("new_password", newPassword);
        sendRequest(ctx, "password", fields, R.string.account_password_changed,
                R.string.account_password_failed, true);
    }

    /**
     * A non-null profile counts as success and is stored; password marks the password change,
     * whose fields are cleared whether or not the request succeeded.
     */
    private void sendRequest(final Context ctx, String action, Map<String, String> fields,
                             final int success, final int failure, final boolean password) {
        NetworkClient.getInstance(ctx).sendAccountRequest(0, action, fields, new ResponseCallback<UserProfile>() {
            @Override
            public void onResponse(UserProfile profile) {
                if (profile != null) {
                    storeAccount(ctx, new AppPreferences(ctx).getAccount(), profile);
                    if (view != null) {
                        view.onUserRefreshed();
                    }
                }
                if (password && view != null) {
                    view.clearPasswordFields();
                }
                showMessage(profile != null ? success : failure);
            }
        });
    }

    /**
     * Stores user, updated from the server's answer, as the account of this installation. Does
     * nothing without a user (signed out meanwhile).
     */
    static void storeAccount(Context ctx, User user, UserProfile profile) {
        // Every listed field is overwritten from the profile and the whole user is saved again
        // under this installation's id.
        if (user == null) {
            return;
        }
        user.setUid(profile.getUid());
        user.setEmail(profile.getEmail());
        user.setName(profile.getName());
        user.setToken(profile.getToken());
        user.setPhoto(profile.getPhoto());
        user.setVerified(profile.isVerified());
        new AppPreferences(ctx).saveAccount(InstallationId.getInstallationId(ctx), user);
    }

    private void showFieldError(int field, int message) {
        if (view != null) {
            view.showFieldError(field, message);
        }
    }

    private void showMessage(int message) {
        if (view != null) {
            view.showMessage(message);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }
}
