/*
 * Takes the message found at a conversation's unread index while its chat page opens. It posts
 * UnreadMessageOpenTask to the UI thread, which shows the unread alert with the count captured
 * here. The completion callback does nothing.
 */
package sh.lilith.lilithchat.conversation;

import sh.lilith.lilithchat.im.storage.IChatMessageStorageReadable;
import sh.lilith.lilithchat.chatinfo.ChatPage;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;

class UnreadMessageCallback implements IChatMessageStorageReadable.PageCallback {
    final ChatPage chatPage;
    /** The count as the chat opens: opening it zeroes the conversation's count. */
    final int unreadCount;

    UnreadMessageCallback(ConversationListPage owner, ChatPage chatPage, ConversationMessage message) {
        this.chatPage = chatPage;
        this.unreadCount = message.unreadCount;
    }

    @Override
    public void onMessage(ChatMessage result) {
        // The message and this callback travel together, so the task reads the page and the
        // captured count from here.
        BackgroundExecutor.runOnUiThread(new UnreadMessageOpenTask(this, result));
    }

    @Override
    public void onComplete(int error, ChatMessage firstMessage, ChatMessage lastMessage, IChatMessageStorageReadable.ChatMessagePagePosition pageStatus) {
    }
}
