/*
 * Screen that forwards every button tap, dialog answer, activity result and lifecycle step to a
 * BillingPresenter. It carries out the presenter's calls back through BillingView: dialogs,
 * toasts, progress, button states, inventory text and the books' download dialog. The presenter is
 * created in onCreate and hands itself back through attachPresenter before init runs. The
 * IabHelper is made here, shared with the presenter and disposed in onDestroy. Login verification
 * and the restore retry come back through request codes that the activity checks itself after the
 * presenter declines them.
 */
package com.dordario.eew.view.billing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.base.dialogs.ProgressDialog;
import com.dordario.eew.view.billing.util.BillingService;
import com.dordario.eew.view.billing.util.IabHelper;
import com.dordario.eew.view.books.BuyingBooksDialog;
import com.dordario.eew.view.settings.EditTextDialog;
import com.dordario.eew.view.user.LoginActivity;

import java.util.List;

/**
 * The purchase screen: buying in the market or on the site, redeeming a code, restoring the
 * purchases and downloading the bought books, all through BillingPresenter. The extra (or saved
 * state) "purchase" starts it in the restore of a purchase.
 */
public class BillingActivity extends BaseActivity implements BillingContract.BillingView,
        eu.inmite.android.lib.dialogs.ISimpleDialogListener {

    /**
     * The developer's wallet address is not in the sources; like the other hidden values it
     * stays empty.
     */
    private static final String DEVELOPER_ID = "";
    /**
     * Request code of the LoginActivity started by openLogin.
     */
    private static final int LOGIN_REQUEST = 71;
    /**
     * Marks the error dialog, so its positive button means retry rather than an answer for the
     * presenter.
     */
    private static final int RETRY_REQUEST = 39;

    /**
     * All five buttons share one listener that passes the view id to the presenter.
     */
    private static final int[] BUTTONS = {R.id.restore_market, R.id.purchase_market,
            R.id.purchase_dordario, R.id.download_books, R.id.redeem_dordario};

    private BillingContract.BillingPresenter presenter;
    private IabHelper iabHelper;
    private ProgressDialog progressDialog;
    private BuyingBooksDialog booksDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView comes before super.onCreate, so whatever BaseActivity.onCreate does
        // already finds this layout.
        setContentView(R.layout.activity_billing);
        super.onCreate(savedInstanceState);

        iabHelper = new IabHelper(this, DEVELOPER_ID);
        // After recreation the saved Bundle decides the mode, not the launching intent.
        boolean purchase = savedInstanceState != null ? savedInstanceState.getBoolean("purchase")
                : getIntent().getBooleanExtra("purchase", false);
        // The presenter is not kept from this expression. The field is only set through
        // attachPresenter, which must have run before presenter.init below, or the listener and
        // init would hit null.
        new BillingPresenter(iabHelper, this, purchase);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onButtonClicked(v.getId());
            }
        };
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(listener);
        }
        presenter.init(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The presenter writes its state into outState and returns the Bundle that is then saved.
        super.onSaveInstanceState(presenter.saveState(outState));
    }

    @Override
    protected void onPause() {
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Released before the activity goes away; the presenter holds the same helper.
        iabHelper.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The presenter gets the result first. A true answer means the request was the
        // presenter's, and nothing else runs.
        if (presenter.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST) {
            // Called after every return from login, whatever the result.
            presenter.onLoginReturned();
            // LoginActivity answers RESULT_OK once the e-mail is verified: the screen starts over.
            if (resultCode == RESULT_OK) {
                presenter.init(this);
            }
        }
    }

    @Override
    public int getDefaultDrawerId() {
        return R.id.drawer_purchase;
    }

    @Override
    public void attachPresenter(BillingContract.BillingPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showRedeemDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.billing_redeem_title));
        bundle.putString("message", getString(R.string.billing_redeem_message));
        bundle.putString("hint", getString(R.string.billing_redeem_hint));
        bundle.putString("positive", getString(R.string.billing_redeem_button));
        bundle.putString("negative", getString(R.string.pr_close));
        // 12 is the redeem dialog's code. Its answer goes to onDialogPositive, since only
        // RETRY_REQUEST is handled here.
        bundle.putInt("request_code", 12);
        EditTextDialog.newInstance(this, bundle);
    }

    @Override
    public void showToast(int message, int length) {
        Toast.makeText(this, message, length).show();
    }

    @Override
    public void showDialog(int id, int message, int body, String op, int messageYes, int messageNo) {
        AppUtils.showSimpleDialog(this, message, body, messageYes, messageNo, -1, id, op, true);
    }

    @Override
    public void showPurchaseOptions() {
        // Only shows the options; hiding them happens in setRestoring.
        findViewById(R.id.purchase_options).setVisibility(View.VISIBLE);
    }

    /**
     * A dialog titled message; hasTask adds a retry, which restores the purchases again.
     */
    @Override
    public void showErrorDialog(int message, boolean hasTask) {
        AppUtils.showSimpleDialog(this, message, R.string.purchase_error,
                hasTask ? R.string.billing_retry : -1, R.string.pr_close, -1, RETRY_REQUEST,
                "billing_error", true);
    }

    @Override
    public void showProgress(int appString) {
        // Any open progress dialog is closed first, so only one is ever shown from here.
        dismissProgress();
        progressDialog = ProgressDialog.newInstance(this, appString);
    }

    @Override
    public void dismissProgress() {
        progressDialog = AppUtils.dismissDialog(progressDialog);
    }

    /**
     * While the purchases are restored, nothing can be bought or restored again.
     */
    @Override
    public void setRestoring(boolean restore) {
        findViewById(R.id.restore_market).setEnabled(!restore);
        // purchase_options becomes visible again when restoring ends, even if showPurchaseOptions
        // was never called.
        findViewById(R.id.purchase_options).setVisibility(restore ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showInventory(List<PurchaseItem> itemList) {
        // Yields the title followed by one line per item in the form "<productId> (<market>)".
        StringBuilder text = new StringBuilder(getString(R.string.billing_inventory_title));
        for (PurchaseItem item : itemList) {
            text.append('\n').append(item.getProductId()).append(" (").append(item.getMarket()).append(')');
        }
        TextView inventory = (TextView) findViewById(R.id.purchase_inventory);
        inventory.setText(text);
        inventory.setVisibility(View.VISIBLE);
    }

    @Override
    public void launchPurchaseFlow(IabHelper helper, String sku, int responseCode,
                                   IabHelper.OnPurchaseFinishedListener listener, String extraData,
                                   BillingService service) {
        helper.launchPurchaseFlow(this, sku, responseCode, listener, extraData, service);
    }

    @Override
    public void setPurchaseEnabled(boolean enabled) {
        // The two purchase buttons are always switched together.
        findViewById(R.id.purchase_market).setEnabled(enabled);
        findViewById(R.id.purchase_dordario).setEnabled(enabled);
    }

    @Override
    public void showDownloads(boolean show) {
        // GONE rather than INVISIBLE, so the layout closes the gap.
        findViewById(R.id.download_books).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Once the books' download starts, their progress shows in BuyingBooksDialog.
     */
    @Override
    public void setDownloadStarted(boolean started) {
        // A dialog is opened only if none exists or the old one is no longer added, so repeated
        // calls don't stack dialogs.
        if (started && (booksDialog == null || !booksDialog.isAdded())) {
            booksDialog = BuyingBooksDialog.show(this);
        }
    }

    /**
     * code 0: the book is downloading; otherwise it is done, message telling how.
     */
    @Override
    public void showBookStatus(int code, int position, int message) {
        // A status can arrive before setDownloadStarted, so the dialog is opened on demand.
        if (booksDialog == null) {
            setDownloadStarted(true);
        }
        // The row is only updated when a dialog is there after that attempt.
        if (booksDialog != null) {
            // Code 0 paints the row black and marks it as still downloading. Otherwise
            // R.string.error paints it red and any other message green; e.g. code 1 with
            // R.string.error gives red.
            int color = code == 0 ? R.color.black : message == R.string.error ? R.color.app_base_red : R.color.green;
            booksDialog.updateItem(position, message, code == 0, ContextCompat.getColor(this, color));
        }
    }

    @Override
    public void setPurchaseStatus(int resId) {
        TextView status = (TextView) findViewById(R.id.purchase_status);
        status.setText(resId);
        status.setVisibility(View.VISIBLE);
    }

    /**
     * The e-mail must be verified first: LoginActivity verifies it and reports back.
     */
    @Override
    public void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("verify_email", true);
        startActivityForResult(intent, LOGIN_REQUEST);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    /**
     * The site's shop, in a custom tab or else the browser.
     */
    @Override
    public void openUpgradePage() {
        // The address is the http prefix resource followed by the company domain resource.
        String url = getString(R.string.http) + getString(R.string.company_domain);
        if (AppUtils.openCustomTab(this, url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public void onPositiveButtonClicked(Bundle arguments) {
        // Retry behaves exactly like tapping the restore button.
        if (arguments.getInt("request_code") == RETRY_REQUEST) {
            presenter.onButtonClicked(R.id.restore_market);
        } else {
            presenter.onDialogPositive(arguments);
        }
    }

    @Override
    public void onNegativeButtonClicked(Bundle arguments) {
        presenter.onDialogNegative(arguments);
    }

    /**
     * Neutral answers are ignored.
     */
    @Override
    public void onNeutralButtonClicked(Bundle arguments) {
    }
}
