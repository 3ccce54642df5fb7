// Test-only hook of the billing client stand-in: which products exist and whether the purchase
// flow sells. Only tests call it; by default there are no products and nothing is sold.
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State shared by every stand-in client. Tests should call reset() so that one test's products
 * do not leak into the next one.
 */
public final class TestStore {
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static String purchaseToken;

    private TestStore() {
    }

    /** Adds a product that product-detail queries will find. */
    public static synchronized void addProduct(String productId, String title, String priceText,
            long priceMicros, String currencyCode) {
        products.put(productId, new SkuDetails(productId, title, priceText, priceMicros, currencyCode));
    }

    /**
     * Makes the purchase flow answer code 0 with a purchase carrying this token; null makes it
     * answer unpaid again (code 3).
     */
    public static synchronized void setPurchaseToken(String token) {
        purchaseToken = token;
    }

    /** Back to the default: no products, unpaid. */
    public static synchronized void reset() {
        products.clear();
        purchaseToken = null;
    }

    static synchronized SkuDetails find(String productId) {
        return products.get(productId);
    }

    static synchronized String purchaseToken() {
        return purchaseToken;
    }
}
