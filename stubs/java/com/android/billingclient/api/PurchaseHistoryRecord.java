// Stand-in for the billing client's purchase-history record (the history is always empty).
package com.android.billingclient.api;

/**
 * Has no members, unlike the library's history record.
 */
public class PurchaseHistoryRecord {
}
