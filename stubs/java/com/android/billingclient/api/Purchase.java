// Stand-in for the billing client's purchase.
package com.android.billingclient.api;

public class Purchase {
    private final String purchaseToken;

    /**
     * Takes the token alone, while the library's Purchase is built from the purchase JSON and its
     * signature.
     */
    Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** Purchase token. */
    public String b() {
        return purchaseToken;
    }
}
