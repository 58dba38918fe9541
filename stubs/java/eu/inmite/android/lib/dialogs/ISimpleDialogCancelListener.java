package eu.inmite.android.lib.dialogs;

/**
 * Stand-in for the styled-dialogs fork's cancel listener: the target fragment or the host activity
 * of a SimpleDialogFragment implements it and hears the request code of a cancelled dialog.
 */
public interface ISimpleDialogCancelListener {

    void onCancelled(int requestCode);
}
