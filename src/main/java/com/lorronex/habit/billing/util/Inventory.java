/*
 * Maps SKUs to the purchases that BillingHelper's inventory query fills in, for lookup by SKU.
 */
package com.lorronex.habit.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first, since in-app items and
        // subscriptions share one key space.
        purchases.put(purchase.sku, purchase);
    }

    @Override
    public String toString() {
        return "Inventory: " + purchases.values();
    }
}
