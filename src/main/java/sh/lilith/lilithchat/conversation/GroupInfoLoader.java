/*
 * Loader that requests basic info for the conversation's senderId through ChatApi.paBasicInfo and
 * hands the response to GroupInfoCallback, which reaches the conversation through this loader.
 */
package sh.lilith.lilithchat.conversation;

import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.ValueCallback2;

class GroupInfoLoader implements Loader<Object> {
    final ConversationMessage message;

    GroupInfoLoader(ConversationListPage owner, ConversationMessage message) {
        this.message = message;
    }

    @Override
    public void load(ValueCallback2<Object> callback) {
        ChatApi.paBasicInfo(message.senderId, false, new GroupInfoCallback(this));
    }
}
