package eu.inmite.android.lib.dialogs;

import android.os.Bundle;

/**
 * Stand-in for the styled-dialogs fork's button listener: the target fragment or the host activity
 * of a SimpleDialogFragment implements it. The Bundle holds the builder's extras and
 * "request_code".
 */
public interface ISimpleDialogListener {

    /** The positive button was pressed. */
    void onPositiveButtonClicked(Bundle arguments);

    /** The negative button was pressed. */
    void onNegativeButtonClicked(Bundle arguments);

    /** The neutral button was pressed. */
    void onNeutralButtonClicked(Bundle arguments);
}
