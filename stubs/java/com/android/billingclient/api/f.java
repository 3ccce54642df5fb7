// Stand-in for the billing client's consume parameters.
package com.android.billingclient.api;

public class f {
    final String purchaseToken;

    private f(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a b() {
        return new a();
    }

    /** Consume builder. */
    public static class a {
        private String purchaseToken;

        /** Token of the purchase to consume. */
        public a b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public f a() {
            return new f(purchaseToken);
        }
    }
}
