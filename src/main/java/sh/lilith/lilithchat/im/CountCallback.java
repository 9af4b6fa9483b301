package sh.lilith.lilithchat.im;

/** Receives the number of messages a storage counted. */
public interface CountCallback {
    void onCount(int count);
}
