/*
 * Shared base for the account forms. A subclass disables its form while a request is pending
 * through setFormEnabled, and the presenter, of type P and given through setPresenter, ends the
 * wait by calling showFieldError or showMessage. Both of those enable the form again before they
 * report anything. Subclasses map an int code to one of their own fields through getField.
 */
package com.dordario.eew.view.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.dordario.eew.R;

/**
 * Base of the account screen's form fragments: the form is disabled while a request runs, and the
 * presenter's answers (a message, or an error on the field with a given code) give it back.
 */
public abstract class UserBaseFragment<P> extends Fragment implements View.OnClickListener {

    Animation fadeOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    }

    public abstract void setPresenter(P presenter);

    abstract void setFormEnabled(boolean isEnabled);

    abstract EditText getField(int code);

    /**
     * Returns true when the fragment used the back press itself.
     */
    public abstract boolean handleBack();

    /**
     * Returns true when the close was handed on.
     */
    public abstract boolean onCloseRequested();

    public void showFieldError(int field, int message) {
        // The form is enabled before the field takes focus. A code with no field (null) still
        // enables the form again, but no error is shown.
        setFormEnabled(true);
        EditText view = getField(field);
        if (view != null) {
            view.setError(getString(message));
            view.requestFocus();
        }
    }

    public void showMessage(int message) {
        setFormEnabled(true);
        // A fragment that lost its activity while the request ran has no context for a toast, so
        // the message is dropped, though the form is still enabled.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
