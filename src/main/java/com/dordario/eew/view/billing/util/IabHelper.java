/*
 * Wraps a remote billing service in callbacks. startSetup binds it and, once connected, wraps the
 * binder in a BillingServiceProxy kept in service; queryInventory reads that field, while
 * launchPurchaseFlow uses the session passed in to it. A purchase spans two calls:
 * launchPurchaseFlow stores requestCode and purchaseListener and starts the wallet's screen, and
 * the host activity must forward its onActivityResult to handleActivityResult, which answers that
 * listener once. Every outcome reaches a listener as an IabResult carrying either the service's
 * code or one of the negative helper codes; dispose drops the binding and any pending purchase.
 */
package com.dordario.eew.view.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the wallet's in-app billing service: binds it (through BillingServiceProxy), checks
 * that billing is supported, lists the owned items and runs the purchase flow, whose result comes
 * back through handleActivityResult.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Only OK (0) counts as success in IabResult. This helper also reports 3 itself when the
     * service cannot be bound or hands back no binder.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Codes of this helper
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Failures found on this side of the call. All of them are negative, so none can ever equal
     * OK.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the service's bundles and of the purchase result intent
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public static final String BIND_ACTION = "com.appcoins.wallet.iab.action.BIND";
    public static final String WALLET_PACKAGE = "com.appcoins.wallet";

    /**
     * Passed as the API version to every service call.
     */
    private static final int API_VERSION = 3;

    /**
     * The application context, taken in the constructor, is used for binding, for unbinding and
     * for the package name sent with each call.
     */
    private final Context context;
    private final String developerId;
    /**
     * Set when the binding connects and cleared on disconnect or dispose. queryInventory reports
     * billing unavailable while it is null.
     */
    private BillingService service;
    private ServiceConnection connection;
    /**
     * requestCode and purchaseListener describe the one purchase waiting for handleActivityResult.
     * purchaseListener is null when no purchase is pending.
     */
    private int requestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String developerId) {
        this.context = ctx.getApplicationContext();
        this.developerId = developerId;
    }

    public String getDeveloperId() {
        return developerId;
    }

    /**
     * Binds the wallet's billing service. When it can't be bound, onSetupFinished gets the
     * failure; once bound, onServiceConnected gets the support check's result and the session.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Dropping any earlier binding first means a repeated startSetup never leaves two
        // connections bound.
        dispose();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection with a null binder gives no service to call, so it is reported the
                // same way as a failed bind.
                if (binder == null) {
                    service = null;
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
                    return;
                }
                service = new BillingServiceProxy(binder);
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(),
                            ITEM_TYPE_INAPP);
                    // The listener is called even when billing is not supported, so it must check
                    // result before using the session.
                    listener.onServiceConnected(new IabResult(response), service);
                } catch (RemoteException e) {
                    // The listener gets no session here, although the service field still holds
                    // the proxy.
                    listener.onServiceConnected(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(WALLET_PACKAGE);
        // When binding fails, the connection is forgotten so that dispose does not try to unbind
        // it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * Unbinds the service; a later startSetup binds it again.
     */
    public void dispose() {
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // not bound any more
            }
        }
        connection = null;
        service = null;
        // With no pending listener, a purchase result that arrives after dispose makes
        // handleActivityResult return false.
        purchaseListener = null;
    }

    /**
     * Lists the owned in-app items into an Inventory, following the continuation tokens.
     */
    public void queryInventory(QueryInventoryFinishedListener listener) {
        // The listener is called before this method returns, after one service call per page.
        Inventory inventory = new Inventory();
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK);
        try {
            String continueToken = null;
            // Each page's continuation token is sent with the next call. For example, a first call
            // with null that returns token T leads to a second call with T, and a page with a
            // missing or empty token ends the loop.
            do {
                // Checked on every page because the service can disconnect between calls.
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                    break;
                }
                Bundle items = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(items);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response);
                    break;
                }
                ArrayList<String> purchases = items.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                if (purchases == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE);
                    break;
                }
                for (String purchaseData : purchases) {
                    // A malformed entry throws JSONException, which ends the whole query with a
                    // bad-response result.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData));
                }
                continueToken = items.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION);
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE);
        }
        // On any failure the items gathered from earlier pages are dropped, and the listener gets
        // null.
        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
    }

    /**
     * Asks the session for the buy intent of sku and starts it; the wallet's answer reaches
     * handleActivityResult under requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData,
                                   BillingService session) {
        try {
            // Uses the session handed over by onServiceConnected, not the service field.
            Bundle buyIntentBundle = session.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // An OK response without a pending intent still fails, reported as a bad response;
            // otherwise the service's own code is passed on.
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK
                        ? response : IABHELPER_BAD_RESPONSE), null);
                return;
            }
            // Stored before the intent starts so handleActivityResult can match the answer, and
            // cleared again if starting fails.
            this.requestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
        }
    }

    /**
     * Hands the wallet's answer to the pending purchase listener. Returns false for any other
     * request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result under another request code, or one that arrives with no purchase pending, is
        // left for the caller to handle.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the callback so each flow is answered only once, and so the listener can
        // start a new flow from inside the callback.
        purchaseListener = null;
        // The checks run in this order: cancel, missing data, any other non-OK result code, the
        // service's response code, missing purchase data, then parsing.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response), null);
        } else if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
        } else {
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK),
                        new Purchase(ITEM_TYPE_INAPP, purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
            }
        }
        return true;
    }

    /**
     * A bundle without a response code counts as OK, as the billing API defines.
     */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        // Any Number is accepted, so an Integer 0 and a Long 0 both give OK. A String or any other
        // type gives a bad response.
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * onSetupFinished reports failures that happen before a session exists, including a null
     * binder. onServiceConnected follows every non-null binder.
     */
    public interface OnIabSetupFinishedListener {
        /**
         * The service could not be bound.
         */
        void onSetupFinished(IabResult result);

        /**
         * The service is bound; result says whether in-app billing is supported.
         */
        void onServiceConnected(IabResult result, BillingService session);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
