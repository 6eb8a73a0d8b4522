// Stand-in for the Play store behind the Play Billing stand-in: it lists no product and holds no
// purchase until a call of the example or a test adds one, and a purchase flow ends cancelled
// unless a test's own call sets its ending.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInStore {
    private static final Map<String, String> prices = new HashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static int nextFlowEnd = BillingClient.BillingResponseCode.USER_CANCELED;

    private StandInStore() {}

    public static void listProduct(String sku, String price) {
        prices.put(sku, price);
    }

    public static void addPurchase(String sku, int purchaseState, String token, boolean acknowledged) {
        purchases.put(sku, new Purchase(sku, purchaseState, token, acknowledged));
    }

    /** The next purchase flow ends with OK (the product is then held) or ITEM_ALREADY_OWNED. */
    public static void endNextFlowWith(int responseCode) {
        nextFlowEnd = responseCode;
    }

    static String price(String sku) {
        return prices.get(sku);
    }

    static List<Purchase> purchases() {
        return new ArrayList<>(purchases.values());
    }

    static Purchase purchase(String sku) {
        return purchases.get(sku);
    }

    static int endFlow(String sku) {
        int code = nextFlowEnd;
        nextFlowEnd = BillingClient.BillingResponseCode.USER_CANCELED;
        if (code == BillingClient.BillingResponseCode.OK) {
            addPurchase(sku, Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString(), false);
        }
        return code;
    }
}
