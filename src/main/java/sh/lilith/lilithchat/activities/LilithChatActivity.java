package sh.lilith.lilithchat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.conversation.MainPage;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.locale.LocaleHelper;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.sdk.logger.LoggerManager;

/**
 * The chat's host Activity, which the game starts to open the chat: it holds the page stack and
 * starts it with the main page. LilithChatInternal.init must have run.
 */
public class LilithChatActivity extends PageActivity {
    /** JS's LLCUtils.closeUI closes the chat, as LilithChatInternal.close() does. */
    private final MessageListener closeListener = new MessageListener() {
        @Override
        public void onReceiveMessage(Message2 message) {
            BackgroundExecutor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LilithChatInternal.getInstance().close();
                }
            });
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapWithSavedLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LilithChatInternal.getInstance().setHostActivity(this);
        // Fresco, the image library of React Native, is started once, as React Native's hosts do.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(getApplicationContext());
        }
        ReactViewManager.getInstance().attach(this);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.RN_CALL_CLOSE_UI, closeListener);
        // The chat's services: the image caches and the client-log upload.
        BitmapHelper.init(getApplicationContext());
        LoggerManager.getInstance().start();
        new MainPage(this).show(false);
    }

    /** Permission and activity results go to the pages' PermissionRequesters, with this Activity as the sender. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MessageDispatcher.getInstance().post(Message2.MessageType.REQUEST_PERMISSION_CALLBACK,
                new Object[]{requestCode, permissions, grantResults}, 1, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MessageDispatcher.getInstance().post(Message2.MessageType.ACTIVITY_RESULT_CALLBACK,
                new Object[]{requestCode, resultCode, data}, 1, this);
    }

    @Override
    protected void onDestroy() {
        LilithChatInternal chat = LilithChatInternal.getInstance();
        if (chat.getHostActivity() == this) {
            chat.setHostActivity(null);
        }
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.RN_CALL_CLOSE_UI, closeListener);
        ReactViewManager.getInstance().detach(this);
        super.onDestroy();
    }
}
