/*
 * Shows the signed-in account's profile form and switches it in place to a change-password form.
 * Saves, password changes and verification requests go to an AccountPresenter. The user is read
 * from AppPreferences in onCreate and reloaded on onUserRefreshed, and the verification state
 * decides which buttons and messages are visible. Each save, password change or verification
 * request first disables the form, and the view callbacks clearPasswordFields and onUserRefreshed
 * enable it again. The host activity must implement AccountListener, which receives name edits,
 * cancel and restore-purchase requests.
 */
package com.dordario.eew.view.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.widgets.MaterialTextField;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class AccountFragment extends UserBaseFragment<AuthContract.AccountPresenterContract> implements AuthContract.AccountView {

    private MaterialTextField emailLayout, nameLayout, passwordLayout, newPasswordLayout, confirmPasswordLayout;
    private EditText emailField, nameField, passwordField, newPasswordField, confirmPasswordField;
    private View loginForm;
    private Button changePasswordButton, saveButton, verifyEmailButton, restorePurchaseButton;
    private TextView messageView, errorMessageView;

    /**
     * True while the change-password form is shown. In that mode the change-password button
     * submits the form, and back returns to the profile form.
     */
    private boolean passwordMode = false;
    /**
     * The first flag comes from the activity intent and defaults to false. The second comes from
     * the fragment arguments and is true when arguments exist without the key. Together they
     * decide the automatic verification send and RESULT_OK.
     */
    private boolean verifyEmailFromIntent = false, verifyEmailFromArgs = false;

    private AppPreferences userSession;
    private User user;

    private AccountListener listener;

    private AccountPresenter presenter;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The cast throws if the host does not implement AccountListener.
        listener = (AccountListener) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        loginForm = v.findViewById(R.id.email_login_form);
        emailField = (EditText) v.findViewById(R.id.email);
        nameField = (EditText) v.findViewById(R.id.name);
        passwordField = (EditText) v.findViewById(R.id.password);
        newPasswordField = (EditText) v.findViewById(R.id.new_password);
        confirmPasswordField = (EditText) v.findViewById(R.id.confirm_password);
        nameLayout = (MaterialTextField) v.findViewById(R.id.name_layout);
        emailLayout = (MaterialTextField) v.findViewById(R.id.email_layout);
        passwordLayout = (MaterialTextField) v.findViewById(R.id.password_layout);
        newPasswordLayout = (MaterialTextField) v.findViewById(R.id.new_password_layout);
        confirmPasswordLayout = (MaterialTextField) v.findViewById(R.id.confirm_password_layout);
        errorMessageView = (TextView) v.findViewById(R.id.account_error_message);
        messageView = (TextView) v.findViewById(R.id.account_message);
        saveButton = (Button) v.findViewById(R.id.save_button);
        changePasswordButton = (Button) v.findViewById(R.id.change_password_button);
        verifyEmailButton = (Button) v.findViewById(R.id.verify_email_button);
        restorePurchaseButton = (Button) v.findViewById(R.id.restore_purchase_button);

        FontUtils.applyTypefaceRes(saveButton, R.string.font_title_bold, getActivity());
        FontUtils.applyTypefaceRes(changePasswordButton, R.string.font_title_bold, getActivity());
        FontUtils.applyTypefaceRes(verifyEmailButton, R.string.font_title_bold, getActivity());
        FontUtils.applyTypefaceRes(restorePurchaseButton, R.string.font_title_bold, getActivity());

        saveButton.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        verifyEmailButton.setOnClickListener(this);
        restorePurchaseButton.setOnClickListener(this);

        nameLayout.expand();
        emailLayout.expand();
        passwordLayout.expand();
        newPasswordLayout.expand();
        confirmPasswordLayout.expand();
        confirmPasswordLayout.clearFocus();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            nameLayout.setFieldIcon(new IconicsDrawable(getActivity()).color(Color.BLACK)
                    .icon(GoogleMaterial.Icon.gmd_person).sizeDp(18));
            emailLayout.setFieldIcon(new IconicsDrawable(getActivity()).color(Color.BLACK)
                    .icon(GoogleMaterial.Icon.gmd_email).sizeDp(18));
            passwordLayout.setFieldIcon(new IconicsDrawable(getActivity()).color(Color.BLACK)
                    .icon(GoogleMaterial.Icon.gmd_vpn_key).sizeDp(18));
            newPasswordLayout.setFieldIcon(new IconicsDrawable(getActivity()).color(Color.BLACK)
                    .icon(GoogleMaterial.Icon.gmd_vpn_key).sizeDp(18));
            confirmPasswordLayout.setFieldIcon(new IconicsDrawable(getActivity()).color(Color.BLACK)
                    .icon(GoogleMaterial.Icon.gmd_vpn_key).sizeDp(18));
        }
        // Checked again because finishing the activity in onCreate does not stop this view from
        // being created, and the code below dereferences user.
        if (user == null) {
            getActivity().finish();
            return;
        }

        nameField.setText(user.getName());
        emailField.setText(user.getEmail());

        // Every keystroke forwards the full current name to the host, not only a save.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.onNameChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        updateVerificationViews();
        boolean isVerified = user.isVerified();
        // When the arguments request it, an unverified user gets a non-forced verification email
        // at once. An already verified user who arrived through a verify_email intent returns
        // RESULT_OK immediately.
        if (verifyEmailFromArgs) {
            if (!isVerified) {
                resendVerificationEmail(false);
            } else {
                if ((verifyEmailFromIntent) && (getActivity() != null)) {
                    getActivity().setResult(Activity.RESULT_OK);
                }
            }
        }
    }

    private void updateVerificationViews() {
        boolean isVerified = user.isVerified();
        // Unverified users see the verify button and both message views, while verified users see
        // only restore purchase.
        verifyEmailButton.setVisibility(isVerified ? View.GONE : View.VISIBLE);
        errorMessageView.setVisibility(isVerified ? View.GONE : View.VISIBLE);
        messageView.setVisibility(isVerified ? View.GONE : View.VISIBLE);
        restorePurchaseButton.setVisibility(isVerified ? View.VISIBLE : View.GONE);
    }

    private void resendVerificationEmail(boolean force) {
        // The form stays disabled until clearPasswordFields or onUserRefreshed runs. force is true
        // from the button and false for the automatic send when the view opens.
        setFormEnabled(false);
        if ((presenter != null) && (getActivity() != null)) {
            presenter.verifyEmail(getActivity().getApplicationContext(), user.getUid(), user.getEmail(), force);
        }
    }

    @Override
    void setFormEnabled(boolean isEnabled) {
        emailField.setEnabled(isEnabled);
        nameField.setEnabled(isEnabled);
        passwordField.setEnabled(isEnabled);
        newPasswordField.setEnabled(isEnabled);
        confirmPasswordField.setEnabled(isEnabled);
        saveButton.setEnabled(isEnabled);
        changePasswordButton.setEnabled(isEnabled);
        verifyEmailButton.setEnabled(isEnabled);
        restorePurchaseButton.setEnabled(isEnabled);
    }

    @Override
    EditText getField(int code) {
        // Fixed codes: 0 is name, 1 is email, 2 is current password, 3 is new password and 4 is
        // confirmation. Any other code yields null.
        switch (code) {
            case 0:
                return nameField;
            case 1:
                return emailField;
            case 2:
                return passwordField;
            case 3:
                return newPasswordField;
            case 4:
                return confirmPasswordField;
            default:
                return null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem logout = menu.add(0, R.id.action_logout, 0, R.string.action_sign_out);
        logout.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (getActivity() != null) {
            logout.setIcon(new IconicsDrawable(getActivity(),
                    GoogleMaterial.Icon.gmd_power_settings_new).sizeDp(24).color(Color.WHITE));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            // Only opens a confirmation dialog. Request code 85 and tag "logout" identify it to
            // whatever receives the dialog result.
            SimpleDialogFragment.createBuilder(getActivity(), getChildFragmentManager())
                    .setTitle(R.string.logout_title).setMessage(R.string.logout_msg)
                    .setPositiveButtonText(R.string.pr_yes).setNegativeButtonText(R.string.pr_no)
                    .setRequestCode(85)
                    .setFontPath("Fonts4000/koodak.otf").setTag("logout").show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSession = new AppPreferences(getActivity());
        user = userSession.getAccount();
        if (user == null) {
            getActivity().finish();
        }
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            verifyEmailFromIntent = getActivity().getIntent().getBooleanExtra("verify_email", false);
        }
        if (getArguments() != null) {
            // Defaults to true when arguments exist, so an argument bundle without the key still
            // triggers verification handling in onViewCreated.
            verifyEmailFromArgs = getArguments().getBoolean("verify_email", true);
        }
    }

    @Override
    public boolean handleBack() {
        // In password mode, back is consumed to return to the profile form. Otherwise false lets
        // the host handle it.
        if (passwordMode) {
            showPasswordForm(false);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.verify_email_button:
                resendVerificationEmail(true);
                break;
            case R.id.restore_purchase_button:
                if (listener != null) {
                    listener.onRestorePurchase();
                }
                break;
            case R.id.change_password_button:
                // The same button opens the password form on the first tap and submits it on the
                // second.
                if (passwordMode) {
                    savePassword();
                } else {
                    showPasswordForm(true);
                }
                break;
            case R.id.save_button:
                saveProfile();
                break;
        }
    }

    private void saveProfile() {
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        // The current password is sent along with the new name and email.
        String password = passwordField.getText().toString();
        setFormEnabled(false);
        if ((presenter != null) && (getActivity() != null)) {
            presenter.updateProfile(getActivity().getApplicationContext(), user, email, name, password);
        }
    }

    private void savePassword() {
        setFormEnabled(false);
        // The new and confirmation passwords are passed as typed and are not compared here.
        String oldPassword = passwordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        if ((presenter != null) && (getActivity() != null)) {
            presenter.changePassword(getActivity().getApplicationContext(), user.getUid(), oldPassword, newPassword, confirmPassword);
        }
    }

    private void showPasswordForm(final boolean isVisible) {
        // The mode flips at once, but the views change only when fadeOut ends. A click during the
        // fade therefore already follows the new mode.
        passwordMode = isVisible;
        // Setting a listener replaces the previous one, so if calls overlap only the latest call's
        // isVisible is applied.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // passwordLayout is never hidden, because it holds the current password in both
                // forms.
                nameLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                emailLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                newPasswordLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                confirmPasswordLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                saveButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                if (isVisible) {
                    verifyEmailButton.setVisibility(View.GONE);
                    restorePurchaseButton.setVisibility(View.GONE);
                    errorMessageView.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                } else {
                    // Returning to the profile form restores the verification views from the
                    // user's state instead of forcing them visible.
                    updateVerificationViews();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        loginForm.startAnimation(fadeOut);
    }

    @Override
    public void clearPasswordFields() {
        // Also re-enables the form that the preceding request disabled.
        setFormEnabled(true);
        passwordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
    }

    @Override
    public void onUserRefreshed() {
        setFormEnabled(true);
        // Reloaded from preferences so the verification views reflect the stored account.
        user = userSession.getAccount();
        updateVerificationViews();
    }

    @Override
    public void onVerificationResult(boolean successful, boolean manual) {
        // Only manual failures show a dialog, and other failures are silent.
        if (!successful) {
            if ((getActivity() != null) && (manual)) {
                // During the long cooldown the dialog shows the interval message and only a close
                // button. Otherwise it also offers a send button under request code 80.
                SimpleDialogFragment.SimpleDialogBuilder dialogBuilder = SimpleDialogFragment.createBuilder(getActivity(), getChildFragmentManager())
                        .setTitle(R.string.action_verify_email)
                        .setMessage(userSession.isLongCooldownActive() ? R.string.email_verify_interval : R.string.email_verify_message)
                        .setNegativeButtonText(R.string.pr_close)
                        .setFontPath("Fonts4000/koodak.otf").setRequestCode(80).setTag("send_email");
                if (!userSession.isLongCooldownActive()) {
                    dialogBuilder.setPositiveButtonText(R.string.email_verify_send_email);
                }
                dialogBuilder.show();
            }
        } else {
            // On success, RESULT_OK is set only when the activity was opened with the verify_email
            // extra.
            if ((getActivity() != null) && (verifyEmailFromIntent)) {
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }

    @Override
    public boolean onCloseRequested() {
        // Returns false when there is no listener, leaving the close to the caller.
        if (listener != null) {
            listener.onCancel();
            return true;
        }
        return false;
    }

    @Override
    public void setPresenter(AuthContract.AccountPresenterContract presenter) {
        // The cast requires the concrete AccountPresenter, so any other implementation of the
        // contract throws ClassCastException.
        this.presenter = (AccountPresenter) presenter;
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    interface AccountListener {
        void onNameChanged(String name);

        void onCancel();

        void onRestorePurchase();
    }

}
