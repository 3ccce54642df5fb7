/*
 * Handles one in-app product for one activity and reports every outcome through a PurchaseCallback
 * rather than through return values. The constructor registers this object as listener on the
 * client builder and on the client. Each overridden one-letter method checks the status code from
 * b() on its result and acts on it. The methods share state through fields: a stores the single
 * SkuDetails found and its price, launchPurchaseFlow uses that stored SkuDetails, and f reports
 * the stored price and price text once a consume succeeds.
 */
package com.braderel.coreplayer;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHandler implements com.android.billingclient.api.i, com.android.billingclient.api.c_2,
        com.android.billingclient.api.k, com.android.billingclient.api.g, com.android.billingclient.api.h {
    public interface PurchaseCallback {
        void onPurchaseSuccess(String productId, MediaSource mediaItem, String priceText, double price);
        void onItemAlreadyOwned(PurchaseHandler handler, Activity activity, MediaSource mediaItem);
        void onSkuFound(PurchaseHandler handler, Activity activity, String label, String displayPrice, MediaSource mediaItem);
        void onPurchaseError(PurchaseHandler handler, Activity activity, String message, MediaSource mediaItem);
        void onPurchaseCancelled(PurchaseHandler handler, Activity activity, MediaSource mediaItem);
    }

    private com.android.billingclient.api.a billingClient;
    private String productId;
    private Activity activity;
    private PurchaseCallback callback;
    /**
     * Assigned only in a, after exactly one item was returned; launchPurchaseFlow passes whatever
     * is stored here.
     */
    private SkuDetails skuDetails;
    private MediaSource mediaItem;
    private String priceText;
    /**
     * 0 until a runs.
     */
    private double price;

    PurchaseHandler(Activity activity, String productId, PurchaseCallback callback, MediaSource mediaItem)
    {
        this.callback = callback;
        this.mediaItem = mediaItem;
        this.productId = productId;
        this.activity = activity;

        // All fields are assigned before this object is handed to the builder and the client, so
        // any callback that reaches it sees them set.
        com.android.billingclient.api.a.a_2 billingBuilder = com.android.billingclient.api.a.c(activity);
        billingBuilder.b();
        billingBuilder.c(this);
        this.billingClient = billingBuilder.a();
        this.billingClient.f(this);
    }

    public void launchPurchaseFlow(MediaSource mediaItem) {
        // Replaces the media item given to the constructor, so later callbacks report this one.
        this.mediaItem = mediaItem;

        com.android.billingclient.api.d_2.a billingFlowParamsBuilder = com.android.billingclient.api.d_2.b();
        // Meant to run after onSkuFound, since skuDetails is assigned only in a.
        billingFlowParamsBuilder.b(this.skuDetails);

        com.android.billingclient.api.d_2 billingFlowParams = billingFlowParamsBuilder.a();
        this.billingClient.b(this.activity, billingFlowParams);
    }

    @Override
    public void a(com.android.billingclient.api.e e, List<SkuDetails> skuDetailsList) {
        // A non-zero status logs the text from a(), reports it as an error and leaves skuDetails
        // unchanged.
        if ( e.b() != 0 )
        {
            Log.e("⚪️InApp", e.a());
            callback.onPurchaseError(this ,activity, e.a(), mediaItem);
            return;
        }

        if(skuDetailsList == null) {
            Log.e("⚪️InApp", "Item list is empty(NULL item list for "+productId);
            callback.onPurchaseError(this ,activity, "Null cart list", mediaItem);
            return;
        }

        // Exactly one item is accepted; an empty list and a list with several items both end here.
        if(skuDetailsList.size() != 1)
        {
            Log.e("⚪️InApp", " Item not found in cart "+productId);
            callback.onPurchaseError(this ,activity, "Purchase ID not found in Google play console", mediaItem);
            return;
        }

        // After the size check above, this loop body runs exactly once.
        for (SkuDetails skuDetails : skuDetailsList) {
            String sku = skuDetails.e();
            String message = "item found on the playstore with id :  "+sku + " and price " + skuDetails.b();
            // The value is cast to double before dividing, so fractions survive: 2990000 becomes
            // 2.99.
            this.price =  (double) skuDetails.c()/1000000;
            this.priceText = skuDetails.d();
            this.skuDetails = skuDetails;
            // onSkuFound receives f() as the label and b() as the display price, while d() is kept
            // as priceText for onPurchaseSuccess.
            callback.onSkuFound(this ,activity, skuDetails.f(), skuDetails.b(), mediaItem);
        }
    }

    @Override
    public void c() {
    }

    @Override
    public void e(com.android.billingclient.api.e billingResult) {
        String message = "onBillingSetupFinished " + billingResult.b() +" "+ billingResult.a();
        // Only status 0 goes on; on failure this only logs, and the callback is never told.
        if ( billingResult.b() != 0 )
        {
            Log.e("⚪️InApp", "onBillingSetupFinished with ERROR");
            Log.e("⚪️InApp", billingResult.a());
            return;
        }

        // d is called with "inapp" and this as listener before the product query is built.
        this.billingClient.d("inapp", this);

        // The parameters carry a list holding only productId, plus the type "inapp", and e is
        // called with them and this as listener.
        ArrayList<String> moviesList = new ArrayList<>();
        moviesList.add(this.productId);
        String queryString = moviesList.toString();

        com.android.billingclient.api.j.a skuParamsBuilder = com.android.billingclient.api.j.c();
        skuParamsBuilder.b(moviesList);
        skuParamsBuilder.c("inapp");
        this.billingClient.e(skuParamsBuilder.a(), this);
    }

    @Override
    public void b(com.android.billingclient.api.e billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        String message = "onPurchasesUpdated: " + billingResult.b() + " " + billingResult.a();

        // Codes not listed, such as 1, fall through with no callback at all.
        switch (billingResult.b()) {
            case 0: {
                // Each purchase is passed to the client's a, using params built from its b() value
                // and this as listener; success is reported only later, in f.
                for (Purchase purchase : purchases) {
                    com.android.billingclient.api.f.a builder = com.android.billingclient.api.f.b();
                    builder.b(purchase.b());

                    com.android.billingclient.api.f consumeParams = builder.a();
                    this.billingClient.a(consumeParams, this);
                }
                break;
            }
            case 7: {
                // Code 7 calls onItemAlreadyOwned at once and still consumes each purchase, so f
                // can report it again after a successful consume.
                callback.onItemAlreadyOwned(this, this.activity, this.mediaItem);
                for (Purchase purchase : purchases) {
                    com.android.billingclient.api.f.a builder = com.android.billingclient.api.f.b();
                    builder.b(purchase.b());

                    com.android.billingclient.api.f consumeParams = builder.a();
                    this.billingClient.a(consumeParams, this);
                }
                break;
            }
            case -3:
            case -2:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            {
                // Every code listed above maps to the same cancel callback.
                callback.onPurchaseCancelled(this, this.activity, this.mediaItem);
                break;
            }
        }
    }

    @Override
    public void d(com.android.billingclient.api.e billingResult, List<PurchaseHistoryRecord> purchasesList) {
        String message = "onPurchaseHistoryResponse " + billingResult.b() +" "+ billingResult.a();
    }

    @Override
    public void f(com.android.billingclient.api.e billingResult, String purchaseToken) {
        // Status 0 triggers two callbacks in order: onItemAlreadyOwned, then onPurchaseSuccess
        // with the product id and the price values stored by a. Any other status is only logged.
        if (billingResult.b() == 0) {
            callback.onItemAlreadyOwned(this, this.activity, this.mediaItem);
            callback.onPurchaseSuccess(this.productId, this.mediaItem, this.priceText, this.price);
        } else {
            Log.e("⚪️InApp", "Consume failed");
        }
    }
}
