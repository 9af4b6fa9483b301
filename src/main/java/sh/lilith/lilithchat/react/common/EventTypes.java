/*
 * Fixed integer codes for the events forwarded to JavaScript, numbered 1 to 39 with no gaps or
 * repeats. MsgQueueEventEmitter picks one code per message type and sends it as the "type" field
 * of an LLCMsgQCallEvent payload. The JavaScript listener tells those events apart by these
 * numbers alone.
 */
package sh.lilith.lilithchat.react.common;

/**
 * The constants are boxed Integers that the emitter unboxes into an int. The emitter treats any
 * negative value as "no mapping", so every code here must stay zero or above.
 */
public class EventTypes {
    /**
     * A renumbered code still compiles on the Java side, but it reaches JavaScript as a different
     * type value.
     */
    public static final Integer RECEIVE_NEW_MESSAGE    = 1;
    public static final Integer UPDATE_USER_INFO       = 2;
    public static final Integer RN_OPEN_IMAGE_PICKER   = 3;
    public static final Integer RN_OPEN_CAMERA         = 4;
    public static final Integer USER_AVATAR_UPDATED    = 5;
    public static final Integer RECEIVED_NEW_CONVERSATION_MESSAGE = 6;
    public static final Integer SEND_IMAGE_DATA        = 7;
    public static final Integer SEND_IMAGE_POST_FINISHED = 8;
    public static final Integer SEND_CHAT_MSG_SUCCEED  = 9;
    public static final Integer RECEIVED_NEW_FRIEND_REQUEST = 10;
    public static final Integer RECEIVE_NEW_MESSAGE_LIST  = 11;
    public static final Integer USER_BASIC_INFO_UPDATED = 12;
    public static final Integer USER_BASIC_INFO_LIST_UPDATED = 13;
    public static final Integer GROUP_MEMBER_INFO_UPDATED = 14;
    public static final Integer GROUP_MEMBER_INFO_LIST_UPDATED = 15;
    public static final Integer SEND_CHAT_MSG_FAILED = 16;
    public static final Integer CONTACT_LIST_CHANGED = 17;
    public static final Integer REFRESH_CONVERSATION_MESSAGE_LIST = 18;
    public static final Integer SEND_CHAT_MSG_START_RESENDING = 19;
    public static final Integer UPDATE_GROUP_UI_CONFIG = 20;
    public static final Integer UPDATE_CHAT_UI_CONFIG = 21;
    public static final Integer NETWORK_STATE_CONNECTED = 22;
    public static final Integer NETWORK_STATE_CONNECT_FAILED = 23;
    public static final Integer APP_DID_BECOME_ACTIVE = 24;
    public static final Integer APP_WILL_RESIGN_ACTIVE = 25;
    public static final Integer NETWORK_STATE_CHANGED = 26;
    public static final Integer IM_CONNECT_HISTORY = 27;
    public static final Integer UI_CLOSED = 28;
    public static final Integer INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED = 29;
    public static final Integer LEAVE_GROUP = 30;
    public static final Integer UPDATE_FRIEND_REQUEST_TO_OTHER = 31;
    public static final Integer BIND_ACCOUNT_SUCCESS = 32;
    public static final Integer CHAT_MSG_STATE_CHANGED = 33;
    public static final Integer SHARE_MSG_COUNT_CHANGED = 34;
    public static final Integer UPDATE_CONFIG = 35;
    public static final Integer MESSAGE_PROTO_CHANGED = 36;
    public static final Integer DIAGNOSE_UPLOAD_PROGRESS_CHANGED = 37;
    public static final Integer RECEIVED_CAPTCHA_STATUS = 38;
    /**
     * Each code here has exactly one matching branch in MsgQueueEventEmitter.emitMessageEvent. A
     * new code is never sent until such a branch is added there.
     */
    public static final Integer CHANNEL_INFO_CHANGED = 39;
}
