package com.dordario.eew.view.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the product details and the purchases of the queried in-app items.
 */
public class Inventory {

    /**
     * Both maps are keyed by SKU, so adding a second entry with the same SKU replaces the first.
     */
    Map<String, SkuDetails> products = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     *
     */
    public Purchase getPurchase(String documentId) {
        // The lookup key is a SKU, because addPurchase stores purchases under getSku().
        return purchases.get(documentId);
    }

    /**
     * Returns the product ids of the purchases of the given item type.
     *
     */
    List<String> getSkusOfType(String itemType) {
        // Always returns a new list, empty when nothing matches. Its order follows HashMap
        // iteration and is not stable.
        List<String> ownedItems = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(itemType))
                ownedItems.add(p.getSku());
        }
        return ownedItems;
    }

    void addProduct(SkuDetails product) {
        products.put(product.getSku(), product);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
