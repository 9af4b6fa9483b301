/*
 * Runs a captcha flow between the server, the React UI and an outside verifier. A trigger arriving
 * as JSON is parsed into a TriggerInfo, stored in a static field, and announced to React as a
 * status map with shouldTriggerCaptcha true. If the trigger says to act now and the React root
 * view is visible, trigger(0) runs at once; otherwise the stored info waits for a later trigger
 * call. trigger sends an app-scoped broadcast and reports an IM event, the verifier's answer
 * returns through onCaptchaResult and goes to the message broker, and a successful submit response
 * or a dispose clears the status and stored info.
 */
package sh.lilith.lilithchat.b.captcha;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.pojo.CaptchaResult;
import sh.lilith.lilithchat.pojo.TriggerInfo;
import sh.lilith.lilithchat.react.util.RNMapFactory;

public class CaptchaManager implements CaptchaListener {

    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a half-built
     * instance.
     */
    private static volatile CaptchaManager instance;
    /**
     * Static and shared; written by onTriggerReceived and reset, read by trigger through
     * getTriggerInfo.
     */
    private static TriggerInfo triggerInfo;
    /**
     * Sent as triggerTargetType in every status map; it is 0 after reset or an immediate trigger,
     * or the value last passed to trigger.
     */
    private static int targetType = 0;

    private CaptchaManager() {
    }

    public static CaptchaManager getInstance() {
        if (instance == null) {
            synchronized (CaptchaManager.class) {
                if (instance == null) {
                    instance = new CaptchaManager();
                }
            }
        }
        return instance;
    }

    /**
     * optInt and optString return 0 and an empty string for missing keys, so absent fields give
     * defaults rather than throwing.
     */
    private TriggerInfo parseTrigger(JSONObject data) {
        TriggerInfo triggerInfo = null;
        try {
            triggerInfo = new TriggerInfo();
            triggerInfo.setTriggerType(data.optInt("trigger_type"));
            triggerInfo.setProviderType(data.optString("provider_type"));
            triggerInfo.setExt(data.optString("ext"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return triggerInfo;
    }

    public void sendImEvent(int eventType, String extra) {
        ChatMessageBroker.getInstance().sendImEvent(eventType, extra);
    }


    public void onTriggerReceived(JSONObject data) {
        if (data == null) {
            return;
        }
        TriggerInfo triggerInfo = parseTrigger(data);
        // Stored before anything else so a later trigger call, here or at another trigger point,
        // broadcasts this info.
        setTriggerInfo(triggerInfo);
        notifyStatus(true);

        boolean isNow = triggerInfo != null && triggerInfo.shouldTriggerNow();

        if (isNow) {
            Logger.log("captcha shouldTriggerNow = true");
            boolean isVisible = ReactViewManager.getInstance().isRootViewVisible();
            // When the view is hidden, nothing is shown now; the stored info stays for the next
            // trigger.
            if (isVisible) {
                targetType = 0;
                trigger(0);
            }
        }
    }

    public void onCaptchaResult(Intent data) {
        String flag = data.getStringExtra("flag");
        // Only intents carrying the flag that broadcastTrigger sets are handled; others are
        // ignored.
        boolean isImCaptcha = "flag_captcha_for_im_sdk".equals(flag);
        if (!isImCaptcha) {
            return;
        }
        // A missing success extra counts as failure, and a missing token stays an empty string.
        boolean success = data.getBooleanExtra("success", false);
        String token = "";
        if (data.hasExtra("token")) {
            token = data.getStringExtra("token");
        }
        // The token is masked as *** in the log and logged as empty when absent.
        Logger.log("#Captcha token = " + (TextUtils.isEmpty(token) ? "" : "***") + ", success = " + success);
        dispatchCaptchaResult(new CaptchaResult(success, token));
    }

    public void onSubmitResponse(JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            boolean success = data.optBoolean("success");
            Logger.log("captcha, onSubmitResp, success = %b", success);
            // A failed submit leaves the trigger info stored, so trigger can broadcast it again.
            if (success) {
                notifyStatus(false);
                reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TriggerInfo getTriggerInfo() {
        return triggerInfo;
    }

    private void setTriggerInfo(TriggerInfo triggerInfo) {
        CaptchaManager.triggerInfo = triggerInfo;
    }

    public void dispatchCaptchaResult(CaptchaResult captchaResult) {
        ChatMessageBroker.getInstance().dispatchCaptchaResult(captchaResult);
    }

    public void onDispose(JSONObject data) {
        if (data == null) {
            return;
        }
        // Dispose clears the state whatever the payload holds; extra is only logged.
        notifyStatus(false);
        reset();
        try {
            String extra = data.optString("extra");
            Logger.log("captcha, onDispose, extra = %s", extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trigger(int type) {
        // Set before broadcasting so later status maps report this target type.
        targetType = type;
        broadcastTrigger(getTriggerInfo());
        // The IM event is sent even when broadcastTrigger returned early for lack of a context or
        // trigger info.
        sendImEvent(0, "");
    }

    private void notifyStatus(boolean flag) {
        WritableMap map = RNMapFactory.createMap();
        // If the factory gives no map, no status is posted.
        if (map != null) {
            map.putBoolean("shouldTriggerCaptcha", flag);
            map.putInt("triggerTargetType", targetType);
            MessageDispatcher.getInstance().post(Message2.MessageType.RECEIVED_CAPTCHA_STATUS, map);
        }
    }

    private void broadcastTrigger(TriggerInfo triggerInfo) {
        Context context = LilithChatInternal.getContext();
        if (context == null) return;

        if (triggerInfo == null) {
            return;
        }
        // An empty ext is replaced by a default so the receiver always gets a context value.
        String ext = TextUtils.isEmpty(triggerInfo.getExt()) ?
                "default_ext_for_im_sdk" : triggerInfo.getExt();
        // The action is the package name plus a fixed suffix, e.g. package p.q gives
        // p.q.lilith.outside.
        String action = String.format("%s%s", context.getPackageName(),
                ".lilith.outside");
        Intent intent = new Intent(action);
        intent.putExtra("type", 1004);
        intent.putExtra("verify_service_type", triggerInfo.getProviderType());
        intent.putExtra("context", ext);
        intent.putExtra("flag", "flag_captcha_for_im_sdk");
        intent.putExtra("notify_url", "");
        context.sendBroadcast(intent);

    }

    public void reset() {
        targetType = 0;
        setTriggerInfo(null);
    }
}
