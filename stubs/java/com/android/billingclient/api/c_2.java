// Stand-in for the billing client's connection-state listener.
package com.android.billingclient.api;

public interface c_2 {
    /** The connection was lost. */
    void c();

    /** The connection is set up. */
    void e(e result);
}
