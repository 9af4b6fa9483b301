/*
 * Carries one event through MessageDispatcher: a type, a payload, an ordering sequence, an extra
 * object and a count of listeners still to handle it. Instances come from obtain, which reuses a
 * pooled object when one is available, and go back through recycle once the dispatcher's listeners
 * are done. A recycled instance is reset and can be handed out again by the next obtain.
 */
package sh.lilith.lilithchat.im.message;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Message2 {

    /**
     * Static and shared by every thread; recycle keeps at most 15 spare instances here.
     */
    private static ConcurrentLinkedQueue<Message2> messagePool = new ConcurrentLinkedQueue<Message2>();
    
    public MessageType type;
    public Object data;
    public int sequence;
    public Object extra;
    /**
     * Set by the dispatcher to the number of registered references for the type and counted down
     * as each is handled; reset leaves it untouched.
     */
    public int listenerCount;
    
    public Message2(MessageType type, Object data, int sequence, Object extra) {
        this.type = type;
        this.data = data;
        this.sequence = sequence;
        this.extra = extra;
    }

    public void recycle() {
        // A message recycled while the pool already holds 15 is neither reset nor kept.
        if (messagePool.size() < 15) {
            reset();
            messagePool.add(this);
        }
    }
    
    public void reset() {
        type = MessageType.NONE;
        data = null;
        // 1 matches the default sequence that MessageDispatcher's shorter post overloads use.
        sequence = 1;
        extra = null;
    }
    
    /**
     * A pooled instance gets all four fields overwritten; listenerCount keeps its old value until
     * the dispatcher sets it.
     */
    public static Message2 obtain(MessageType type, Object data, int sequence, Object extra) {
        Message2 m = messagePool.poll();
        if (m != null) {
            m.type = type;
            m.data = data;
            m.sequence = sequence;
            m.extra = extra;
        } else {
            m = new Message2(type, data, sequence, extra);
        }
        return m;
    }
    
    /**
     * MessageDispatcher keys its listener lists by ordinal and sizes them from values(), so there
     * is always one slot per constant.
     */
    public enum MessageType {
    	
        /**
         * Value a message holds after reset.
         */
        NONE,
        /**
         * Ends the dispatcher's loop when taken from its queue; it is neither emitted nor
         * delivered to listeners.
         */
        DESTROY_MESSAGE_PUMP,
        NETWORK_STATE_CHANGED,

        RECEIVE_NEW_MESSAGE,
        RECEIVE_NEW_MESSAGE_LIST,
        
        SEND_CHAT_MSG_FAILED,
        SEND_CHAT_MSG_SUCCEED,
        SEND_CHAT_MSG_START_RESENDING,

    	MSG_CONTENT_UPDATED,
        SET_MESSAGE_UNREAD_COUNT,
        
        CHANGE_RECEIVE_NOTIFICATION_SETTING,
        
        REFRESH_CONVERSATION_MESSAGE_LIST,
        RECEIVED_NEW_CONVERSATION_MESSAGE,
        ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT,
        
        SESSION_TIMEOUT,
        MESSAGE_RECORD_SUCCESS,

        CONTACT_LIST_CHANGED,
        CHANGED_GROUP_NAME,
        
        USER_SESSION_INITIALIZED,

        SWITCH_MAIN_PAGE_TAB,
        RECEIVED_NEW_FRIEND_REQUEST,
        CLEAR_NEW_FRIEND_REQUEST_UNREAD_COUNT,
        CLEAR_CHAT_HISTORY,

        REQUEST_PERMISSION_CALLBACK,
		ACTIVITY_RESULT_CALLBACK,
        GROUP_NAME_CHANGED,
        UPDATE_USER_INFO,

            RN_CALL_CLOSE_UI,
            /**
             * 打开图片选择器
             */
            RN_OPEN_IMAGE_PICKER,
            /**
             * 打开相机拍摄
             */
            RN_OPEN_CAMERA,
            /**
             * 传递写入存储卡读写权限
             */
            RN_WRITE_STORAGE,

        USER_AVATAR_UPDATED,
        SEND_IMAGE_DATA,
        SEND_IMAGE_POST_FINISHED,
        NETWORK_STATE_CONNECTED,
        NETWORK_STATE_CONNECT_FAILED,
        USER_BASIC_INFO_UPDATED,
        USER_BASIC_INFO_LIST_UPDATED,
        GROUP_MEMBER_INFO_UPDATED,
        GROUP_MEMBER_INFO_LIST_UPDATED,

        UPDATE_GROUP_UI_CONFIG,
        UPDATE_CHAT_UI_CONFIG,

        APP_DID_BECOME_ACTIVE,
        APP_WILL_RESIGN_ACTIVE,

        /**
         * 请求服务历史
         */
        IM_CONNECT_HISTORY,

        /**
         * 关闭界面
         */
        UI_CLOSED,

        /**
         * 聊天页面输入框高度变化
         */
        INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED,

        LEAVE_GROUP,

        UPDATE_FRIEND_REQUEST_TO_OTHER,
        
        BIND_ACCOUNT_SUCCESS,

        CHAT_MSG_STATE_CHANGED,
        
        // 群分享未读数改变
        SHARE_MSG_COUNT_CHANGED,
        
        UPDATE_CONFIG,
        MESSAGE_PROTO_CHANGED,

        DIAGNOSE_UPLOAD_PROGRESS_CHANGED,
        RECEIVED_CAPTCHA_STATUS,
        
        CHANNEL_INFO_CHANGED,
	}

}
