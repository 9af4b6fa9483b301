package sh.lilith.lilithchat.jni;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat core's network check: the log lines of the checks run so far (the last 200), which
 * NetworkCheckPage shows and sends.
 */
public class NetworkCheckManager {
    private static final int MAX_LINES = 200;
    private static final NetworkCheckManager INSTANCE = new NetworkCheckManager();
    private final List<String> checkLogs = new ArrayList<>();

    public static NetworkCheckManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addCheckLog(String line) {
        if (checkLogs.size() == MAX_LINES) {
            checkLogs.remove(0);
        }
        checkLogs.add(line);
    }

    public synchronized List<String> getCheckLogs() {
        return new ArrayList<>(checkLogs);
    }
}
