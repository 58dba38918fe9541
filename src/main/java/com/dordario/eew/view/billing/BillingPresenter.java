/*
 * Runs the purchase screen. It checks the signed-in account, starts a billing purchase or an
 * inventory restore through IabHelper, and sends the resulting items to the server together with
 * the account. It then handles the server status by storing the purchase list and downloading any
 * missing book databases. Setup and purchase results arrive through the listener fields, which
 * lead into onPurchaseResult or onInventoryResult and then into verifyWithServer and showResult.
 * Across these callbacks the presenter keeps shared state: the cached billing session, the current
 * mode, and the account with its email. init must run after construction, because it creates the
 * preferences and the context reference that most other paths depend on.
 */
package com.dordario.eew.view.billing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.database.SoundData;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.network.response.BillingResponse;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.BookUrls;
import com.dordario.eew.util.DeviceIdUtils;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.util.crypto.CipherUtil;
import com.dordario.eew.view.billing.util.AppCoinsUri;
import com.dordario.eew.view.billing.util.BillingService;
import com.dordario.eew.view.billing.util.IabHelper;
import com.dordario.eew.view.billing.util.IabResult;
import com.dordario.eew.view.billing.util.Inventory;
import com.dordario.eew.view.billing.util.Purchase;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.liulishuo.okdownload.DownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteException;

public class BillingPresenter implements BillingContract.BillingPresenter {
    /**
     * Only the first id is bought, queried and reported. init uses the whole list to decide
     * whether any stored purchase counts as owned.
     */
    public static final List<String> PRODUCT_IDS = Arrays.asList("4000_words_premium", "book_4000", "remain_1", "remain_2", "remain_3", "remain_4");
    private AppPreferences prefs;
    /**
     * Held weakly so the presenter does not keep a closed screen alive. Each use checks get() for
     * null and shows error -7 instead of going on.
     */
    private WeakReference<Context> contextRef;
    /**
     * Calls go through this delegate, so a missing view turns them into no-ops instead of null
     * dereferences.
     */
    private ViewDelegate view = new ViewDelegate();
    private IabHelper iabHelper;
    private User account;
    private String email = "";
    private boolean emailVerified = false;
    /**
     * True while a purchase is in progress or when the constructor flag asks for one. init then
     * goes straight to the restoring path, and saveState writes the value out.
     */
    private boolean purchasing;
    /**
     * 0 means buy once the service connects and 1 means query the inventory. setupListener reads
     * this value later, after the asynchronous connect.
     */
    private int purchaseMode;
    /**
     * Together with purchaseResult, this caches a successful connection, so restorePurchases and
     * launchMarketPurchase can skip startSetup.
     */
    private BillingService iabSession;
    private IabResult purchaseResult;
    private IabHelper.OnPurchaseFinishedListener purchaseListener = (result, purchase) -> onPurchaseResult(result, purchase);
    private IabHelper.QueryInventoryFinishedListener inventoryListener = (result, inventory) -> onInventoryResult(result, inventory);
    private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        // Called when setup ends without a connection. The cached session is dropped so that the
        // next attempt calls startSetup again, and the billing response code is shown.
        @Override
        public void onSetupFinished(IabResult result) {
            purchaseResult = result;
            iabSession = null;
            showPurchaseError(result.getResponse());
        }

        // Called once the billing service is bound. Whatever action purchaseMode names is carried
        // out here, because a purchase or a restore may have had to wait for this connection.
        @Override
        public void onServiceConnected(IabResult result, BillingService session) {
            purchaseResult = result;

            // if there was an error with the service stop and show it
            if (iabHelper == null || result == null || !result.isSuccess()) {
                // A successful result with no helper maps to the "close and try again" message
                // (-7). A failed or missing result maps to the setup error (-1).
                if (result != null && result.isSuccess())
                    showPurchaseError(-7);
                else
                    showPurchaseError(-1);
                return;
            }
            iabSession = session;
            try {
                view.showProgress(R.string.connecting_market);
                switch (purchaseMode) {
                    // The payload combines the developer id and the account email, and
                    // onPurchaseResult compares it with the account later. 256 is the request code
                    // for the purchase flow, and handleActivityResult passes the activity result
                    // back to the helper.
                    case 0:
                        // purchase mode
                        String developerPayload = AppCoinsUri.buildPayload(iabHelper.getDeveloperId(), getEmail());
                        // present purchase view
                        view.launchPurchaseFlow(iabHelper, PRODUCT_IDS.get(0), 256, purchaseListener, developerPayload, session);
                        break;
                    case 1:
                        // restore mode
                        iabHelper.queryInventory(inventoryListener);
                        break;
                }
            } catch (Exception e) {
                showPurchaseError(-1);
                AppUtils.logException(e);
            }
        }
    };


    /**
     * setTarget must run before attachPresenter, because the delegate forwards attachPresenter
     * only once a target is set.
     */
    BillingPresenter(IabHelper iabHelper, BillingContract.BillingView view, boolean purchase) {
        this.iabHelper = iabHelper;
        this.purchasing = purchase;
        this.view.setTarget(view);
        this.view.attachPresenter(this);
    }

    /**
     * Progress is dismissed first, since every branch ends in either a new verifying progress or
     * an error toast.
     */
    private void onPurchaseResult(IabResult result, Purchase info) {
        view.dismissProgress();
        if (result != null && info != null && !result.isFailure()) {
            // The whole developer payload string is compared with the account email. Any mismatch,
            // or no loaded account, is treated as a purchase made with another account (-5).
            if (isAccountEmail(info.getDeveloperPayload())) {
                view.showProgress(R.string.purchase_verifying);
                ArrayList<PurchaseItem> purchaseItems = new ArrayList<>();
                // get all purchases data and submit to server
                PurchaseItem item = new PurchaseItem(PRODUCT_IDS.get(0), info.getToken(), "cata");
                item.setOrderId(info.getOrderId());
                purchaseItems.add(item);
                // Action 0 marks a new purchase, so showResult may log the purchase event and
                // shows the purchase-success message instead of the restore one.
                verifyWithServer(purchaseItems, 0);
            } else {
                // the purchase was made with another account
                showPurchaseError(-5);
            }
        } else if (result != null) {
            showPurchaseError(result.getResponse());
        } else {
            showPurchaseError(-1);
        }
    }

    /**
     * Handles the inventory query started in restore mode. Only the first product id is looked up
     * in the inventory.
     */
    private void onInventoryResult(IabResult result, Inventory inventory) {
        if (result != null && result.isSuccess()) {
            if (inventory == null) {
                showPurchaseError(-1);
                return;
            }
            view.showProgress(R.string.purchase_verifying);
            List<PurchaseItem> purchaseItems = new ArrayList<>();
            // get all purchases data and submit to server
            Purchase purchase = inventory.getPurchase(PRODUCT_IDS.get(0));
            PurchaseItem item;
            if (purchase != null) {
                item = new PurchaseItem(PRODUCT_IDS.get(0), purchase.getToken(), "cata");
                item.setOrderId(purchase.getOrderId());
            } else {
                // When the product is not owned, an item with product "check" and token "none" is
                // still sent, the same request checkFreeBooks makes. The server response can then
                // still list purchases for this account.
                item = new PurchaseItem("check", "none", "cata");
            }
            purchaseItems.add(item);
            // Action 1 makes a successful answer show the restore-success message.
            verifyWithServer(purchaseItems, 1);
        } else if (result != null) {
            // something wrong has happened
            showPurchaseError(result.getResponse());
        } else {
            showPurchaseError(-1);
        }
    }

    /**
     * Clears the purchasing flag before sending, so a saved state no longer asks init to restore.
     */
    private void submitPurchase(String token, String product, int action) {
        List<PurchaseItem> purchaseItems = new ArrayList<>();
        purchaseItems.add(new PurchaseItem(product, token, "cata"));
        purchasing = false;
        verifyWithServer(purchaseItems, action);
    }

    /**
     * Returns false when no account has been loaded.
     */
    private boolean isAccountEmail(String email) {
        return account != null ? account.getEmail().equals(email) : false;
    }

    /**
     * Reads the account and the purchase list stored by an earlier showResult. It then either
     * redeems a stored code, runs a market restore, or shows the purchase options. Its context
     * reference and preferences are needed by later calls, so it must run before any button or
     * dialog is handled.
     */
    @Override
    public void init(Context ctx) {
        contextRef = new WeakReference<>(ctx);
        prefs = new AppPreferences(ctx);
        String trxCode = "";
        // get account
        account = prefs.getAccount();
        // checks email verification
        emailVerified = account.isVerified();
        email = account.getEmail();
        // Unverified accounts are sent to login and nothing else is set up. onLoginReturned checks
        // verification again, and onButtonClicked keeps redirecting until it passes.
        if (!emailVerified) {
            // if email is not verified start login process
            view.openLogin();
            return;
        }
        boolean restore = false, foundCodes = false;
        try {
            // This is the JSON list written by showResult, parsed back into PurchaseItem objects
            // with a Gson TypeToken.
            String jsonArray = DatabaseSetup.getStoredValueA(ctx);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                // gather data from json array
                List<PurchaseItem> purchases = (List<PurchaseItem>) AppUtils.fromJsonType(jsonArray,
                        new com.google.gson.reflect.TypeToken<List<PurchaseItem>>() {
                        }.getType());
                if (purchases != null && !purchases.isEmpty()) {
                    view.showInventory(purchases);
                    prefs.setRestored();
                    // find the valid purchases
                    boolean purchaseFound = false;
                    for (PurchaseItem item : purchases) {
                        // Owning any id in PRODUCT_IDS is enough to disable the purchase button.
                        if (PRODUCT_IDS.contains(item.getProductId())) {
                            purchaseFound = true;
                            break;
                        }
                    }
                    // Items whose market is one of these names are redeemed codes, not store
                    // purchases. redeemCode tags its own items with the last name, so a code
                    // redeemed earlier is found here again and its token is reused.
                    List<String> accounts = new ArrayList<>();
                    accounts.add("Dordario_site");
                    accounts.add("Dordario_admin");
                    accounts.add("Dordario");
                    if (purchaseFound) {
                        // disable purchase button
                        view.setPurchaseEnabled(false);
                        view.setPurchaseStatus(R.string.books_already_purchased);
                        // get purchase data
                        for (PurchaseItem purchase : purchases) {
                            if (accounts.contains(purchase.getMarket())) {
                                foundCodes = true;
                                trxCode = purchase.getToken();
                                break;
                            }
                        }
                        // Checks tables Book2 through Book6. If any of them lacks enough rows,
                        // restore becomes true and the purchase is verified again, which downloads
                        // the books again.
                        for (int i = 2; i <= 6; i++) {
                            if (!DatabaseHelper.hasEnoughRows(ctx, "Book" + i)) {
                                restore = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse or database error is only logged. The decision below then uses whatever
            // restore and foundCodes held before the failure.
            AppUtils.logException(e);
        }
        if (purchasing || restore || prefs.isRestoreNeeded()) {
            view.setRestoring(true);
            view.showProgress(R.string.restoring);
            // This reads as (!purchasing && !restore) || foundCodes. A stored code is tried
            // whenever one was found; otherwise codes are tried only when the restore was asked
            // for by preferences alone. For example, purchasing true, restore false and foundCodes
            // false goes straight to restorePurchases.
            if (!purchasing && !restore || foundCodes) {
                try {
                    // redeem the stored code if exists
                    if (!trxCode.isEmpty()) {
                        redeemCode(trxCode);
                        prefs.setRestored();
                        return;
                    } else {
                        // The second stored value starts with a one-digit kind, and only kind 5
                        // carries a code in the remaining characters. A value "5XYZ" would redeem
                        // "XYZ". A non-digit first character makes Integer.valueOf throw, and the
                        // catch falls through to restorePurchases.
                        String premium = DatabaseSetup.getStoredValueB(ctx);
                        if (premium != null && !premium.isEmpty()) {
                            String[] parts = new String[2];
                            parts[0] = premium.substring(0, 1);
                            parts[1] = premium.substring(1);
                            if (Integer.valueOf(parts[0]) == 5) {
                                redeemCode(parts[1]);
                                prefs.setRestored();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    app.logging.AppLogger.logException(e);
                }
            }
            // Reached when no code was redeemed. The market restore runs, and the restore is
            // marked done right away, not when the server answers.
            restorePurchases();
            prefs.setRestored();
        } else {
            // Nothing owned and nothing pending, so the user chooses how to buy.
            view.showPurchaseOptions();
        }
    }

    /**
     * Each button needs a verified email. Otherwise the user gets a toast and the login screen.
     */
    @Override
    public void onButtonClicked(int id) {
        if (!emailVerified) {
            view.showToast(R.string.email_not_verified_short, Toast.LENGTH_LONG);
            view.openLogin();
            return;
        }
        switch (id) {
            case R.id.restore_market:
                restorePurchases();
                break;
            case R.id.purchase_market:
                purchaseFromMarket();
                break;
            case R.id.purchase_dordario:
                view.openUpgradePage();
                break;
            case R.id.download_books:
                checkFreeBooks();
                break;
            case R.id.redeem_dordario:
                view.showRedeemDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server, with action 1, for books already granted to the account, without any store
     * token.
     */
    private void checkFreeBooks() {
        List<PurchaseItem> purchaseItems = new ArrayList<>();
        purchaseItems.add(new PurchaseItem("check", "none", "cata"));
        verifyWithServer(purchaseItems, 1);
    }

    /**
     * The store purchase needs the wallet app package that isWalletInstalled looks for. If it is
     * missing, a dialog offers to install it.
     */
    private void purchaseFromMarket() {
        if (contextRef != null && contextRef.get() != null) {
            if (!isWalletInstalled(contextRef.get())) {
                showWalletMissing();
                return;
            }
            launchMarketPurchase();
        } else {
            showPurchaseError(-7);
        }
    }

    /**
     * The mode is set first because, when startSetup has to run, setupListener reads it only after
     * the service connects.
     */
    private void restorePurchases() {
        purchaseMode = 1;
        try {
            view.showProgress(R.string.restoring);
            if (iabSession != null && purchaseResult != null && purchaseResult.isSuccess()) {
                iabHelper.queryInventory(inventoryListener);
            } else {
                iabHelper.startSetup(setupListener);
            }
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
            showPurchaseError(-7);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so that
     * exception is the "not installed" answer.
     */
    private static boolean isWalletInstalled(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo("com.appcoins.wallet", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showWalletMissing() {
        // 38 is the dialog request code that onDialogPositive matches to open the wallet's store
        // page.
        view.showDialog(38, R.string.wallet_missing, R.string.install_wallet_from_iab, "Appcoin_Wallet", R.string.install, R.string.close);
    }

    /**
     * Uses the cached session when the last setup succeeded. Otherwise setup runs and
     * onServiceConnected starts the flow in mode 0.
     */
    private void launchMarketPurchase() {
        try {
            purchasing = true;
            purchaseMode = 0;
            view.showDownloads(true);
            view.showProgress(R.string.connecting_market);
            if (iabSession != null && purchaseResult != null && purchaseResult.isSuccess()) {
                String developerPayload = AppCoinsUri.buildPayload(iabHelper.getDeveloperId(), getEmail());
                view.launchPurchaseFlow(iabHelper, PRODUCT_IDS.get(0), 256, purchaseListener, developerPayload, iabSession);
            } else {
                iabHelper.startSetup(setupListener);
            }
            // The checkout event sits in its own try, so an analytics failure does not abort a
            // purchase that has already started.
            try {
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putCurrency(Currency.getInstance("USD"))
                        .putCustomAttribute("Market", "cata"));
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }catch (Exception e){
            AppUtils.logException(e);
            showPurchaseError(-7);
        }
    }

    /**
     * Reloads the account from preferences when the account or the cached email is missing. This
     * needs init to have created prefs.
     */
    private String getEmail() {
        if (account == null || email == null || email.isEmpty()) {
            // get account if lost or account is not set
            account = prefs.getAccount();
            email = account.getEmail();
        }
        return email;
    }

    /**
     * The code is sent as both product id and token, under the market name that init later
     * recognises as a redeemed code, with action 1.
     */
    @Override
    public void redeemCode(String code) {
        // check if code is empty
        if (code.isEmpty()) {
            view.showToast(R.string.no_code_entered, Toast.LENGTH_LONG);
            return;
        }
        // verify code with server
        view.showProgress(R.string.checking_promo_code);
        List<PurchaseItem> purchaseItems = new ArrayList<>();
        purchaseItems.add(new PurchaseItem(code, code, "Dordario"));
        verifyWithServer(purchaseItems, 1);
    }

    /**
     * Sends the purchases to the server for verification.
     *
     * @param purchases to submit to server
     * @param id        0 for a new purchase, otherwise a restore
     */
    private void verifyWithServer(List<PurchaseItem> purchases, int id) {
        if (contextRef == null || contextRef.get() == null) {
            showPurchaseError(-7);
            return;
        }
        // set purchaseItems to the request entity
        if (account == null) {
            account = prefs.getAccount();
        }
        // The shared account object is changed in place. The items and the device replace any
        // earlier values, and the whole account is serialized as the request body along with its
        // token.
        account.setItems(purchases);
        // set user identification
        account.setDevice(DeviceIdUtils.getDeviceIdentifier(contextRef.get()));
        // The id is carried into the callback so showResult can tell a new purchase (0) from a
        // restore or code check.
        NetworkClient.getInstance(contextRef.get()).sendRequest(0, account.getToken(), account.toJson(), response -> {
            showResult(id, response);
        });
    }

    /**
     * Turns a server status into a message, and on success stores the purchases and starts the
     * book downloads.
     */
    private void showResult(int id, BillingResponse response) {
        if (response == null) {
            view.showToast(R.string.no_response_from_server, Toast.LENGTH_LONG);
        } else if (response.getStatus() == -1) {
            view.showToast(R.string.server_maintenance, Toast.LENGTH_LONG);
        } else {
            // check server response status for errors
            switch (response.getStatus()) {
                case -5:
                    showPurchaseError(-15);
                    break;
                case -4:
                    showPurchaseError(-10);
                    break;
                case 1:
                    showPurchaseError(-9);
                    break;
                case 2:
                    showPurchaseError(-5);
                    break;
                case 0:
                case 3:
                    List<PurchaseItem> purchases = response.getPurchases();
                    // A success status with an empty purchase list is shown as error -11 with a
                    // retry option.
                    if (!purchases.isEmpty()) {
                        if (contextRef == null || contextRef.get() == null) {
                            showPurchaseError(-7);
                            return;
                        }
                        // show purchaseItems
                        view.showInventory(purchases);
                        // Saved as JSON so that init can read it back as a List<PurchaseItem>
                        // through DatabaseSetup.getStoredValueA. Both sides must keep the same
                        // format.
                        prefs.setRestored();
                        String json = AppUtils.toJson(purchases);
                        // Overwrites the list that init reads on the next start, so this list
                        // becomes the one init acts on.
                        DatabaseSetup.storeSetting(contextRef.get(), json);
                        // if not a restore show purchase success
                        if (id == 0) {
                            // The purchase event with a fixed price is logged only when
                            // purchaseState is 0. The success message is shown either way.
                            if (response.getPurchaseState() == 0)
                                try {
                                    Answers.getInstance().logPurchase(new PurchaseEvent()
                                            .putItemPrice(BigDecimal.valueOf(3.99))
                                            .putCurrency(Currency.getInstance("USD"))
                                            .putItemName(PRODUCT_IDS.get(0))
                                            .putItemType("cata")
                                            .putItemId(PRODUCT_IDS.get(0))
                                            .putSuccess(true));
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                            // show success message
                            showPurchaseError(-12);
                        } else
                            // show restore success message
                            showPurchaseError(-13);
                        try {
                            // Subscribes this device to the "Purchased" messaging topic. A failure
                            // is only logged.
                            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("Purchased");
                        } catch (Exception e) {
                            app.logging.AppLogger.logException(e);
                        }
                        // After a successful verification, any book databases that are missing or
                        // incomplete are downloaded.
                        ensureBooksInstalled(contextRef.get(), view);
                    } else {
                        showPurchaseError(-11);
                    }
                    break;
                default:
                    // show general message
                    showPurchaseError(-4);
                    break;
            }
        }
        // Ends the restoring state and the progress after every handled status. The early return
        // above relies on showPurchaseError doing the same.
        view.setRestoring(false);
        view.dismissProgress();
    }

    /**
     * Negative codes such as -4 to -15 and -7 are set by this class. Others, such as -1002, -1003,
     * -1005, 1, 3 and 6, are response codes passed on from IabResult.
     */
    private void showPurchaseError(int error) {
        boolean sendEvent = false, canRetry = false;
        int message = R.string.purchase_error;
        int title = R.string.billing_error_setup_error;
        int length = Toast.LENGTH_LONG;
        // A title of -1 means only a toast is shown. Any other title also opens an error dialog,
        // with retry when canRetry is set. For example, -5 shows the purchase_bad toast plus a
        // billing_error_invalid dialog with retry.
        switch (error) {
            case -1005:
                message = R.string.billing_user_canceled;
                title = -1;
                break;
            case -7:
                message = R.string.close_try_again;
                title = -1;
                break;
            case -1:
                message = R.string.iab_setup_error;
                break;
            case 1:
                message = R.string.billing_user_canceled;
                length = 2;
                title = -1;
                break;
            case 3:
                message = R.string.no_market;
                title = -1;
                break;
            case 6:
                title = -1;
                break;
            case -1003:
                message = R.string.billing_verification_failed;
                title = R.string.billing_error_verification_error;
                break;
            case -1002:
                message = R.string.billing_bad_response;
                canRetry = true;
                break;
            case -15:
                title = -1;
                message = R.string.wrong_code;
                break;
            case -14:
                view.setPurchaseEnabled(false);
                view.setPurchaseStatus(R.string.books_already_purchased);
                length = Toast.LENGTH_SHORT;
                title = -1;
                message = R.string.books_already_purchased;
                break;
            case -13:
                message = R.string.restore_success;
                view.setPurchaseEnabled(false);
                view.setPurchaseStatus(R.string.books_already_purchased);
                length = Toast.LENGTH_SHORT;
                title = -1;
                break;
            case -12:
                message = R.string.purchase_success;
                view.setPurchaseEnabled(false);
                view.setPurchaseStatus(R.string.books_already_purchased);
                length = Toast.LENGTH_SHORT;
                title = -1;
                break;
            case -11:
                canRetry = true;
                title = R.string.billing_error_empty_purchase;
                message = R.string.purchase_empty;
                break;
            case -10:
                message = R.string.purchase_not_owned;
                title = -1;
                break;
            case -9:
                message = R.string.purchase_refunded;
                title = -1;
                break;
            case -5:
                canRetry = true;
                title = R.string.billing_error_invalid;
                message = R.string.purchase_bad;
                break;
            case -4:
                title = -1;
                break;
            // Unknown codes get the generic billing message and a retry option, and are logged
            // below as a Throwable carrying the code.
            default:
                message = R.string.iab_error;
                canRetry = true;
                sendEvent = true;
                break;
        }
        // show message on toast
        view.showToast(message, length);

        view.dismissProgress();
        view.setRestoring(false);
        if (title != -1) {
            view.showErrorDialog(title, canRetry);
        }

        // The log call is wrapped so that a logging failure cannot interrupt the error display.
        if (sendEvent) {
            try {
                AppUtils.logException(new Throwable(
                        String.format(Locale.ENGLISH,
                                "Response to in app billing was failure with id : %d", error)));
            } catch (Exception e) {
                app.logging.AppLogger.logException(e);
            }
        }
    }

    /**
     * Decides which of books 1 to 6 need downloading and labels each one in the view. It then
     * starts downloadBooks for the rest, turning its callbacks into per-book status updates.
     */
    private static void ensureBooksInstalled(Context ctx, ViewDelegate delegate) {
        if (ctx == null) {
            return;
        }
        delegate.showDownloads(true);
        AppPreferences prefs = new AppPreferences(ctx);
        List<Integer> missing = new ArrayList<>();
        delegate.setDownloadStarted(true);
        delegate.showDownloads(true);
        // Unit 0 is marked installed directly. No download exists for it.
        if (!DatabaseSetup.isUnitValid(ctx, 0)) {
            DatabaseSetup.saveUnitState(ctx, 0);
        }
        for (int book = 1; book < 7; book++) {
            if (!DatabaseSetup.isUnitValid(ctx, book)) {
                // Book 1 is never downloaded on this path: when its unit is invalid it is marked
                // installed, its limit is set to 8, and it is shown as downloaded.
                if (book == 1) {
                    DatabaseSetup.saveUnitState(ctx, book);
                    prefs.setLimit(1, 8);
                    // show success
                    delegate.showBookStatus(1, book, R.string.db_downloaded);
                } else {
                    missing.add(book);
                }
            } else {
                // A book whose unit is valid but whose table has too few rows is downloaded again.
                // If the row check itself fails, the book is shown as already downloaded.
                try {
                    if (DatabaseHelper.hasEnoughRows(ctx, "Book" + book)) {
                        delegate.showBookStatus(1, book, R.string.db_already_downloaded);
                    } else {
                        missing.add(book);
                    }
                } catch (Exception e) {
                    app.logging.AppLogger.logException(e);
                    delegate.showBookStatus(1, book, R.string.db_already_downloaded);
                }
            }
        }
        if (!missing.isEmpty()) {
            // shows downloading
            delegate.showBookStatus(0, missing.get(0), R.string.downloading_db);
            downloadBooks(ctx, missing, new DownloadCallback() {
                @Override
                public void onResult(int result, int id) {
                    if (result != 0) {
                        showDownloadError(delegate, result);
                    }
                    // shows progress
                    delegate.showBookStatus(1, id, result == 0 ? R.string.db_downloaded : R.string.error);
                    // The next label switches to "downloading" only when the next book number is
                    // also missing. With missing [3, 5], finishing book 3 does not relabel book 5.
                    if (missing.contains(id + 1)) {
                        delegate.showBookStatus(0, id + 1, R.string.downloading_db);
                    }
                }
            });
        }
    }

    /**
     * Builds one download task per missing book and runs them one at a time. Each finished file is
     * decrypted and merged, and on a failed link the next mirror URL is tried. Callback codes are
     * 0 installed, 1 error, 2 install error, 3 link failure, 5 unit not saved, 7 no internet and 9
     * context gone, and progress carries the book number.
     */
    public static void downloadBooks(Context ctx, List<Integer> missing, DownloadCallback callback) {
        AppPreferences prefs = new AppPreferences(ctx.getApplicationContext());
        SoundData soundData = SoundData.getInstance(ctx);
        // position and urlSelected are shared by all books. Once a mirror is abandoned, the books
        // that follow are rebuilt with the newer URL.
        final List<String> urls = prefs.getStringList(1);
        final int[] position = {0};
        final List<Integer> bookTypes = prefs.getIdList();

        final String[] urlSelected = {""};
        String path = ctx.getFilesDir().getAbsolutePath() + "/Book";
        BookDownloadListener downloader = new BookDownloadListener();
        SparseArray<DownloadTask> tasks = new SparseArray<>();
        // Every task starts with the first mirror. With no URLs at all, the caller gets result 2
        // for id 0 and nothing is enqueued.
        for (int i : missing) {
            if (urls == null || urls.size() < 1) {
                callback.onResult(2, 0);
                return;
            }
            urlSelected[0] = urls.get(0);
            tasks.put(i, buildDownloadTask(path, i, urlSelected[0]));
        }
        WeakReference<Context> contextRef = new WeakReference<>(ctx);
        DownloadCallback listener = new DownloadCallback() {
            @Override
            public void onResult(int result, int progress) {
                switch (result) {
                    case 0:
                        try {
                            // check if context still exists
                            if (contextRef.get() == null) {
                                // If the context is gone, nothing can be merged, and the book
                                // reports 9.
                                callback.onResult(9, progress);
                                return;
                            }
                            // decrypts the book key
                            String securedKey = soundData.gd(2, progress);
                            String[] parts = new String[2];
                            parts[0] = securedKey.substring(0, 16);
                            parts[1] = securedKey.substring(16);
                            String key = CipherUtil.decrypt(parts[0],
                                    CipherUtil.decrypt(parts[0],
                                            CipherUtil.decrypt(parts[0], parts[1],
                                                    "zo2\f3oNNqFaQvfeqx/e55+lv3O/apL8iyE09pbWtmZhJurA/S7kiex9s6aopervbuedZCFeFn4D8=="),
                                            "zo2\f3oNNqFaQvfeqx/e55+lv3O/apL8iyE09pbWtmZhJurA/S7kiex9s6aopervbuedZCFeFn4D8=="),
                                    "zo2\f3oNNqFaQvfeqx/e55+lv3O/apL8iyE09pbWtmZhJurA/S7kiex9s6aopervbuedZCFeFn4D8==");
                            String bookName = "Book" + progress;
                            String file = path + progress;
                            // the first book also contains the readings
                            if (progress == 1) {
                                try {
                                    if (DatabaseHelper.attachAndMerge(contextRef.get(), file, key, "Readings")) {
                                        callback.onResult(2, progress);
                                        StorageUtils.deleteRecursively(new File(file));
                                        break;
                                    }
                                } catch (SQLiteException e1) {
                                    StorageUtils.deleteRecursively(new File(file));
                                    callback.onResult(2, progress);
                                    break;
                                }
                            }
                            try {
                                if (DatabaseHelper.attachAndMerge(contextRef.get(), file, key, bookName)) {
                                    callback.onResult(2, progress);
                                    StorageUtils.deleteRecursively(new File(file));
                                    break;
                                }
                            } catch (SQLiteException e1) {
                                StorageUtils.deleteRecursively(new File(file));
                                callback.onResult(2, progress);
                                break;
                            }
                            // The downloaded file is removed once both merges are done, so only
                            // the merged data stays.
                            StorageUtils.deleteRecursively(new File(file));
                            // store the book type
                            if (bookTypes != null && bookTypes.size() > 0) {
                                Integer type = bookTypes.get((progress - 1));
                                prefs.setLimit(progress, type);
                            }
                            // install db
                            if (DatabaseSetup.isUnitValid(contextRef.get(), progress) ||
                                    DatabaseSetup.saveUnitState(contextRef.get(), progress)) {
                                callback.onResult(0, progress);
                            } else {
                                callback.onResult(5, progress);
                            }
                        } catch (SQLiteException e) {
                            AppUtils.logException(e);
                            callback.onResult(2, progress);
                        } catch (Exception e) {
                            AppUtils.logException(e);
                            callback.onResult(1, progress);
                        }
                        break;
                    // Link failure, reported for small files and download errors: the shared
                    // position moves to the next mirror.
                    case 3:
                        try {
                            // change link
                            ++position[0];
                            if (urls != null && urls.size() > position[0]) {
                                // set next link as selected
                                urlSelected[0] = urls.get(position[0]);
                                // create new task link
                                DownloadTask task = buildDownloadTask(path, progress, urlSelected[0]);
                                downloader.setCallback(this);
                                // restart with new link
                                task.enqueue(downloader);
                                // Returns before tasks.remove, so this book stays pending while it
                                // is retried with the new URL.
                                return;
                            }
                            // No mirror is left, so failure 3 is reported for each book still
                            // pending, including this one.
                            if (tasks.size() > 0) {
                                // report the failure for every pending book
                                for (int i = 0; i < tasks.size(); i++) {
                                    callback.onResult(result, tasks.keyAt(i));
                                }
                            } else {
                                callback.onResult(result, progress);
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e);
                            callback.onResult(3, progress);
                        }
                        break;
                    default:
                        callback.onResult(result, progress);
                }
                // The finished or failed book leaves the queue. The next pending book is rebuilt
                // with the currently selected URL and enqueued, which keeps downloads strictly one
                // at a time.
                tasks.remove(progress);
                if (tasks.size() > 0) {
                    // start the next pending book
                    DownloadTask task = tasks.valueAt(0);
                    if (urlSelected.length > 0) {
                        task = buildDownloadTask(path, (Integer) task.getTag(), urlSelected[0]);
                    }
                    task.enqueue(downloader);
                }
            }
        };
        try {
            // Without a connection, the caller gets 7 and nothing is enqueued.
            if (!NetworkClient.isConnected(ctx)) {
                callback.onResult(7, 0);
                return;
            }
            downloader.setCallback(listener);
            if (tasks.size() > 0) {
                tasks.valueAt(0).enqueue(downloader);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            if (callback != null) {
                callback.onResult(1, 0);
            }
        }
    }

    /**
     * Maps download result codes to messages. Codes without a case, such as 3, show "no response
     * from server".
     */
    private static void showDownloadError(ViewDelegate delegate, int error) {
        int errorString;
        switch (error) {
            case 1:
                errorString = R.string.database_connection_error;
                break;
            case 2:
                errorString = R.string.database_install_error;
                break;
            case 4:
                errorString = R.string.server_maintenance;
                break;
            case 5:
                errorString = R.string.purchase_book_fail;
                break;
            case 6:
                errorString = R.string.all_book_purchased;
                break;
            case 7:
                errorString = R.string.no_internet_available;
                break;
            case 9:
                errorString = R.string.close_try_again;
                break;
            default:
                errorString = R.string.no_response_from_server;
                break;
        }
        delegate.dismissProgress();
        delegate.showToast(errorString, Toast.LENGTH_LONG);
    }

    private static DownloadTask buildDownloadTask(String root, int book, String url) {
        // setPassIfAlreadyCompleted(false) forces a fresh download even when the target file
        // exists. The file goes to root plus book number, such as ".../Book3", which is the same
        // path the listener merges from.
        DownloadTask.Builder builder = new DownloadTask.Builder(url + BookUrls.PATHS[book], new File(root + book)).setPassIfAlreadyCompleted(false);
        builder.addHeader("Referer", "Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL);
        DownloadTask task = builder.build();
        // The listener reads this tag back to learn which book a callback belongs to.
        task.setTag(Integer.valueOf(book));
        return task;
    }

    /**
     * Called after the login screen closes. Verification is read again so that onButtonClicked and
     * the other actions use the current state.
     */
    @Override
    public void onLoginReturned() {
        if (account == null)
            account = prefs.getAccount();
        // the user got out of login view, check again for valid account
        emailVerified = account.isVerified();
    }

    /**
     * Only the purchasing flag is saved, under the key "purchase".
     */
    @Override
    public Bundle saveState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putBoolean("purchase", purchasing);
        return outState;
    }

    @Override
    public void getRestoreDialog() {

    }

    /**
     * Returns false when there is no helper. Otherwise the helper decides whether the result
     * belonged to its purchase flow.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code 38 comes from the wallet-missing dialog, 13 from a token dialog and 12 from the
     * redeem dialog. A token is sent as action 0 with product "check", so a success shows the
     * purchase message.
     */
    @Override
    public void onDialogPositive(Bundle args) {
        int type = args.getInt("request_code");
        switch (type) {
            case 38:
                if (contextRef != null && contextRef.get() != null) {
                    openWalletStore(contextRef.get());
                } else {
                    showPurchaseError(-7);
                }
                break;
            case 13:
                String token = args.getString("text", "");
                if (token.isEmpty()) {
                    view.showToast(R.string.no_code_entered, Toast.LENGTH_LONG);
                    return;
                }
                // restores purchases with code `token`
                view.showProgress(R.string.token_checking);
                // verify token with server
                submitPurchase(token, "check", 0);
                break;
            case 12:
                String code = args.getString("text", "");
                redeemCode(code);
                break;
        }
    }

    /**
     * Tries the store app's market scheme first. If no activity can handle it, it falls back to
     * the store's web page.
     */
    private static void openWalletStore(Context ctx) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.appcoins.wallet")));
        } catch (ActivityNotFoundException anfe) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.appcoins.wallet")));
        }
    }

    @Override
    public void onDialogNegative(Bundle args) {

    }

    @Override
    public void onPause() {
    }

    /**
     * Receives a result code and, in progress, the book number it refers to.
     */
    public interface DownloadCallback {

        void onResult(int result, int progress);
    }

    /**
     * Forwards each view call only while a target is set, so the presenter can call it without
     * checking for a view.
     */
    private static class ViewDelegate implements BillingContract.BillingView {
        private BillingContract.BillingView target;

        public void setTarget(BillingContract.BillingView target) {
            this.target = target;
        }

        @Override
        public void showRedeemDialog() {
            if (target != null) {
                target.showRedeemDialog();
            }
        }

        @Override
        public void showToast(int message, int length) {
            if (target != null) {
                target.showToast(message, length);
            }
        }

        @Override
        public void showDialog(int id, int message, int body, String op, int messageYes, int messageNo) {
            if (target != null) {
                target.showDialog(id, message, body, op, messageYes, messageNo);
            }
        }

        @Override
        public void showPurchaseOptions() {
            if (target != null) {
                target.showPurchaseOptions();
            }
        }

        @Override
        public void showErrorDialog(int message, boolean hasTask) {
            if (target != null) {
                target.showErrorDialog(message, hasTask);
            }
        }

        @Override
        public void showProgress(int appString) {
            if (target != null) {
                target.showProgress(appString);
            }
        }

        @Override
        public void setRestoring(boolean restore) {
            if (target != null) {
                target.setRestoring(restore);
            }
        }

        @Override
        public void showInventory(List<PurchaseItem> itemList) {
            if (target != null) {
                target.showInventory(itemList);
            }
        }

        @Override
        public void dismissProgress() {
            if (target != null) {
                target.dismissProgress();
            }
        }

        @Override
        public void launchPurchaseFlow(IabHelper helper, String sku, int responseCode, IabHelper.OnPurchaseFinishedListener listener, String extraData, BillingService service) {
            if (target != null) {
                target.launchPurchaseFlow(helper, sku, responseCode, listener, extraData, service);
            }
        }

        @Override
        public void setPurchaseEnabled(boolean enabled) {
            if (target != null) {
                target.setPurchaseEnabled(enabled);
            }
        }

        @Override
        public void showDownloads(boolean show) {
            if (target != null) {
                target.showDownloads(true);
            }
        }


        @Override
        public void setDownloadStarted(boolean started) {
            if (target != null) {
                target.setDownloadStarted(started);
            }
        }

        @Override
        public void showBookStatus(int code, int position, int message) {
            if (target != null) {
                target.showBookStatus(code, position, message);
            }
        }

        @Override
        public void setPurchaseStatus(int resId) {
            if (target != null) {
                target.setPurchaseStatus(resId);
            }
        }

        @Override
        public void openLogin() {
            if (target != null) {
                target.openLogin();
            }
        }

        @Override
        public void openUpgradePage() {
            if (target != null) {
                target.openUpgradePage();
            }
        }

        @Override
        public void attachPresenter(BillingContract.BillingPresenter presenter) {
            if (target != null) {
                target.attachPresenter(presenter);
            }
        }
    }

    /**
     * Turns okdownload task events into DownloadCallback codes, each tagged with the task's book
     * number. The callback is swapped with setCallback before the next task is enqueued.
     */
    private static class BookDownloadListener extends com.liulishuo.okdownload.core.listener.DownloadListener3 {
        private DownloadCallback listener;

        void setCallback(DownloadCallback listener) {
            this.listener = listener;
        }

        @Override
        protected void canceled(DownloadTask task) {
        }

        @Override
        protected void started(DownloadTask task) {

        }

        @Override
        protected void completed(DownloadTask task) {
            try {
                // a very small file means the link failed, try the next one
                if (task.getFile() != null && task.getFile().length() <= 100 * 1024) {
                    listener.onResult(3, (Integer) task.getTag());
                } else {
                    listener.onResult(0, (Integer) task.getTag());
                }
            } catch (Exception e) {
                AppUtils.logException(e);
                listener.onResult(1, (Integer) task.getTag());
            }
        }

        @Override
        protected void error(DownloadTask task, Exception e) {
            // A download error is also treated as a link failure, so the next mirror is tried.
            listener.onResult(3, (Integer) task.getTag());
            app.logging.AppLogger.logException(e);
        }

        @Override
        protected void warn(DownloadTask task) {
            // A warning ends this book with the general error code 1.
            listener.onResult(1, (Integer) task.getTag());
        }

        @Override
        public void progress(DownloadTask task, long currentOffset, long totalLength) {

        }

        @Override
        public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {

        }

        @Override
        public void retry(DownloadTask task, com.liulishuo.okdownload.core.cause.ResumeFailedCause cause) {
        }
    }
}
