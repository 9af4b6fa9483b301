package com.galnotra.sdk.special.uiless;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AccountServer;

/**
 * The account screens' test set-up: the SDK started on the account server stand-in, a player
 * already logged in, the screen a tap opens, waits and taps past the double-tap guard.
 */
public final class AccountScreens {

    static AccountServer start(String... switchedOn) throws Exception {
        AccountServer server = new AccountServer().start();
        Application app = RuntimeEnvironment.getApplication();
        if (app.getApplicationInfo().metaData == null) {
            app.getApplicationInfo().metaData = new Bundle();
        }
        app.getApplicationInfo().metaData.putString("lilith_sdk_host", server.url());
        app.getApplicationInfo().metaData.putString("lilith_sdk_google_client_id", "game-1.apps.googleusercontent.com");
        for (String flag : switchedOn) {
            app.getApplicationInfo().metaData.putBoolean(flag, true);
        }
        new LilithUILess().init(app);
        return server;
    }

    /**
     * What the game's SDKObserver hears from now on, each notice as its cmd and then its data.
     */
    static List<Object[]> game() {
        List<Object[]> heard = new CopyOnWriteArrayList<>();
        LilithSDK.getInstance().addSDKObserver(new SDKObserver() {
            @Override
            public void onUpdate(int cmd, Object[] data) {
                Object[] notice = new Object[data.length + 1];
                notice[0] = cmd;
                System.arraycopy(data, 0, notice, 1, data.length);
                heard.add(notice);
            }
        });
        return heard;
    }

    /**
     * The first notice with this cmd the game heard, once it came.
     */
    static Object[] heard(List<Object[]> game, int cmd) throws InterruptedException {
        await(() -> game.stream().anyMatch(notice -> notice[0].equals(cmd)));
        return game.stream().filter(notice -> notice[0].equals(cmd)).findFirst().get();
    }

    static UserSession session() {
        return (UserSession) SDKRuntime.getInstance().getManager(0);
    }

    /**
     * Logs the account in on this device as the auto login does (its uid and token) and waits until
     * it is the saved current account.
     */
    public static User logIn(AccountServer.Account account) throws InterruptedException {
        AbroadAutoLoginParams params = new AbroadAutoLoginParams();
        params.setUser(new User(account.appUid, account.appToken, LoginType.TYPE_AUTO_LOGIN));
        AccountServiceFactory.getInstance().loginOrRegister(Robolectric.buildActivity(Activity.class).setup().get(), params, null);
        await(() -> session().getUser() != null && session().getUser().getAppUid() == account.appUid
                && AccountManager.INSTANCE.getLoginRecord(account.appUid) != null);
        return session().getUser();
    }

    /**
     * The screen the last tap on the given screen started, created and shown.
     */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + screen.getSimpleName() + " started", intent != null
                && screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A tap after the screens' double-tap guard (SingleClickListener) has let the last one pass.
     */
    static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SingleClickListener.CLICK_INTERVAL));
        view.performClick();
    }

    private AccountScreens() {
    }
}
