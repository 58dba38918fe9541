/*
 * Declares the billing calls the app makes. Each takes an API version and a package name and
 * returns a result code or a Bundle. Four of them can throw RemoteException, since they cross a
 * process boundary; getBuyIntentForSkus declares no exception.
 */
package com.dordario.eew.view.billing.util;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

public interface BillingService {
  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
      throws RemoteException;

  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
      throws RemoteException;

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload) throws RemoteException;

  Bundle getBuyIntentForSkus(int apiVersion, String packageName, List<String> skuList,
      String productType, String developer, String vendorIdentifierToken);
}
