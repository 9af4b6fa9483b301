/*
 * Runs on the UI thread and shows the unread-messages alert on the callback's chat page, with the
 * captured count and the found message.
 */
package sh.lilith.lilithchat.conversation;

import sh.lilith.lilithchat.pojo.ChatMessage;

class UnreadMessageOpenTask implements Runnable {
    final UnreadMessageCallback callback;
    final ChatMessage chatMessage;

    UnreadMessageOpenTask(UnreadMessageCallback callback, ChatMessage chatMessage) {
        this.callback = callback;
        this.chatMessage = chatMessage;
    }

    @Override
    public void run() {
        callback.chatPage.showUnreadMessagesAlert(callback.unreadCount, chatMessage);
    }
}
