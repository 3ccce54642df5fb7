// Stand-in for the billing client's product-details listener.
package com.android.billingclient.api;

import java.util.List;

public interface k {
    void a(e result, List<SkuDetails> details);
}
