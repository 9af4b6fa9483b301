/*
 * Robolectric tests of store purchases made through LilithSDKAbroadProxy and IapServiceFactory,
 * with products registered through BillingClient.registerProduct and orders recorded by PayGame's
 * pay server. One-time, three-argument and subscription purchases each create a server order and
 * then end with a user-cancelled result, which assertUnpaid checks in one place. Product details
 * come back with formatted prices. An owned, unacknowledged purchase installed with
 * OwnedPurchaseBilling is looked up with the pay server without creating an order. tearDown
 * uninstalls that purchase before stopping the game.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.payment.iap.IapServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.PayServer;

/**
 * Google Play purchases from the game's call to LilithSDKAbroadProxy through IapPaymentProxy,
 * IapServiceImpl, GooglePayStrategy, GooglePayManager and BillingManager to the billing and pay
 * server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

    private PayGame game;

    @Before
    public void setUp() throws Exception {
        game = new PayGame();
    }

    @After
    public void tearDown() {
        OwnedPurchaseBilling.uninstall();
        game.stop();
    }

    private void assertUnpaid(Intent result, String productId) {
        // The defaults are the opposite of what is expected, so a missing extra fails the test:
        // success defaults to true and the code to 0.
        assertFalse(result.getBooleanExtra("success", true));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result.getIntExtra("", 0));
        assertEquals(productId, result.getStringExtra("item_id"));
        assertEquals(PayType.TYPE_GOOGLE, result.getSerializableExtra("pay_type"));
        // Even though billing ended cancelled, the server's first order carries this product id
        // and the uid of PayGame's user.
        PayServer.Order order = game.server.orders().get(0);
        assertEquals(productId, order.params.get("product_id"));
        assertEquals(game.uid, order.params.get("app_uid"));
    }

    @Test
    public void oneTimePurchaseGetsAnOrderAndEndsUnpaid() throws Exception {
        // 990_000 is the price in micros, which matches the $0.99 shown.
        BillingClient.registerProduct("gems_60", BillingClient.ProductType.INAPP, "60 gems", "Gems",
                "A pile of gems", "$0.99", 990_000L, "USD");
        game.proxy.startPay(game.activity, "gems_60", "player-ext", "area-1");
        assertUnpaid(game.payResult(), "gems_60");
        // A LoadingDialog was shown while the purchase ran.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog));
        // The second argument of the four-argument call is sent as the order's context.
        assertEquals("player-ext", game.server.orders().get(0).params.get("context"));
    }

    @Test
    public void threeArgumentPaySendsTheSubUrlAsNotifyArea() throws Exception {
        BillingClient.registerProduct("gems_60", BillingClient.ProductType.INAPP, "60 gems", "Gems",
                "A pile of gems", "$0.99", 990_000L, "USD");
        // With three arguments, the last one goes to the server as notify_area.
        game.proxy.startPay(game.activity, "gems_60", "area-1");
        assertUnpaid(game.payResult(), "gems_60");
        assertEquals("area-1", game.server.orders().get(0).params.get("notify_area"));
    }

    @Test
    public void subscriptionGetsAnOrderAndEndsUnpaid() throws Exception {
        BillingClient.registerProduct("vip_month", BillingClient.ProductType.SUBS, "VIP", "VIP month",
                "Monthly VIP", "$4.99", 4_990_000L, "USD");
        // An empty string fills the second argument, and the server order is marked with
        // product_type subs.
        game.proxy.startPaySubscription(game.activity, "vip_month", "", "area-1");
        assertUnpaid(game.payResult(), "vip_month");
        assertEquals("subs", game.server.orders().get(0).params.get("product_type"));
    }

    @Test
    public void productDetailsComeWithFormattedPrices() throws Exception {
        BillingClient.registerProduct("gems_60", BillingClient.ProductType.INAPP, "60 gems", "Gems",
                "A pile of gems", "$0.99", 990_000L, "USD");
        AtomicReference<Bundle> answer = new AtomicReference<>();
        game.proxy.querySkuItemDetails(new String[]{"gems_60"}, (ok, code, data) -> answer.set(ok ? data : new Bundle()));
        PayGame.await("product details", () -> answer.get() != null);
        // The details arrive as a serializable list under google_orders.
        List<GoogleOrder> details = (List<GoogleOrder>) answer.get().getSerializable("google_orders");
        assertEquals(1, details.size());
        assertEquals("gems_60", details.get(0).getProductId());
        assertEquals("$0.99", details.get(0).disposableGoods.formattedPrice);
        // The currency code and its symbol are joined by a space, so USD and $ give "USD $".
        assertEquals("USD $", details.get(0).disposableGoods.sdkConvertCurrencyCodeWithSymbol);
    }

    @Test
    public void unfinishedPurchaseIsLookedUpWithThePayServer() throws Exception {
        BillingClient.registerProduct("gems_60", BillingClient.ProductType.INAPP, "60 gems", "Gems",
                "A pile of gems", "$0.99", 990_000L, "USD");
        // purchaseState 1 with acknowledged false makes a purchase that is owned but not yet
        // finished.
        OwnedPurchaseBilling.install("{\"orderId\":\"GPA.1\",\"productId\":\"gems_60\","
                + "\"purchaseToken\":\"tok-1\",\"purchaseState\":1,\"acknowledged\":false}");
        IapServiceFactory.getInstance().syncPurchasesAsync();
        // The sync runs in the background, so the test waits until the server has seen a request
        // of the order-lookup type.
        PayGame.await("the purchase's lookup", () -> game.server.requests()
                .contains(Constants.HttpsConstants.FILE_REQUEST_GOOGLE_PAY_ORDER_TYPE));
        // Looking up the purchase does not create a new order.
        assertTrue(game.server.orders().isEmpty());
    }
}
