/*
 * Adapts a bound IBinder to BillingService by wrapping it in the BillingRemoteService AIDL proxy.
 * Four methods forward their arguments unchanged and return the remote result, so any
 * RemoteException reaches the caller. getBuyIntentForSkus answers locally with a new Bundle.
 */
package com.dordario.eew.view.billing.util;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.billing.remote.BillingRemoteService;

import java.util.List;

class BillingServiceProxy implements BillingService {

    /**
     * The AIDL interface for the bound billing service; every forwarded call goes through it.
     */
    private final BillingRemoteService service;

    public BillingServiceProxy(IBinder iBinder) {
        // Stub.asInterface returns the local object when the binder lives in this process,
        // otherwise an IPC proxy, so callers work the same either way.
        service = BillingRemoteService.Stub.asInterface(iBinder);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws
            RemoteException {
        return service.isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        return service.getSkuDetails(apiVersion, packageName, type, skusBundle);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String
            developerPayload) throws RemoteException {
        return service.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String
            continuationToken) throws RemoteException {
        return service.getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public Bundle getBuyIntentForSkus(int apiVersion, String packageName, List<String> skuList,
                                      String productType, String developer, String
                                              vendorIdentifierToken) {
        return new Bundle();
    }
}
