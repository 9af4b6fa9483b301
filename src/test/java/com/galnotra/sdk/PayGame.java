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
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.PayServer;

/**
 * The game's part in the pay tests: the pay server stand-in, the SDK started on it with a player
 * logged in, an Activity, the overseas proxy the game pays through, and the SDK's broadcasts as
 * they arrive.
 */
public class PayGame {

    public final PayServer server;
    public final Activity activity;
    public final User user = new User(20001, "token-20001", LoginType.TYPE_EMAIL_LOGIN);
    public final LilithSDKAbroadProxy proxy = new LilithSDKAbroadProxy();
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    public PayGame() throws Exception {
        server = new PayServer().start();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("lilith_sdk_host", server.url());
        info.metaData.putString("lilith_sdk_app_id", "1001");
        BillingClient.clearProducts();
        new GameSdk().init(app);
        ((UserSession) SDKRuntime.getInstance().getManager(0)).setUser(user);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Constants.BroadcastConstants.getRequiredAction(app)));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new game: its last pay request (shared by all the proxy's pay calls) is long past.
        LilithSDKAbroadProxy.lastPayTime = SystemClock.elapsedRealtime() - LilithSDKAbroadProxy.payIntervalMs - 1;
    }

    public void stop() {
        server.stop();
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
