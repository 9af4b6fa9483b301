/*
 * Loader that requests the chat list for the conversation's senderId through ChatApi.chatList and
 * hands the response to GroupMembersCallback, which updates the conversation through this loader.
 */
package sh.lilith.lilithchat.conversation;

import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.ValueCallback2;

class GroupMembersLoader implements Loader<Object> {
    final ConversationMessage message;

    GroupMembersLoader(ConversationListPage owner, ConversationMessage message) {
        this.message = message;
    }

    @Override
    public void load(ValueCallback2<Object> callback) {
        ChatApi.chatList(message.senderId, false, new GroupMembersCallback(this));
    }
}
