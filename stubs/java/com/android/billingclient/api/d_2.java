// Stand-in for the billing client's purchase-flow parameters.
package com.android.billingclient.api;

public class d_2 {
    final SkuDetails details;

    private d_2(SkuDetails details) {
        this.details = details;
    }

    public static a b() {
        return new a();
    }

    /** Purchase-flow builder. */
    public static class a {
        private SkuDetails details;

        /** The product to buy. */
        public a b(SkuDetails details) {
            this.details = details;
            return this;
        }

        public d_2 a() {
            return new d_2(details);
        }
    }
}
