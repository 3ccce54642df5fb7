// Stand-in for the billing client's consume listener.
package com.android.billingclient.api;

public interface g {
    void f(e result, String purchaseToken);
}
