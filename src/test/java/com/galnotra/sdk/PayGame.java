package com.galnotra.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.galnotra.sdk.abroad.LilithSDKAbroadProxy;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.special.uiless.AccountScreens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AccountServer;
import standin.PayServer;

/**
 * The game's part in the pay tests: the account server stand-in (which serves the pay server's
 * paths too), the SDK started on it, an Activity, a player who holds POINTS Lilith points logged
 * in through the SDK's auto login (with the uid and token of an earlier login), the overseas proxy
 * the game pays through, and the SDK's broadcasts as they arrive.
 */
public class PayGame {

    public static final int POINTS = 100;

    public final AccountServer accounts;
    /** The pay part of the account server stand-in. */
    public final PayServer server;
    public final Activity activity;
    public final User user;
    public final String uid;
    public final LilithSDKAbroadProxy proxy = new LilithSDKAbroadProxy();
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    public PayGame() throws Exception {
        accounts = new AccountServer().start();
        server = accounts.pay;
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("lilith_sdk_host", accounts.url());
        info.metaData.putString("lilith_sdk_app_id", "1001");
        BillingClient.clearProducts();
        new GameSdk().init(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Constants.BroadcastConstants.getRequiredAction(app)));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountServer.Account account = accounts.loggedIn("payer@example.org");
        uid = String.valueOf(account.appUid);
        server.givePoints(uid, POINTS);
        user = AccountScreens.logIn(account);
        // A new game: its last pay request (shared by all the proxy's pay calls) is long past.
        LilithSDKAbroadProxy.lastPayTime = SystemClock.elapsedRealtime() - LilithSDKAbroadProxy.payIntervalMs - 1;
    }

    public void stop() {
        accounts.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The first pay result (broadcast type 5). */
    public Intent payResult() throws InterruptedException {
        await("the pay result", () -> broadcasts.stream().anyMatch(i -> i.getIntExtra("type", 0) == 5));
        return broadcasts.stream().filter(i -> i.getIntExtra("type", 0) == 5).findFirst().get();
    }
}
