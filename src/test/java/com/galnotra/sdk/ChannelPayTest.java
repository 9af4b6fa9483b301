package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
 * MyCard (PayService, MyCardPayStrategy) and WeChat/Alipay scan-to-pay (TppService) orders against
 * the pay server stand-in.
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
    public void myCardOrderReachesThePayServerAndEndsWithItsAnswer() throws Exception {
        PayService.getInstance().startMyCardPay(game.activity, 150, "Gems", "150 gems", "ctx-7");
        Intent result = game.payResult();
        assertFalse(result.getBooleanExtra("success", true));
        assertEquals(PayServer.ERR_NO_PAYMENT, result.getIntExtra("", 0));
        assertEquals(PayType.TYPE_MY_CARD, result.getSerializableExtra("pay_type"));
        PayServer.Order order = game.server.orders().get(0);
        assertEquals("7", order.params.get("pay_type"));
        assertEquals("150", order.params.get("total_fee"));
        assertEquals("ctx-7", order.params.get("context"));
    }

    @Test
    public void scanToPayOrderGetsItsQrCodeAndStaysUnpaid() throws Exception {
        AtomicReference<CallResult<TppScanToPayOrder, ?>> created = new AtomicReference<>();
        TppServiceFactory.getInstance().createScanToPayOrder(
                new TppPaymentRequest(PayType.TYPE_WECHAT_SCAN, 600, "CNY", "Gems", "600 gems", "ctx-8", "", "gems_600"),
                result -> created.set(result));
        PayGame.await("the scan order", () -> created.get() != null);
        TppScanToPayOrder order = ((CallResult.Success<TppScanToPayOrder, ?>) created.get()).getData();
        assertTrue(order.getQrCode().contains(order.getOrderNo()));
        assertEquals("4", game.server.orders().get(0).params.get("pay_type"));
        assertEquals("600", game.server.orders().get(0).params.get("total_fee"));

        AtomicReference<CallResult<TppPayResult, ?>> status = new AtomicReference<>();
        TppServiceFactory.getInstance().queryScanToPayResult(order, result -> status.set(result));
        PayGame.await("the order's status", () -> status.get() != null);
        TppPayResult payResult = ((CallResult.Success<TppPayResult, ?>) status.get()).getData();
        assertEquals(0, payResult.getPrice());
        assertNull(payResult.getType());
    }
}
