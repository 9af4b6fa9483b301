/*
 * Exercises the set, change and forgotten-password screens in Robolectric against a fresh
 * AccountServer per test. Each result is checked by comparing the hashed pass the server keeps for
 * the account with pass(). Set and change both start from a logged-in account on the
 * more-functions screen. There the same button opens the set screen for an account without a
 * password and the change screen for one that has a password. The forgotten-password flow starts
 * from the e-mail login screen with nobody logged in.
 */
package com.galnotra.sdk.special.uiless;

import static com.galnotra.sdk.special.uiless.AccountScreens.await;
import static com.galnotra.sdk.special.uiless.AccountScreens.click;
import static com.galnotra.sdk.special.uiless.AccountScreens.logIn;
import static com.galnotra.sdk.special.uiless.AccountScreens.opened;
import static com.galnotra.sdk.special.uiless.AccountScreens.session;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.galnotra.sdk.Md5Utils;
import com.galnotra.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

/**
 * The password screens as the more-functions and login screens open them, against the account
 * server stand-in: set a password with a mailed code, change it (only with the right old one),
 * reset a forgotten one with a mailed code.
 */
@RunWith(RobolectricTestRunner.class)
public class UILessPasswordTest {

    private static final String EMAIL = "player@example.org";

    private AccountServer server;

    /**
     * This is the form in which the tests expect the server to hold a password: MD5 of the
     * password with the fixed suffix appended. Setting account.pass to it seeds an existing
     * password, and comparing with it shows which password the server now holds.
     */
    private static String pass(String password) {
        return Md5Utils.md5(password + "PassHandler");
    }

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Types text into the EditText with this id on the given screen.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void mailedCodeSetsThePasswordOfAnAccountWithNone() throws Exception {
        logIn(server.loggedIn(EMAIL));
        UILessMoreFunctionActivity more = Robolectric.buildActivity(UILessMoreFunctionActivity.class).setup().get();
        click(more.findViewById(R.id.tv_lilith_park_more_change_pwd));
        UILessSetPasswordsActivity set = opened(more, UILessSetPasswordsActivity.class);

        // The set screen mails its code when it opens, so the code only has to be awaited.
        await(() -> server.mailbox(EMAIL) != null);
        type(set, R.id.et_lilith_park_abroad_setpwd_email, server.mailbox(EMAIL));
        type(set, R.id.et_lilith_park_abroad_common_login_pwd, "secret-1");
        click(set.findViewById(R.id.btn_lilith_park_abroad_setpwd_next));

        // The test waits on the session's has-password flag and only then checks what the server
        // stored.
        await(() -> session().getUser().userInfo.isHasPass());
        assertEquals(pass("secret-1"), server.loggedIn(EMAIL).pass);
    }

    @Test
    public void onlyTheRightOldPasswordChangesIt() throws Exception {
        AccountServer.Account account = server.loggedIn(EMAIL);
        // The password is seeded before logging in. That way the account has one, and the
        // more-functions button opens the change screen, not the set screen.
        account.pass = pass("secret-1");
        logIn(account);
        UILessMoreFunctionActivity more = Robolectric.buildActivity(UILessMoreFunctionActivity.class).setup().get();
        click(more.findViewById(R.id.tv_lilith_park_more_change_pwd));
        UILessChangePassActivity change = opened(more, UILessChangePassActivity.class);

        type(change, R.id.et_lilith_park_abroad_change_passwords_old, "not-mine");
        type(change, R.id.et_lilith_park_abroad_change_passwords_new, "secret-2");
        type(change, R.id.et_lilith_park_abroad_change_passwords_new_again, "secret-2");
        click(change.findViewById(R.id.btn_lilith_park_abroad_changepwd_next));
        // A wrong old password comes back as an error dialog whose message has the server's
        // ERR_LOGIN code in parentheses. The stored pass must still be the old one.
        await(() -> shownMessage().contains("(" + AccountServer.ERR_LOGIN + ")"));
        assertEquals(pass("secret-1"), account.pass);

        // Only the old field is retyped. Both new-password fields keep "secret-2" from the first
        // attempt.
        type(change, R.id.et_lilith_park_abroad_change_passwords_old, "secret-1");
        click(change.findViewById(R.id.btn_lilith_park_abroad_changepwd_next));
        await(() -> change.getString(R.string.lilith_sdk_new_pass_change_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(pass("secret-2"), account.pass);
    }

    private static String shownMessage() {
        // This returns an empty string while no dialog has been shown, so the await's contains
        // check reads false and does not fail on null.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void forgottenPasswordIsResetWithAMailedCodeAndLogsIn() throws Exception {
        AccountServer.Account account = server.loggedIn(EMAIL);
        account.pass = pass("secret-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UILessSwitchActivity.class).putExtra("ACTION_TYPE", 1);
        UILessSwitchActivity login = Robolectric.buildActivity(UILessSwitchActivity.class, intent).setup().get();
        login.etAccount.setText(EMAIL);
        click(login.btnNext);
        // Next on a registered e-mail shows the password row, and the forgot link is tapped only
        // after that.
        await(() -> login.llPwd.isShown());
        click(login.findViewById(R.id.tv_lilith_park_abroad_login_forget));
        UILessForgetPassActivity forget = opened(login, UILessForgetPassActivity.class);

        await(() -> server.mailbox(EMAIL) != null);
        type(forget, R.id.et_lilith_park_abroad_setpwd_email, server.mailbox(EMAIL));
        type(forget, R.id.et_lilith_park_abroad_common_login_pwd, "secret-3");
        click(forget.findViewById(R.id.btn_lilith_park_abroad_setpwd_next));

        // The forgotten-password flow ends with the account logged in, and the server holding the
        // new hash.
        await(() -> session().getUser() != null && session().getUser().getAppUid() == account.appUid);
        assertEquals(pass("secret-3"), account.pass);
    }
}
