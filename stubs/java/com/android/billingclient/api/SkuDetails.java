// Stand-in for the billing client's product details.
package com.android.billingclient.api;

public class SkuDetails {
    private final String productId;
    private final String title;
    private final String priceText;
    private final long priceMicros;
    private final String currencyCode;

    /**
     * Takes each field as given, while the library's SkuDetails reads them from a JSON string.
     */
    SkuDetails(String productId, String title, String priceText, long priceMicros, String currencyCode) {
        this.productId = productId;
        this.title = title;
        this.priceText = priceText;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
    }

    /** Price as text. */
    public String b() {
        return priceText;
    }

    /** Price in micro-units. */
    public long c() {
        return priceMicros;
    }

    /** Currency code. */
    public String d() {
        return currencyCode;
    }

    /** Product id. */
    public String e() {
        return productId;
    }

    /** Title. */
    public String f() {
        return title;
    }
}
