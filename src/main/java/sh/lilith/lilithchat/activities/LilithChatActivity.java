package sh.lilith.lilithchat.activities;

import android.content.Context;
import android.os.Bundle;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.conversation.MainPage;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.locale.LocaleHelper;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.sdk.logger.LoggerManager;

/**
 * The chat's host Activity, which the game starts to open the chat: it holds the page stack and
 * starts it with the main page. LilithChatInternal.init must have run.
 */
public class LilithChatActivity extends PageActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapWithSavedLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LilithChatInternal.getInstance().setHostActivity(this);
        ReactViewManager.getInstance().attach(this);
        // The chat's services: the image caches and the client-log upload.
        BitmapHelper.init(getApplicationContext());
        LoggerManager.getInstance().start();
        new MainPage(this).show(false);
    }

    @Override
    protected void onDestroy() {
        LilithChatInternal chat = LilithChatInternal.getInstance();
        if (chat.getHostActivity() == this) {
            chat.setHostActivity(null);
        }
        ReactViewManager.getInstance().detach(this);
        super.onDestroy();
    }
}
