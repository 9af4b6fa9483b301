/*
 * Singleton that reports chat-list errors to JavaScript as a device event carrying an integer code
 * and a text message. Callers pass a code, optionally with a sub-code, and the message is built
 * from those numbers.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Locale;

import sh.lilith.lilithchat.react.util.RNMapFactory;

public class ChatListErrorEmitter extends RNBaseEventEmitter {

    private static final ChatListErrorEmitter INSTANCE = new ChatListErrorEmitter();

    public static ChatListErrorEmitter getInstance() {
        return INSTANCE;
    }

    public void sendErrCode(int errCode) {
        sendErrCodeWithSubCode(errCode, -1);
    }

    /**
     * A sub-code of -1 means none, so errCode 5 gives "5" while errCode 5 with subCode 3 gives
     * "5(3)". Nothing is sent unless the bridge has an active instance.
     */
    public void sendErrCodeWithSubCode(int errCode, int subCode) {
        if (reactContext == null || !reactContext.hasActiveCatalystInstance()) {
            return;
        }

        String msg = subCode == -1 ? String.valueOf(errCode)
                : String.format(Locale.getDefault(), "%d(%d)", errCode, subCode);
        emitError(errCode, msg);
    }

    /**
     * The map is filled only when it is created. With no map or no context the event is dropped,
     * and emit failures are only printed.
     */
    public void emitError(int errCode, String errMsg) {
        WritableMap result = RNMapFactory.createMap();
        if (result != null) {
            result.putInt("errCode", errCode);
            result.putString("errMsg", errMsg);
        }


        if (reactContext == null || result == null) {
            return;
        }

        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LLCRNChatListBlankExceptionListener", result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
