/*
 * Loader that requests info for the conversation's senderId through ChatApi.groupMemberInfo. It
 * passes itself and the task's callback to UserInfoCallback, which completes that callback.
 */
package sh.lilith.lilithchat.conversation;

import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.ValueCallback2;

class UserInfoLoader implements Loader<Object> {
    final ConversationMessage message;

    UserInfoLoader(ConversationListPage owner, ConversationMessage message) {
        this.message = message;
    }

    @Override
    public void load(ValueCallback2<Object> callback) {
        ChatApi.groupMemberInfo(message.senderId, false, true, new UserInfoCallback(this, callback));
    }
}
