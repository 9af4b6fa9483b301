package sh.lilith.lilithchat.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.app.web.BridgeContext;
import sh.lilith.lilithchat.jni.LilithChatInternal;

@RunWith(RobolectricTestRunner.class)
public class BridgeModuleRegistryTest {

    /** wh:// URLs reach the common and page modules with their parameters; a dialog's button runs its action URL. */
    @Test
    public void urlsCallModulesAndDialogActionsDispatch() {
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        // the game opens the chat once its player is logged in
        LilithChatInternal.login(7L, "t-7");
        final LilithChatActivity activity = Robolectric.buildActivity(LilithChatActivity.class).setup().get();
        // Only getActivity is overridden; modules reach the Activity through it, and through the
        // Activity the clipboard and dialogs.
        BridgeContext context = new BridgeContext() {
            @Override
            public PageActivity getActivity() {
                return activity;
            }
        };
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // Asks about this app's own package, so the answer must be TRUE.
        assertEquals(Boolean.TRUE, BridgeModuleRegistry.getRegistry().invoke(context,
                "wh://common/isAppInstalled?pkg_name=" + activity.getPackageName()));
        // The content parameter is URL-decoded before copying: room%2042 becomes "room 42".
        BridgeModuleRegistry.getRegistry().invoke(context, "wh://common/copy2clipboard?content=room%2042");
        assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The action URL is encoded with Uri.encode, so its ? and = stay inside the confirmAction
        // value and do not split the outer query.
        BridgeModuleRegistry.getRegistry().invoke(context, "wh://page/questionDialog?title=Join&content=Join%3F"
                + "&confirmAction=" + android.net.Uri.encode("wh://common/copy2clipboard?content=joined"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button must run the confirm action; idling the main looper lets posted work
        // finish before the clipboard is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clipboard now holds the action's content, which shows the nested URL was decoded and
        // dispatched.
        assertEquals("joined", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
