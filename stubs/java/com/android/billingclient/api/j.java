// Stand-in for the billing client's product-details query parameters.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class j {
    final List<String> productIds;
    final String productType;

    private j(List<String> productIds, String productType) {
        this.productIds = productIds;
        this.productType = productType;
    }

    public static a c() {
        return new a();
    }

    /** Query builder. */
    public static class a {
        private List<String> productIds = new ArrayList<>();
        private String productType;

        /** Product ids to look up. */
        public a b(List<String> productIds) {
            this.productIds = new ArrayList<>(productIds);
            return this;
        }

        /** Product type. */
        public a c(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Builds with an unset type, where the library's builder throws.
         */
        public j a() {
            return new j(productIds, productType);
        }
    }
}
