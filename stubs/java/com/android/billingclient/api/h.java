// Stand-in for the billing client's purchase-history listener.
package com.android.billingclient.api;

import java.util.List;

public interface h {
    void d(e result, List<PurchaseHistoryRecord> records);
}
