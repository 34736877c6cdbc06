// Stand-in for Play in-app billing (a billing service that needs the Play Store). It answers
// unpaid: nothing is owned and a purchase ends in onBillingError, until a test's own call to
// recordOwned records a product; then isPurchased is true, a purchase ends in onProductPurchased
// and a new processor also reports onPurchaseHistoryRestored.
package com.zenlator.iab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String OWNED_PRODUCTS = "iab stand-in owned products";

    private final SharedPreferences owned;
    private IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.owned = context.getSharedPreferences(OWNED_PRODUCTS, Context.MODE_PRIVATE);
        this.handler = handler;
        // Like the Play service binding, the processor reports once its creator has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (BillingProcessor.this.handler == null) {
                    return;
                }
                BillingProcessor.this.handler.onBillingInitialized();
                if (!owned.getAll().isEmpty()) {
                    BillingProcessor.this.handler.onPurchaseHistoryRestored();
                }
            }
        });
    }

    public static void recordOwned(Context context, String productId) {
        context.getSharedPreferences(OWNED_PRODUCTS, Context.MODE_PRIVATE).edit()
                .putBoolean(productId, true).commit();
    }

    public boolean isPurchased(String productId) {
        return owned.getBoolean(productId, false);
    }

    public boolean purchase(Activity activity, String productId) {
        if (handler == null) {
            return false;
        }
        if (isPurchased(productId)) {
            handler.onProductPurchased(productId, new TransactionDetails(productId));
            return true;
        }
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public void release() {
        handler = null;
    }
}
