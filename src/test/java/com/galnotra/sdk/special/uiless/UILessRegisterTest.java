/*
 * Covers registering a new e-mail with a mailed code in Robolectric. Each test starts its own
 * AccountServer and stops it in a finally block, since the class has no setUp or tearDown. game()
 * is called before any screen is built, because it only records notices sent from then on, and the
 * login notice comes at the end of the flow. Flows are driven by typing the code and tapping next,
 * then awaiting the session user or the recorded notice.
 */
package com.galnotra.sdk.special.uiless;

import static com.galnotra.sdk.special.uiless.AccountScreens.await;
import static com.galnotra.sdk.special.uiless.AccountScreens.click;
import static com.galnotra.sdk.special.uiless.AccountScreens.game;
import static com.galnotra.sdk.special.uiless.AccountScreens.heard;
import static com.galnotra.sdk.special.uiless.AccountScreens.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.AccountServer;

/**
 * The register screen as the switch screen opens it for a new e-mail (ACTION_TYPE 9): it mails a
 * code on open and counts down before a resend; a wrong code is refused, the mailed one registers
 * and logs the e-mail in, which the game hears as a login. Reached from the first login screen
 * (ACTION_TYPE 1) the register ends the whole flow: the game hears the login, both screens close.
 */
@RunWith(RobolectricTestRunner.class)
public class UILessRegisterTest {

    @Test
    public void mailedCodeRegistersTheEmailAndAWrongCodeIsRefused() throws Exception {
        AccountServer server = AccountScreens.start();
        try {
            List<Object[]> game = game();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UILessRegisterActivity.class)
                    .putExtra("ACTION_TYPE", 9).putExtra("phone", "player@example.org");
            UILessRegisterActivity screen = Robolectric.buildActivity(UILessRegisterActivity.class, intent).setup().get();
            // The register screen mails the code as soon as it opens. The resend link is then
            // awaited until it turns disabled while its countdown runs.
            await(() -> server.mailbox("player@example.org") != null);
            TextView resend = screen.findViewById(R.id.tv_lilith_park_abroad_code_retry);
            await(() -> !resend.isEnabled());
            String code = server.mailbox("player@example.org");

            EditText codeInput = screen.findViewById(R.id.et_lilith_park_abroad_code_email);
            // This picks a code that must differ from the mailed one. If the mailed code is
            // "000000" it types "111111", otherwise "000000".
            codeInput.setText("000000".equals(code) ? "111111" : "000000");
            screen.findViewById(R.id.btn_lilith_park_abroad_code_next).performClick();
            // The refusal shows as a toast, and no user is logged in.
            await(() -> ShadowToast.getLatestToast() != null);
            UserSession session = (UserSession) SDKRuntime.getInstance().getManager(0);
            assertNull(session.getUser());

            codeInput.setText(code);
            // This moves the main looper's clock forward one second before the second direct tap.
            // The first tap had no such wait.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            screen.findViewById(R.id.btn_lilith_park_abroad_code_next).performClick();
            await(() -> session.getUser() != null);
            User user = session.getUser();
            assertEquals("player@example.org", user.userInfo.getBindEmail());
            assertTrue(user.userInfo.isNewReg());
            // The resend link is still disabled after the login, so the countdown has not
            // re-enabled it by this point.
            assertFalse(resend.isEnabled());
            // game() puts the cmd at index 0, so index 3 is the third data item of the login
            // notice. It must be the very User object the session holds.
            assertSame(user, heard(game, Constants.BroadcastConstants.TYPE_LOGIN)[3]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void newEmailOnTheFirstLoginScreenRegistersAndTheGameHearsTheLogin() throws Exception {
        AccountServer server = AccountScreens.start();
        try {
            List<Object[]> game = game();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UILessSwitchActivity.class).putExtra("ACTION_TYPE", 1);
            UILessSwitchActivity login = Robolectric.buildActivity(UILessSwitchActivity.class, intent).setup().get();
            login.etAccount.setText("new@example.org");
            click(login.btnNext);
            // The e-mail first goes to the server, and only then does the register screen start,
            // so the started intent is awaited before opened reads it.
            await(() -> shadowOf(login).peekNextStartedActivity() != null);
            UILessRegisterActivity register = opened(login, UILessRegisterActivity.class);
            await(() -> server.mailbox("new@example.org") != null);

            register.codeEditText.setText(server.mailbox("new@example.org"));
            click(register.nextButton);
            // heard waits for the first login notice, and its user must carry the new e-mail as
            // bound. After that, the register screen and the login screen that opened it are both
            // finishing.
            Object[] notice = heard(game, Constants.BroadcastConstants.TYPE_LOGIN);
            assertEquals("new@example.org", ((User) notice[3]).userInfo.getBindEmail());
            assertTrue(register.isFinishing());
            assertTrue(login.isFinishing());
        } finally {
            server.stop();
        }
    }
}
