/*
 * Robolectric tests that make LilithSDKAbroadProxy calls from a PayGame activity and follow each
 * call through the screens it starts. The tests cover text and video shares, a photo share, a
 * sign-in token request, the agreement screen and the id fetch. startNext builds the activity
 * named by the last started intent, so each step sees the screen the proxy opened. appAndFile
 * registers a receiving app and a file for share intents, and broadcast waits for the SDK's
 * broadcast of a given type.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.galnotra.sdk.base.SDKRuntime;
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

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The screens and ids the game gets through LilithSDKAbroadProxy besides payments: Twitter (text
 * and video) and Instagram shares, a third-party token, the user agreement (at the game's
 * configured addresses) and the Firebase id.
 */
@RunWith(RobolectricTestRunner.class)
public class AbroadProxyTest {

    private PayGame game;

    @Before
    public void setUp() throws Exception {
        // A fresh Bundle replaces any metadata, so only these two keys exist, and it is set before
        // PayGame is built.
        Bundle meta = new Bundle();
        meta.putString("lilith_sdk_term_url", "https://game.example.org/terms");
        meta.putString("lilith_sdk_privacy_url", "https://game.example.org/privacy");
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData = meta;
        game = new PayGame();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /** Starts the screen the proxy asked for, as the system would. */
    private Activity startNext(Activity from) {
        // Robolectric records started activities without launching them, so the next started
        // intent's class is built and set up here, and a class missing from the classpath becomes
        // an AssertionError.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** An app whose activity takes ACTION_SEND of this type, and a small file to send it. */
    private File appAndFile(ComponentName app, String type, String fileName) throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType(type);
        // The activity is made known to the package manager before its filter is added, so a
        // resolve of ACTION_SEND with this type finds it.
        shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(app, send);
        // The file goes in the cache dir, which the video test's content URI expects under
        // /cache/.
        File file = new File(game.activity.getCacheDir(), fileName);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    private Intent broadcast(int type) throws InterruptedException {
        // Waits until a broadcast with this type extra is present, then returns the first such
        // one, so an earlier broadcast of the same type wins over a later one.
        PayGame.await("broadcast " + type, () -> game.broadcasts.stream().anyMatch(i -> i.getIntExtra("type", 0) == type));
        return game.broadcasts.stream().filter(i -> i.getIntExtra("type", 0) == type).findFirst().get();
    }

    @Test
    public void twitterTextShareOpensTheTweetPageAndAnswersTheGame() {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // The space and ampersand in the text check the encoding, which gives + and %26 in the
        // tweet URL.
        game.proxy.twitterShareText(game.activity, "gg & wp", (ok, code, data) -> answer.set(ok));
        Activity handler = startNext(game.activity);
        // The callback has already fired once the handler screen is set up, and the handler
        // finishes itself after opening the page.
        assertTrue(answer.get());
        assertTrue(handler.isFinishing());
        Intent tweet = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals(Uri.parse("https://twitter.com/intent/tweet?text=gg+%26+wp"), tweet.getData());
    }

    @Test
    public void twitterVideoShareSendsTheVideoToTheTwitterApp() throws Exception {
        // A composer activity in TwitterShare's package is registered so the share has an app to
        // go to.
        ComponentName twitter = new ComponentName(TwitterShare.TWITTER_PACKAGE, "com.twitter.composer.ComposerActivity");
        File video = appAndFile(twitter, TwitterShare.MIME_VIDEO, "clip.mp4");
        AtomicReference<Boolean> answer = new AtomicReference<>();
        game.proxy.twitterShareVideo(game.activity, "gg", video.getPath(), (ok, code, data) -> answer.set(ok));
        Activity handler = startNext(game.activity);
        assertTrue(answer.get());
        // The handler starts a chooser, and the real share intent is its EXTRA_INTENT, aimed at
        // the registered component.
        Intent share = shadowOf(handler).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(twitter, share.getComponent());
        assertEquals(TwitterShare.MIME_VIDEO, share.getType());
        // The video goes out through a content URI under the app's file provider authority and
        // cache path, not as a file URI.
        assertEquals(Uri.parse("content://" + handler.getPackageName() + ".twitter_file_provider/cache/clip.mp4"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instagramPhotoShareGoesToTheInstagramApp() throws Exception {
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.ShareActivity");
        File photo = appAndFile(instagram, "image/*", "shot.png");
        AtomicReference<Boolean> answer = new AtomicReference<>();
        game.proxy.instagramShare(game.activity, 10, photo.getPath(), (ok, code, data) -> answer.set(ok));
        Activity handler = startNext(game.activity);
        assertTrue(answer.get());
        Intent share = shadowOf(handler).getNextStartedActivity();
        assertEquals("com.instagram.android", share.getPackage());
        // Unlike the video share, this share sets only the package and sends a plain file URI.
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void googleTokenRequestEndsWithTheSignInResult() throws Exception {
        // Sets a client id in the runtime config before the token request.
        SDKRuntime.getInstance().getConfigParmsInfo().setGoogleClientId("client-1");
        game.proxy.getThirdPartyToken(game.activity, LoginType.TYPE_GOOGLE_LOGIN);
        Activity screen = startNext(game.activity);
        // Idling the main looper lets the token screen start its sign-in before that intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled result with no data is fed back, and the SDK answers with a token broadcast
        // carrying success false, the cancelled status under the empty key and the login type.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        Intent token = broadcast(Constants.BroadcastConstants.TYPE_THIRD_PARTY_TOKEN);
        assertFalse(token.getBooleanExtra("success", true));
        assertEquals(CommonStatusCodes.CANCELED, token.getIntExtra("", 0));
        assertEquals(LoginType.TYPE_GOOGLE_LOGIN.getLoginType(), token.getIntExtra("login_type", 0));
    }

    @Test
    public void agreeingToTheProtocolIsRecordedAndToldToTheGame() throws Exception {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // The SDK observer records the choice made on the agreement screen.
        LilithSDK.getInstance().addSDKObserver(new SDKObserver() {
            @Override
            public void userDoInProtocolView(boolean confirm) {
                answer.set(confirm);
            }
        });
        game.proxy.startProtocolViewV2Confirm(game.activity);
        Activity screen = startNext(game.activity);
        // The links text is the term and privacy URLs from setUp joined by a newline.
        assertEquals("https://game.example.org/terms\nhttps://game.example.org/privacy",
                ((TextView) screen.findViewById(R.id.tv_lilith_sdk_protocol_links)).getText().toString());
        screen.findViewById(R.id.btn_lilith_sdk_protocol_agree).performClick();
        // Waiting for the agree broadcast means the observer has run before answer is read.
        broadcast(Constants.BroadcastConstants.TYPE_PROTOCOL_USER_AGREE);
        assertTrue(answer.get());
        // The PROTOCOL_V2 action within this package must resolve to the screen that was shown.
        Intent protocolUi = new Intent("com.galnotra.sdk.action.PROTOCOL_V2").setPackage(screen.getPackageName());
        assertEquals(screen.getClass().getName(), screen.getPackageManager().resolveActivity(protocolUi, 0).activityInfo.name);
        // Agreeing also stores a flag in the version-notify preferences, and the screen then
        // finishes.
        assertTrue(screen.getSharedPreferences(Constants.SPConstants.SP_NAME_VERSION_NOTIFY, Context.MODE_PRIVATE)
                .getBoolean(Constants.SPConstants.SP_KEY_IS_SHOWED_PROTOCOL, false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void firebaseIdIsFetchedOnceAndKept() throws Exception {
        // a reader that asked before the id was stored hears it once it is, a garbage collection between
        AtomicReference<String> waited = new AtomicReference<>();
        ReportUtil.fetchFirebaseId(game.activity, waited::set);
        System.gc();
        AtomicReference<Bundle> answer = new AtomicReference<>();
        // The proxy returns the id in its callback Bundle under firebase_id, and it must match the
        // value ReportUtil stored.
        game.proxy.getFireBaseID((ok, code, data) -> answer.set(data));
        PayGame.await("the firebase id", () -> answer.get() != null);
        String id = answer.get().getString("firebase_id");
        assertFalse(id.isEmpty());
        assertEquals(id, ReportUtil.INSTANCE.getStoredFirebaseId(game.activity));
        // The reader that asked first must receive the same id.
        PayGame.await("the waiting reader", () -> id.equals(waited.get()));
    }
}
