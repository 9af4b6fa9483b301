/*
 * Builds the login screen in setUp for each test, after starting an AccountServer with the Google
 * and Steam switch flags on; tearDown stops the server. The e-mail test taps next several times:
 * the first tap shows the password row and later taps send the password. The third-party tests tap
 * a row through tapRow. They then hand a result back to the screen with receiveResult, as the
 * system would deliver it for a started-for-result activity.
 */
package com.galnotra.sdk.special.uiless;

import static com.galnotra.sdk.special.uiless.AccountScreens.await;
import static com.galnotra.sdk.special.uiless.AccountScreens.click;
import static com.galnotra.sdk.special.uiless.AccountScreens.game;
import static com.galnotra.sdk.special.uiless.AccountScreens.heard;
import static com.galnotra.sdk.special.uiless.AccountScreens.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.Md5Utils;
import com.galnotra.sdk.R;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.google.GoogleLoginStrategy;
import com.galnotra.sdk.base.strategy.login.steam.SteamBrowserActivity;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.AccountServer;

/**
 * The login screen (UILessSwitchActivity, as the saved-account picker opens it) against the account
 * server stand-in: a registered e-mail logs in with its password and a wrong one gets its error;
 * the Steam row signs in through Steam's page and logs the Steam account in; each login is told to
 * the game and closes the screen. The Google row asks Google Sign-In and shows its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UILessSwitchTest {

    private AccountServer server;
    private UILessSwitchActivity screen;

    @Before
    public void setUp() throws Exception {
        // The flags go into the metadata as true booleans. The tests rely on Google being the
        // list's row 0 and Steam row 1.
        server = AccountScreens.start("lilith_sdk_switcher_login_google", "lilith_sdk_switcher_login_steam");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UILessSwitchActivity.class)
                .putExtra("ACTION_TYPE", 1).putExtra("FROM_TYPE", 4);
        screen = Robolectric.buildActivity(UILessSwitchActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Taps the third-party row at this position, which must be this login type's, and returns the
     * sign-in page it started for its result.
     */
    private ShadowActivity.IntentForResult tapRow(int position, LoginType type) throws InterruptedException {
        ListView rows = screen.findViewById(R.id.list_lilith_park_abroad_login_third);
        // A fresh row view is built from the adapter only to read its tag and pass it to
        // performItemClick. The start is awaited because it need not happen within the tap itself.
        View row = rows.getAdapter().getView(position, null, rows);
        assertEquals(type.getLoginType(), row.getTag());
        rows.performItemClick(row, position, 0);
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void registeredEmailLogsInWithItsPasswordAndAWrongOneGetsItsError() throws Exception {
        List<Object[]> game = game();
        // This seeds a password hash the server expects for "secret-1" on an already registered
        // e-mail.
        server.loggedIn("player@example.org").pass = Md5Utils.md5("secret-1" + "PassHandler");
        screen.etAccount.setText("player@example.org");
        click(screen.btnNext);
        // The first next only looks the e-mail up. The password row becomes visible once the
        // server answers.
        await(() -> screen.llPwd.getVisibility() == View.VISIBLE);

        screen.etPwd.setText("wrong-1");
        click(screen.btnNext);
        // A wrong password gives the validation-failed toast and leaves nobody logged in.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.lilith_sdk_abroad_server_lilith_login_valid_failed), ShadowToast.getTextOfLatestToast());
        assertNull(session().getUser());

        // click waits out the double-tap guard, so this third tap on next is not dropped.
        screen.etPwd.setText("secret-1");
        click(screen.btnNext);
        // The test waits for the saved login record as well as the session user, so the token
        // comparison below reads a record that exists.
        await(() -> session().getUser() != null && AccountManager.INSTANCE.getLoginRecord(session().getUser().getAppUid()) != null);
        User user = session().getUser();
        assertEquals("player@example.org", user.userInfo.getBindEmail());
        assertEquals(user.getAppToken(), AccountManager.INSTANCE.getLoginRecord(user.getAppUid()).getToken());
        // Index 3 of the notice is the login's User, the same object the session holds. After that
        // the screen must be finishing.
        assertSame(user, heard(game, Constants.BroadcastConstants.TYPE_LOGIN)[3]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void steamRowSignsInOnSteamsPageAndLogsTheSteamAccountIn() throws Exception {
        ShadowActivity.IntentForResult page = tapRow(1, LoginType.TYPE_STEAM_LOGIN);
        assertEquals(SteamBrowserActivity.class.getName(), page.intent.getComponent().getClassName());

        // The Steam page is built from the started intent and awaited until it finishes. Its
        // result code and data are then handed back to the login screen.
        SteamBrowserActivity browser = Robolectric.buildActivity(SteamBrowserActivity.class, page.intent).setup().get();
        await(browser::isFinishing);
        shadowOf(screen).receiveResult(page.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        await(() -> session().getUser() != null);
        User user = session().getUser();
        // A Steam account seen for the first time comes back as a new registration, with a token
        // and Steam among its bound login types.
        assertTrue(user.userInfo.isNewReg());
        assertNotNull(user.getAppToken());
        assertTrue(user.userInfo.getBoundLoginTypes().contains(LoginType.TYPE_STEAM_LOGIN));
        await(screen::isFinishing);
    }

    @Test
    public void googleRowAsksGoogleSignInAndShowsItsCancelledAnswer() throws Exception {
        ShadowActivity.IntentForResult signIn = tapRow(0, LoginType.TYPE_GOOGLE_LOGIN);
        // The started intent must use the Google strategy's sign-in request code for the screen to
        // route the result back.
        assertEquals(GoogleLoginStrategy.REQUEST_CODE_SIGN_IN, signIn.requestCode);

        // A cancelled result with no data is what the screen gets when the user backs out of
        // Google Sign-In.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // The error dialog after the "connecting" one, with the sign-in's code.
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .endsWith("(" + CommonStatusCodes.CANCELED + ")"));
        // A cancelled sign-in must leave nobody logged in.
        assertNull(session().getUser());
    }
}
