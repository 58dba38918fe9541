/*
 * Declares both halves of the account screen's presenter-view pair: the presenter takes form input
 * plus a Context for each request, and the view receives results as callbacks carrying string
 * resource ids and the numeric field codes.
 */
package com.dordario.eew.view.user;

import android.content.Context;

import com.dordario.eew.user.User;

/**
 * Contract between the account screen and its presenter. Field codes: 0 name, 1 email,
 * 2 password, 3 new password, 4 confirmed new password.
 */
public interface AuthContract {

    interface AccountPresenterContract {
        void verifyEmail(Context ctx, String uid, String email, boolean force);

        void updateProfile(Context ctx, User user, String email, String name, String password);

        void changePassword(Context ctx, String uid, String oldPassword, String newPassword,
                            String confirmPassword);

        void detachView();
    }

    interface AccountView {
        void setPresenter(AccountPresenterContract presenter);

        void clearPasswordFields();

        void onUserRefreshed();

        /**
         * manual carries the force flag the verification was requested with.
         */
        void onVerificationResult(boolean successful, boolean manual);

        /**
         * field is one of the codes 0 to 4 listed above.
         */
        void showFieldError(int field, int message);

        void showMessage(int message);
    }
}
