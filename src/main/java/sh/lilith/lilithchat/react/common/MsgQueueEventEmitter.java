/*
 * Turns internal message-queue notifications into JavaScript events. The method maps a
 * Message2.MessageType onto the matching EventTypes code, wraps the payload in a map with "data"
 * and "type" keys, and emits it as "LLCMsgQCallEvent" through the React device event emitter.
 * Types with no mapping, and calls made before the React context is ready, send nothing.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.react.util.RNMapFactory;

/**
 * Exposed only through getInstance, because the inherited reactContext this emitter sends through
 * must be the same object for every caller.
 */
public class MsgQueueEventEmitter extends RNBaseEventEmitter {
    private static final MsgQueueEventEmitter INSTANCE = new MsgQueueEventEmitter();

    public static MsgQueueEventEmitter getInstance() {
        return INSTANCE;
    }

    /**
     * For example, SEND_CHAT_MSG_FAILED maps to code 16 and is sent as a map whose "type" is 16
     * and whose "data" holds userData. The readiness check comes first, so no mapping or map
     * building happens while JavaScript cannot receive the event.
     */
    public void emitMessageEvent(Message2.MessageType type, Object userData) {
        if (!isContextReady()) {
            return;
        }

        // -1 is the "unmapped" marker. It stays in place when type is null or has no branch below,
        // and the check after the chain then drops the call.
        int eventCode = -1;

        // Each branch compares by identity and maps a type to the code with the same name. A new
        // message type needs both a constant in EventTypes and its own branch here; otherwise it
        // falls through silently.
        if (type == Message2.MessageType.RECEIVE_NEW_MESSAGE) {
            eventCode = EventTypes.RECEIVE_NEW_MESSAGE;
        } else if (type == Message2.MessageType.RECEIVE_NEW_MESSAGE_LIST) {
            eventCode = EventTypes.RECEIVE_NEW_MESSAGE_LIST;
        } else if (type == Message2.MessageType.UPDATE_USER_INFO) {
            eventCode = EventTypes.UPDATE_USER_INFO;
        } else if (type == Message2.MessageType.RN_OPEN_IMAGE_PICKER) {
            eventCode = EventTypes.RN_OPEN_IMAGE_PICKER;
        } else if (type == Message2.MessageType.RN_OPEN_CAMERA) {
            eventCode = EventTypes.RN_OPEN_CAMERA;
        } else if (type == Message2.MessageType.USER_AVATAR_UPDATED) {
            eventCode = EventTypes.USER_AVATAR_UPDATED;
        } else if (type == Message2.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE) {
            eventCode = EventTypes.RECEIVED_NEW_CONVERSATION_MESSAGE;
        } else if (type == Message2.MessageType.SEND_IMAGE_DATA) {
            eventCode = EventTypes.SEND_IMAGE_DATA;
        } else if (type == Message2.MessageType.SEND_IMAGE_POST_FINISHED) {
            eventCode = EventTypes.SEND_IMAGE_POST_FINISHED;
        } else if (type == Message2.MessageType.SEND_CHAT_MSG_SUCCEED) {
            eventCode = EventTypes.SEND_CHAT_MSG_SUCCEED;
        } else if (type == Message2.MessageType.SEND_CHAT_MSG_FAILED) {
            eventCode = EventTypes.SEND_CHAT_MSG_FAILED;
        } else if (type == Message2.MessageType.RECEIVED_NEW_FRIEND_REQUEST) {
            eventCode = EventTypes.RECEIVED_NEW_FRIEND_REQUEST;
        } else if (type == Message2.MessageType.CONTACT_LIST_CHANGED) {
            eventCode = EventTypes.CONTACT_LIST_CHANGED;
        } else if (type == Message2.MessageType.USER_BASIC_INFO_UPDATED) {
            eventCode = EventTypes.USER_BASIC_INFO_UPDATED;
        } else if (type == Message2.MessageType.USER_BASIC_INFO_LIST_UPDATED) {
            eventCode = EventTypes.USER_BASIC_INFO_LIST_UPDATED;
        } else if (type == Message2.MessageType.GROUP_MEMBER_INFO_UPDATED) {
            eventCode = EventTypes.GROUP_MEMBER_INFO_UPDATED;
        } else if (type == Message2.MessageType.GROUP_MEMBER_INFO_LIST_UPDATED) {
            eventCode = EventTypes.GROUP_MEMBER_INFO_LIST_UPDATED;
        } else if (type == Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST) {
            eventCode = EventTypes.REFRESH_CONVERSATION_MESSAGE_LIST;
        } else if (type == Message2.MessageType.SEND_CHAT_MSG_START_RESENDING) {
            eventCode = EventTypes.SEND_CHAT_MSG_START_RESENDING;
        } else if (type == Message2.MessageType.UPDATE_GROUP_UI_CONFIG) {
            eventCode = EventTypes.UPDATE_GROUP_UI_CONFIG;
        } else if (type == Message2.MessageType.UPDATE_CHAT_UI_CONFIG) {
            eventCode = EventTypes.UPDATE_CHAT_UI_CONFIG;
        } else if (type == Message2.MessageType.NETWORK_STATE_CONNECTED) {
            eventCode = EventTypes.NETWORK_STATE_CONNECTED;
        } else if (type == Message2.MessageType.NETWORK_STATE_CONNECT_FAILED) {
            eventCode = EventTypes.NETWORK_STATE_CONNECT_FAILED;
        } else if (type == Message2.MessageType.APP_DID_BECOME_ACTIVE) {
            eventCode = EventTypes.APP_DID_BECOME_ACTIVE;
        } else if (type == Message2.MessageType.APP_WILL_RESIGN_ACTIVE) {
            eventCode = EventTypes.APP_WILL_RESIGN_ACTIVE;
        } else if (type == Message2.MessageType.NETWORK_STATE_CHANGED) {
            eventCode = EventTypes.NETWORK_STATE_CHANGED;
        } else if (type == Message2.MessageType.IM_CONNECT_HISTORY) {
            eventCode = EventTypes.IM_CONNECT_HISTORY;
        } else if (type == Message2.MessageType.UI_CLOSED) {
            eventCode = EventTypes.UI_CLOSED;
        } else if (type == Message2.MessageType.INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED) {
            eventCode = EventTypes.INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED;
        } else if (type == Message2.MessageType.LEAVE_GROUP) {
            eventCode = EventTypes.LEAVE_GROUP;
        } else if (type == Message2.MessageType.UPDATE_FRIEND_REQUEST_TO_OTHER) {
            eventCode = EventTypes.UPDATE_FRIEND_REQUEST_TO_OTHER;
        } else if (type == Message2.MessageType.BIND_ACCOUNT_SUCCESS) {
            eventCode = EventTypes.BIND_ACCOUNT_SUCCESS;
        } else if (type == Message2.MessageType.CHAT_MSG_STATE_CHANGED) {
            eventCode = EventTypes.CHAT_MSG_STATE_CHANGED;
        } else if (type == Message2.MessageType.SHARE_MSG_COUNT_CHANGED) {
            eventCode = EventTypes.SHARE_MSG_COUNT_CHANGED;
        } else if (type == Message2.MessageType.UPDATE_CONFIG) {
            eventCode = EventTypes.UPDATE_CONFIG;
        }  else if (type == Message2.MessageType.MESSAGE_PROTO_CHANGED) {
            eventCode = EventTypes.MESSAGE_PROTO_CHANGED;
        } else if (type == Message2.MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED) {
            eventCode = EventTypes.DIAGNOSE_UPLOAD_PROGRESS_CHANGED;
        } else if (type == Message2.MessageType.RECEIVED_CAPTCHA_STATUS) {
            eventCode = EventTypes.RECEIVED_CAPTCHA_STATUS;
        } else if (type == Message2.MessageType.CHANNEL_INFO_CHANGED) {
            eventCode = EventTypes.CHANNEL_INFO_CHANGED;
        }

        // Unmapped types are dropped without logging, so a missing branch shows up only as an
        // event that JavaScript never receives.
        if (eventCode < 0) {
            return;
        }

        WritableMap eventData = RNMapFactory.createMap();
        if (eventData == null) {
            return;
        }
        // How userData is converted into a bridge value is left to RNMapFactory.putValue. Only the
        // key "data" is fixed here.
        RNMapFactory.putValue(eventData, "data", userData);
        eventData.putInt("type", eventCode);

        // Sent under one event name for all types, so JavaScript dispatches on the "type" field.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCMsgQCallEvent", eventData);
    }
}
