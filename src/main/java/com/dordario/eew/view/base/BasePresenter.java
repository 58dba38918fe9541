package com.dordario.eew.view.base;

/**
 * Presenter contract; implementers define restore-dialog handling and the failure callback.
 */
public interface BasePresenter {
    void getRestoreDialog();

    void onFailed();
}
