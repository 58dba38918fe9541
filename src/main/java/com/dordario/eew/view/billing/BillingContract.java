/*
 * Splits the purchase screen into a view that only displays and routes input, and a presenter that
 * holds the logic. Each side calls the other only through these interfaces, and the view receives
 * its presenter through attachPresenter.
 */
package com.dordario.eew.view.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dordario.eew.view.billing.util.BillingService;
import com.dordario.eew.view.billing.util.IabHelper;

import java.util.List;

/**
 * Contract between the purchase screen and BillingPresenter.
 */
public interface BillingContract {

    interface BillingPresenter {
        void init(Context ctx);

        void onButtonClicked(int id);

        void redeemCode(String code);

        void onLoginReturned();

        /**
         * Returns the Bundle to pass on to the superclass, with the presenter's state added.
         */
        Bundle saveState(Bundle outState);

        void getRestoreDialog();

        /**
         * True when the result belonged to the presenter and needs no further handling.
         */
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);

        void onDialogPositive(Bundle args);

        void onDialogNegative(Bundle args);

        void onPause();
    }

    interface BillingView {
        void showRedeemDialog();

        void showToast(int message, int length);

        void showDialog(int id, int message, int body, String op, int messageYes, int messageNo);

        void showPurchaseOptions();

        void showErrorDialog(int message, boolean hasTask);

        void showProgress(int appString);

        void setRestoring(boolean restore);

        void showInventory(List<PurchaseItem> itemList);

        void dismissProgress();

        /**
         * Starting the purchase flow needs the Activity, so the presenter asks the view to call
         * the helper.
         */
        void launchPurchaseFlow(IabHelper helper, String sku, int responseCode,
                                IabHelper.OnPurchaseFinishedListener listener, String extraData,
                                BillingService service);

        void setPurchaseEnabled(boolean enabled);

        void showDownloads(boolean show);

        void setDownloadStarted(boolean started);

        /**
         * Code 0 means the book is still downloading; position is the book's row.
         */
        void showBookStatus(int code, int position, int message);

        void setPurchaseStatus(int resId);

        void openLogin();

        void openUpgradePage();

        void attachPresenter(BillingPresenter presenter);
    }
}
