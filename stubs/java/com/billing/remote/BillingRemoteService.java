package com.billing.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the app store's billing service interface (billing is a service that can't be had
 * here). The store stand-in answers unpaid: billing is supported, no product is offered, nothing
 * is owned, and no purchase can be made (getBuyIntent answers 1, the user cancelled). Only a
 * test's own call to Stub.own(..) adds a purchase that getPurchases then reports.
 * The Bundles use the billing protocol's keys: "RESPONSE_CODE", "DETAILS_LIST",
 * "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST",
 * "INAPP_CONTINUATION_TOKEN".
 */
public interface BillingRemoteService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** The service's binder; asInterface gives the caller the store stand-in. */
    abstract class Stub extends Binder implements BillingRemoteService {

        private static final String DESCRIPTOR = "com.billing.remote.BillingRemoteService";
        private static final ArrayList<String> ownedSkus = new ArrayList<>();
        private static final ArrayList<String> ownedData = new ArrayList<>();
        private static final ArrayList<String> ownedSignatures = new ArrayList<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static BillingRemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A generated AIDL stub would return a proxy that sends each call through the binder
            // to the service. Here Store answers every call itself and uses the binder only to
            // hand it back from asBinder.
            return local instanceof BillingRemoteService ? (BillingRemoteService) local : new Store(binder);
        }

        /** For tests only: the store reports this purchase (its JSON data and signature) as owned. */
        public static synchronized void own(String sku, String purchaseData, String signature) {
            ownedSkus.add(sku);
            ownedData.add(purchaseData);
            ownedSignatures.add(signature);
        }

        /** For tests only: the store owns nothing again. */
        public static synchronized void clear() {
            ownedSkus.clear();
            ownedData.clear();
            ownedSignatures.clear();
        }

        private static final class Store implements BillingRemoteService {

            private final IBinder binder;

            Store(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle answer = response(0);
                answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                return response(1);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle answer = response(0);
                synchronized (Stub.class) {
                    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
                    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
                }
                answer.putString("INAPP_CONTINUATION_TOKEN", null);
                return answer;
            }

            private static Bundle response(int code) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", code);
                return bundle;
            }
        }
    }
}
