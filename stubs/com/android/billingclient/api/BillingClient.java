// Stand-in for Google Play Billing's client (3.x API), which is not served here: only the members
// that the billing plug-in calls. It talks to StandInStore instead of Play and answers unpaid
// unless a test's own call says otherwise. Answers arrive on the main looper, as Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup here always finishes with OK once the main looper runs; the real client can report an
     * error code or a disconnect, and this stub never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), StandInStore.purchases());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : StandInStore.purchases()) {
            // The records are empty here, unlike Play's, which carry the product, token and
            // purchase time.
            records.add(new PurchaseHistoryRecord());
        }
        handler.post(() -> historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            String price = StandInStore.price(sku);
            if (price != null) {
                details.add(new SkuDetails(sku, price));
            }
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * Opens the flow and answers OK; the flow then ends as StandInStore says, USER_CANCELED unless
     * a test set another ending.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        handler.post(() -> {
            int code = StandInStore.endFlow(sku);
            List<Purchase> bought = null;
            if (code == BillingResponseCode.OK) {
                bought = new ArrayList<>();
                bought.add(StandInStore.purchase(sku));
            }
            listener.onPurchasesUpdated(new BillingResult(code), bought);
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}
