// Stand-in for the billing client's purchases-updated listener.
package com.android.billingclient.api;

import java.util.List;

public interface i {
    void b(e result, List<Purchase> purchases);
}
