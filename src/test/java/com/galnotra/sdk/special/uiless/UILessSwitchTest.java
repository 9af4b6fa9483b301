package com.galnotra.sdk.special.uiless;

import static com.galnotra.sdk.special.uiless.AccountScreens.await;
import static com.galnotra.sdk.special.uiless.AccountScreens.click;
import static com.galnotra.sdk.special.uiless.AccountScreens.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.Md5Utils;
import com.galnotra.sdk.R;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.steam.SteamBrowserActivity;
import com.galnotra.sdk.common.constant.LoginType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

/**
 * The login screen (UILessSwitchActivity, as the saved-account picker opens it) against the account
 * server stand-in: a registered e-mail logs in with its password and a wrong one gets its error;
 * the Steam row signs in through Steam's page and logs the Steam account in.
 */
@RunWith(RobolectricTestRunner.class)
public class UILessSwitchTest {

    private AccountServer server;
    private UILessSwitchActivity screen;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.start("lilith_sdk_switcher_login_steam");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UILessSwitchActivity.class)
                .putExtra("ACTION_TYPE", 1).putExtra("FROM_TYPE", 4);
        screen = Robolectric.buildActivity(UILessSwitchActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeredEmailLogsInWithItsPasswordAndAWrongOneGetsItsError() throws Exception {
        server.loggedIn("player@example.org").pass = Md5Utils.md5("secret-1" + "PassHandler");
        screen.etAccount.setText("player@example.org");
        click(screen.btnNext);
        await(() -> screen.llPwd.getVisibility() == View.VISIBLE);

        screen.etPwd.setText("wrong-1");
        click(screen.btnNext);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.lilith_sdk_abroad_server_lilith_login_valid_failed), ShadowToast.getTextOfLatestToast());
        assertNull(session().getUser());

        screen.etPwd.setText("secret-1");
        click(screen.btnNext);
        await(() -> session().getUser() != null && AccountManager.INSTANCE.getLoginRecord(session().getUser().getAppUid()) != null);
        User user = session().getUser();
        assertEquals("player@example.org", user.userInfo.getBindEmail());
        assertEquals(user.getAppToken(), AccountManager.INSTANCE.getLoginRecord(user.getAppUid()).getToken());
    }

    @Test
    public void steamRowSignsInOnSteamsPageAndLogsTheSteamAccountIn() throws Exception {
        ListView rows = screen.findViewById(R.id.list_lilith_park_abroad_login_third);
        View steam = rows.getAdapter().getView(0, null, rows);
        assertEquals(LoginType.TYPE_STEAM_LOGIN.getLoginType(), steam.getTag());
        rows.performItemClick(steam, 0, 0);
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SteamBrowserActivity.class.getName(), page.intent.getComponent().getClassName());

        SteamBrowserActivity browser = Robolectric.buildActivity(SteamBrowserActivity.class, page.intent).setup().get();
        await(browser::isFinishing);
        shadowOf(screen).receiveResult(page.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        await(() -> session().getUser() != null);
        User user = session().getUser();
        assertTrue(user.userInfo.isNewReg());
        assertNotNull(user.getAppToken());
        assertTrue(user.userInfo.getBoundLoginTypes().contains(LoginType.TYPE_STEAM_LOGIN));
    }
}
