/*
 * Walks the first two screens that LilithUILess.startLogin shows a game, against an AccountServer
 * started in the test and stopped in its finally block. It sets only the host metadata itself, so
 * no Google client id and no switch flags are set. Each next screen is taken from the previous
 * screen's shadow as its next started intent and built with Robolectric. The printed lines are for
 * reading; the assertions check which screens open and the e-mail field's id.
 */
package com.galnotra.sdk.special.uiless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.galnotra.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

/**
 * The game's part of the start: a plain Activity, LilithSDK initialised with the Application and
 * the stand-in account server as host, LilithUILess.startLogin. Prints what the first screens hold.
 */
@RunWith(RobolectricTestRunner.class)
public class UILessStartTest {

    @Test
    public void startLoginShowsTheSavedAccountPickerThenTheLoginScreen() throws Exception {
        AccountServer server = new AccountServer().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The application's metaData can be null under Robolectric, so a Bundle is created
            // before the host is put in.
            if (app.getApplicationInfo().metaData == null) {
                app.getApplicationInfo().metaData = new Bundle();
            }
            app.getApplicationInfo().metaData.putString("lilith_sdk_host", server.url());
            LilithUILess sdk = new LilithUILess();
            sdk.init(app);
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();

            // startLogin must start the auto-login screen from the game's activity, and the
            // shadow's next started intent shows which one it started.
            sdk.startLogin(game);
            Intent started = shadowOf(game).getNextStartedActivity();
            assertEquals(UILessAutoLoginActivity.class.getName(), started.getComponent().getClassName());
            UILessAutoLoginActivity autoLogin = Robolectric.buildActivity(UILessAutoLoginActivity.class, started).setup().get();
            // Idling the main looper runs work the auto-login screen posted, so its dialog exists
            // before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // No account saved on this device yet: the auto login offers the saved-account picker.
            assertNotNull(autoLogin.loadingDialog);
            TextView title = autoLogin.loadingDialog.titleView;
            System.out.println("First screen: " + autoLogin.getClass().getSimpleName() + ", picker \""
                    + title.getText() + "\" with buttons \"" + autoLogin.loadingDialog.cancelButton.getText()
                    + "\" / \"" + autoLogin.loadingDialog.confirmButton.getText() + "\"");

            // Cancel on the picker must start the login screen, whose intent is taken from the
            // auto-login screen's shadow.
            autoLogin.loadingDialog.cancelButton.performClick();
            Intent login = shadowOf(autoLogin).getNextStartedActivity();
            UILessSwitchActivity screen = Robolectric.buildActivity(UILessSwitchActivity.class, login).setup().get();
            System.out.println("Then: " + screen.getClass().getSimpleName() + ", title \"" + screen.tvTitle.getText()
                    + "\", e-mail field \"" + screen.etAccount.getHint() + "\", button \"" + screen.btnNext.getText() + "\"");
            assertEquals(R.id.et_lilith_park_abroad_common_login_email, screen.etAccount.getId());
        } finally {
            server.stop();
        }
    }
}
