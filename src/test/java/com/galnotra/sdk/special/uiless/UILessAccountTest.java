/*
 * Drives the user-info, bind-email, more-functions and reset-login screens in Robolectric against
 * an AccountServer that setUp starts and tearDown stops around every test. Most tests first log an
 * account in with AccountScreens.logIn, then build a screen directly and tap through it with
 * AccountScreens.click, so each tap lands after the double-tap guard. Codes that a flow mails are
 * read back from server.mailbox and typed into the code fields. Because server calls finish
 * asynchronously, results are awaited on the session user, the records AccountManager saves,
 * toasts and dialogs before the assertions run.
 */
package com.galnotra.sdk.special.uiless;

import static com.galnotra.sdk.special.uiless.AccountScreens.await;
import static com.galnotra.sdk.special.uiless.AccountScreens.click;
import static com.galnotra.sdk.special.uiless.AccountScreens.logIn;
import static com.galnotra.sdk.special.uiless.AccountScreens.opened;
import static com.galnotra.sdk.special.uiless.AccountScreens.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.LocalAccountAdapter;
import com.galnotra.sdk.LoginRecord;
import com.galnotra.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.AccountServer;

/**
 * The user-info screen's account jobs against the account server stand-in: switching to another
 * account saved on this device through the picker, binding an e-mail with a mailed code, and (on
 * the more-functions screen) resetting the account's logins with a mailed code.
 */
@RunWith(RobolectricTestRunner.class)
public class UILessAccountTest {

    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // AccountScreens.start also writes this server's url into the SDK host metadata and
        // initialises LilithUILess, so it has to run before any screen is built.
        server = AccountScreens.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pickerSwitchesToAnotherSavedAccount() throws Exception {
        // Logging in two accounts one after the other saves both on this device and leaves second
        // as the current user. That gives the picker a row for first to switch back to.
        AccountServer.Account first = server.loggedIn("first@example.org");
        logIn(first);
        logIn(server.loggedIn("second@example.org"));
        UILessUserInfoActivity info = Robolectric.buildActivity(UILessUserInfoActivity.class).setup().get();

        click(info.findViewById(R.id.btn_lilith_park_abroad_login_switch));
        // Tapping the select-users row opens the popup whose content view holds the saved-account
        // list.
        info.switchDialog.dialog.findViewById(R.id.rl_select_auto_users).performClick();
        RecyclerView rows = info.switchDialog.popupWindow.getContentView().findViewById(R.id.rv_selected_auto_users);
        // Nothing lays out the popup's RecyclerView in this test, so it is measured and laid out
        // by hand at 800 by 800. Without this step, findViewHolderForAdapterPosition has no view
        // holders to return.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 800);
        List<LoginRecord> saved = AccountManager.getAccounts();
        // The row is found by the index of first's record in AccountManager.getAccounts(). This
        // relies on the adapter listing rows in that same order.
        int position = saved.indexOf(AccountManager.getLoginRecord(first.appUid));
        click(((LocalAccountAdapter.AccountViewHolder) rows.findViewHolderForAdapterPosition(position)).contentView);
        click(info.switchDialog.confirmButton);

        // The switch finishes asynchronously, so the test waits for the uid. The token check then
        // confirms the session took first's saved token and not only its uid.
        await(() -> session().getUser().getAppUid() == first.appUid);
        assertEquals(first.appToken, session().getUser().getAppToken());
    }

    @Test
    public void mailedCodeBindsAnEmailToAGuest() throws Exception {
        // A guest has no e-mail bound, so tapping the account row on user-info opens the bind
        // screen, and opened asserts that.
        logIn(server.loggedInGuest());
        UILessUserInfoActivity info = Robolectric.buildActivity(UILessUserInfoActivity.class).setup().get();
        click(info.findViewById(R.id.tv_lilith_park_userinfo_account));
        UILessBindEmailActivity bind = opened(info, UILessBindEmailActivity.class);

        ((EditText) bind.findViewById(R.id.et_lilith_park_abroad_common_login_email)).setText("guest@example.org");
        // The retry link asks the server to mail a code. The test waits until the mailbox holds it
        // before typing it in.
        click(bind.findViewById(R.id.tv_lilith_park_abroad_bind_email_retry));
        await(() -> server.mailbox("guest@example.org") != null);
        ((EditText) bind.findViewById(R.id.et_lilith_park_abroad_bind_email)).setText(server.mailbox("guest@example.org"));
        click(bind.findViewById(R.id.btn_lilith_park_abroad_bind_email_next));

        // After the session shows the bound e-mail, the bind screen must have started user-info
        // again.
        await(() -> "guest@example.org".equals(session().getUser().userInfo.getBindEmail()));
        opened(bind, UILessUserInfoActivity.class);
    }

    @Test
    public void anEmailWithoutAtIsRefusedWithoutLeavingTheBindScreenLoading() throws Exception {
        logIn(server.loggedInGuest());
        UILessBindEmailActivity bind = Robolectric.buildActivity(UILessBindEmailActivity.class).setup().get();
        ((EditText) bind.findViewById(R.id.et_lilith_park_abroad_common_login_email)).setText("guest.example.org");
        ((EditText) bind.findViewById(R.id.et_lilith_park_abroad_bind_email)).setText("123456");
        // The asserts come straight after the tap with no await. The refusal and the hidden
        // loading dialog therefore have to happen inside the click handling, with no server round
        // trip.
        click(bind.findViewById(R.id.btn_lilith_park_abroad_bind_email_next));

        assertEquals(bind.getString(R.string.lilith_sdk_input_email_number_error), ShadowToast.getTextOfLatestToast());
        assertFalse(bind.loadingDialog.isShowing());
    }

    @Test
    public void backArrowClosesTheMoreFunctionsWithNoOneLoggedIn() {
        // Nobody is logged in here, so the session has no user when the back arrow is tapped.
        UILessMoreFunctionActivity more = Robolectric.buildActivity(UILessMoreFunctionActivity.class).setup().get();
        click(more.findViewById(R.id.iv_common_title_left_btn));
        assertTrue(more.isFinishing());
    }

    @Test
    public void mailedCodeResetsTheLoginsOfTheAccount() throws Exception {
        AccountServer.Account account = server.loggedIn("player@example.org");
        // This keeps the token from before the reset, to compare with the one the server holds
        // afterwards.
        String before = logIn(account).getAppToken();
        UILessMoreFunctionActivity more = Robolectric.buildActivity(UILessMoreFunctionActivity.class).setup().get();
        click(more.findViewById(R.id.tv_lilith_park_more_reset));
        UILessResetLoginActivity reset = opened(more, UILessResetLoginActivity.class);

        // The reset screen mails its code when it opens; the test never taps a send button.
        await(() -> server.mailbox("player@example.org") != null);
        ((EditText) reset.findViewById(R.id.et_lilith_park_abroad_reset_email)).setText(server.mailbox("player@example.org"));
        click(reset.findViewById(R.id.btn_lilith_park_abroad_reset_next));
        // Reset asks for confirmation in an alert dialog, and its positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> reset.getString(R.string.lilith_sdk_new_reset_account_success).equals(ShadowToast.getTextOfLatestToast()));
        // account.appToken is the server's record, which the reset replaced. The session user and
        // the saved login record must both hold the new token.
        assertNotEquals(before, account.appToken);
        assertEquals(account.appToken, session().getUser().getAppToken());
        assertEquals(account.appToken, AccountManager.getLoginRecord(account.appUid).getToken());
    }
}
