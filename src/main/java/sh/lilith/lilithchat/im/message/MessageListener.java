/*
 * Receives dispatched messages for the types it registers with MessageDispatcher.
 */
package sh.lilith.lilithchat.im.message;

public interface MessageListener {
    void onReceiveMessage(Message2 msg);
}
