package sh.lilith.lilithchat.jni;

import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.sdk.SdkSettings;

/**
 * The chat core's network check: the log lines of the checks run so far (the last 200), which
 * NetworkCheckPage shows and sends; the config hosts found reachable and the config URL on the
 * fastest; the native reachability and IM echo probes.
 */
public class NetworkCheckManager {
    private static final int MAX_LINES = 200;
    private static final NetworkCheckManager INSTANCE = new NetworkCheckManager();
    private final List<String> checkLogs = new ArrayList<>();
    private final Map<String, Long> reachableHosts = new LinkedHashMap<>();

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

    /** A config host that answered, with its connect latency in ms. */
    public synchronized void addReachableHost(Pair<String, Long> hostLatency) {
        reachableHosts.put(hostLatency.first, hostLatency.second);
    }

    /** The fastest reachable config host, else the first default one. */
    public synchronized String getCurrentHost() {
        String best = null;
        for (Map.Entry<String, Long> e : reachableHosts.entrySet()) {
            if (best == null || e.getValue() < reachableHosts.get(best)) {
                best = e.getKey();
            }
        }
        return best != null ? best : SdkSettings.DEFAULT_HOSTS.get(0);
    }

    public String getConfigUrl() {
        return "https://" + getCurrentHost() + "/api/im/env";
    }

    /** Connect latency in ms, -1 when the host can't be reached. */
    public static long testConnectionNoLoop(String host, String port, int timeoutMs) {
        return ChatCoreNative.testConnection(host, port, timeoutMs);
    }

    /** Echo round trip in ms; -1 echo not sent, -2 no echo, 0 connect failed. */
    public static long testImServerAccessible(String host, String port, int timeoutMs) {
        return ChatCoreNative.testImEcho(host, port, timeoutMs);
    }
}
