/*
 * Runs on the UI thread and shows the notify-me alert on the callback's chat page, using the found
 * message and the conversation's notify-me text.
 */
package sh.lilith.lilithchat.conversation;

import sh.lilith.lilithchat.pojo.ChatMessage;

class FirstMessageOpenTask implements Runnable {
    final FirstMessageCallback callback;
    final ChatMessage chatMessage;

    FirstMessageOpenTask(FirstMessageCallback callback, ChatMessage chatMessage) {
        this.callback = callback;
        this.chatMessage = chatMessage;
    }

    @Override
    public void run() {
        callback.chatPage.showNotifyMeAlert(chatMessage, callback.message.notifyMeContent);
    }
}
