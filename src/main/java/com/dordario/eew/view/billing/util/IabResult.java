/*
 * Immutable wrapper around one response code. Only 0 counts as success, so every negative helper
 * code and every non-zero service code is a failure.
 */
package com.dordario.eew.view.billing.util;

/**
 * The outcome of an IabHelper operation: a response code (IabHelper's constants).
 */
public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
