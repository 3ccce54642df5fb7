// Stand-in for the app-store billing client (shrunk names as PurchaseHandler calls them).
// Answers from TestStore: no products and an unpaid purchase flow unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The billing client. Every answer is given at once, on the calling thread.
 */
public class a {
    private final i purchasesListener;

    private a(i purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Starts building a client. */
    public static a_2 c(Context context) {
        return new a_2();
    }

    /** Client builder. */
    public static class a_2 {
        private i purchasesListener;

        /** Enables pending purchases (nothing to do here). */
        public a_2 b() {
            return this;
        }

        /** Sets the listener that receives the purchase flow's answer. */
        public a_2 c(i listener) {
            this.purchasesListener = listener;
            return this;
        }

        /** Builds the client. */
        public a a() {
            // Builds even if b() or c() was skipped, where the library's builder throws.
            return new a(purchasesListener);
        }
    }

    /** Starts the connection: it is set up at once with code 0. */
    public void f(c_2 listener) {
        listener.e(new e(0, ""));
    }

    /** Purchase history: code 0 and an empty list. */
    public void d(String productType, h listener) {
        listener.d(new e(0, ""), new ArrayList<PurchaseHistoryRecord>());
    }

    /** Product details: only the products a test added to TestStore. */
    public void e(j params, k listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String productId : params.productIds) {
            SkuDetails details = TestStore.find(productId);
            if (details != null) {
                found.add(details);
            }
        }
        listener.a(new e(0, ""), found);
    }

    /** Launches the purchase flow: unpaid (code 3, no purchases) unless a test made it sell. */
    public e b(Activity activity, d_2 params) {
        // Activity and params go unused, so any product sells once a token is set; the listener is
        // called before this returns.
        String token = TestStore.purchaseToken();
        e result;
        List<Purchase> purchases;
        if (token == null) {
            result = new e(3, "Billing unavailable");
            purchases = Collections.emptyList();
        } else {
            result = new e(0, "");
            purchases = Collections.singletonList(new Purchase(token));
        }
        if (purchasesListener != null) {
            purchasesListener.b(result, purchases);
        }
        return result;
    }

    /** Consumes a purchase: code 0 with its token. */
    public void a(f params, g listener) {
        listener.f(new e(0, ""), params.purchaseToken);
    }
}
