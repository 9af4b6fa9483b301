// Stand-in for Google Play Billing: a client that connects OK but never takes payment: a purchase flow ends with USER_CANCELED and no Purchase, queries find no owned purchases, product details are only those registered with registerProduct (none by default).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<>();

    /** Set-up for runs and tests: makes a product known to queryProductDetailsAsync. */
    public static synchronized ProductDetails registerProduct(String productId, String productType,
            String title, String name, String description, String formattedPrice,
            long priceAmountMicros, String priceCurrencyCode) {
        ProductDetails details = new ProductDetails(productId, productType, title, name, description,
                formattedPrice, priceAmountMicros, priceCurrencyCode);
        PRODUCTS.put(productId, details);
        return details;
    }

    public static synchronized void clearProducts() {
        PRODUCTS.clear();
    }

    /**
     * The context is ignored, while Play Billing's client uses it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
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

        /**
         * This builds even without a listener or enablePendingPurchases, while Play Billing's
         * builder throws in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private volatile boolean ready;

    protected BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The client is marked ready at once and setup always reports OK, while Play Billing
        // connects to the Play Store and can report an error or a lost connection.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    /** Only subscriptions are a known feature; they are supported once connected. */
    public BillingResult isFeatureSupported(String feature) {
        return result(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void endConnection() {
        ready = false;
    }

    /** The flow starts but the user never pays: the purchases listener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : params == null || params.getProductDetailsParamsList().isEmpty()
                ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.USER_CANCELED;
        final BillingResult outcome = result(code);
        if (purchasesListener != null) {
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(outcome, null));
        }
        return code == BillingResponseCode.USER_CANCELED ? result(BillingResponseCode.OK) : outcome;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = PRODUCTS.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        final BillingResult outcome = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> listener.onProductDetailsResponse(outcome, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult outcome = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        // This always gives an empty list, while Play Billing returns the purchases the user owns.
        mainHandler.post(() -> listener.onQueryPurchasesResponse(outcome, Collections.<Purchase>emptyList()));
    }

    /** Nothing is ever owned, so there is nothing to consume. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult outcome = result(ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> listener.onConsumeResponse(outcome, params.getPurchaseToken()));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
