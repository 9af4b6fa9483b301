/*
 * Robolectric tests of the payment paths that skip the store, each checked against the pay server
 * held by PayGame. The tests cover a card order that is created but never paid, a scan-to-pay
 * order and its status query, spending points held since login, and pulling game requests by id.
 * Each test calls the SDK, waits for the asynchronous answer with PayGame.await or payResult, then
 * checks both the answer and the orders or points the server recorded. Each test gets a fresh
 * PayGame, and tearDown stops it.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.base.model.GameRequestResponse;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.core.async.CallResult;
import com.galnotra.sdk.payment.tpp.TppPayResult;
import com.galnotra.sdk.payment.tpp.TppPaymentRequest;
import com.galnotra.sdk.payment.tpp.TppScanToPayOrder;
import com.galnotra.sdk.payment.tpp.TppServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.PayServer;

/**
 * MyCard (LilithSDKAbroadProxy, PayService, MyCardPayStrategy), WeChat/Alipay scan-to-pay
 * (TppService) orders, Lilith points and game requests (LilithSDKAbroadProxy) against the pay
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelPayTest {

    private PayGame game;

    @Before
    public void setUp() throws Exception {
        game = new PayGame();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void myCardOrderMadeButNotPaidEndsUnpaid() throws Exception {
        // 150 is the price, and ctx-7 has to reach the server as the order's context.
        game.proxy.startPay(game.activity, 150, "Gems", "150 gems", "ctx-7");
        // The order is never paid, so the result has success false, code ERROR_CODE_10036126 and
        // pay type TYPE_MY_CARD.
        Intent result = game.payResult();
        assertFalse(result.getBooleanExtra("success", true));
        assertEquals(ErrorCodes.ERROR_CODE_10036126, result.getIntExtra("", 0));
        assertEquals(PayType.TYPE_MY_CARD, result.getSerializableExtra("pay_type"));
        // The server recorded one order with pay_type "7" and the price as total_fee, and it still
        // holds that order unpaid.
        PayServer.Order order = game.server.orders().get(0);
        assertEquals("7", order.params.get("pay_type"));
        assertEquals("150", order.params.get("total_fee"));
        assertEquals("ctx-7", order.params.get("context"));
        assertEquals(PayServer.STATUS_UNPAID, order.status);
    }

    @Test
    public void scanToPayOrderGetsItsQrCodeAndStaysUnpaid() throws Exception {
        AtomicReference<CallResult<TppScanToPayOrder, ?>> created = new AtomicReference<>();
        TppServiceFactory.getInstance().createScanToPayOrder(
                new TppPaymentRequest(PayType.TYPE_WECHAT_SCAN, 600, "CNY", "Gems", "600 gems", "ctx-8", "", "gems_600"),
                result -> created.set(result));
        // The service answers through a callback, so the test polls until the result is set.
        PayGame.await("the scan order", () -> created.get() != null);
        TppScanToPayOrder order = ((CallResult.Success<TppScanToPayOrder, ?>) created.get()).getData();
        // The QR code text contains the order number, which ties it to this order.
        assertTrue(order.getQrCode().contains(order.getOrderNo()));
        assertEquals("4", game.server.orders().get(0).params.get("pay_type"));
        assertEquals("600", game.server.orders().get(0).params.get("total_fee"));

        AtomicReference<CallResult<TppPayResult, ?>> status = new AtomicReference<>();
        TppServiceFactory.getInstance().queryScanToPayResult(order, result -> status.set(result));
        PayGame.await("the order's status", () -> status.get() != null);
        // The status query of an unpaid order still succeeds, but with price 0 and no type.
        TppPayResult payResult = ((CallResult.Success<TppPayResult, ?>) status.get()).getData();
        assertEquals(0, payResult.getPrice());
        assertNull(payResult.getType());
    }

    @Test
    public void lilithPointsHeldAtLoginAreSpentWithThePayServer() throws Exception {
        AtomicReference<Bundle> answer = new AtomicReference<>();
        // Spends 30 points; failure sets an empty Bundle, so the await ends either way and the
        // assertions below report the failure.
        game.proxy.startPayWithDB(30, "player-ext", "area-1", (ok, code, data) -> answer.set(ok ? data : new Bundle()));
        PayGame.await("the points answer", () -> answer.get() != null);
        // The player starts with 100 points, so 100 - 30 = 70 shows in the answer, on the server,
        // in the cached user info and in a type 11 broadcast with price 70.
        assertEquals("70", answer.get().getString("restAmount"));
        assertEquals(70, game.server.points(game.uid));
        assertEquals(70, game.user.userInfo.getRestPoint());
        PayGame.await("the points broadcast", () -> game.broadcasts.stream().anyMatch(i -> i.getIntExtra("type", 0) == 11
                && i.getIntExtra("price", 0) == 70));
        assertEquals("player-ext", game.server.orders().get(0).params.get("context"));
    }

    @Test
    public void pointsThePayServerDoesNotHoldAreRefused() throws Exception {
        // The server drops to 100 - 90 = 10 while the client still caches 100, so a spend of 30 is
        // refused by the server.
        game.server.givePoints(game.uid, -90); // spent elsewhere since the login
        AtomicReference<Integer> code = new AtomicReference<>();
        // A refused spend records its error code, and a success records 0.
        game.proxy.startPayWithDB(30, "player-ext", "", (ok, c, data) -> code.set(ok ? 0 : c));
        PayGame.await("the points answer", () -> code.get() != null);
        assertEquals(PayServer.ERR_NOT_ENOUGH_POINTS, (int) code.get());
        // Neither side changes: the server keeps 10 and the cached points stay at 100.
        assertEquals(10, game.server.points(game.uid));
        assertEquals(100, game.user.userInfo.getRestPoint());
    }

    @Test
    public void gameRequestsSentToThePlayerArePulledByTheirIds() throws Exception {
        // r1 is addressed to this player and r2 to another uid.
        game.server.sendGameRequest("r1", "30001", "Ann", game.uid, "gift:5");
        game.server.sendGameRequest("r2", "30002", "Bob", "20002", "gift:6");
        AtomicReference<Bundle> answer = new AtomicReference<>();
        // Both ids are asked for, but only r1 comes back, since r2 belongs to another player.
        game.proxy.facebookPullGameRequests("r1,r2", 1, (ok, code, data) -> answer.set(ok ? data : new Bundle()));
        PayGame.await("the game requests", () -> answer.get() != null);
        // The page arrives as a serializable GameRequestResponse under that key.
        GameRequestResponse page = (GameRequestResponse) answer.get().getSerializable("GameRequestResponse");
        assertEquals(1, page.requests.size());
        assertEquals("Ann", page.requests.get(0).fromName);
        assertEquals("gift:5", page.requests.get(0).data);
    }
}
