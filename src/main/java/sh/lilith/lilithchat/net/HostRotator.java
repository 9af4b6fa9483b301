/*
 * Rotates through a list of hosts. getCurrentHost returns the host at index and falls back to the
 * SDK channel when the list is null or empty. onFailure moves to the next host after repeated
 * failures, wrapping to the first.
 */
package sh.lilith.lilithchat.net;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.sdk.SdkSettings;

public class HostRotator {
    public static final HostRotator INSTANCE = new HostRotator();

    private List<String> hosts;
    private int index = -1;
    private int failCount = 0;

    public static HostRotator getInstance() {
        return INSTANCE;
    }

    private void advanceHost() {
        if (hosts != null && !hosts.isEmpty()) {
            failCount = 0;
            ++index;
            // Wraps around: with three hosts, index 2 becomes 3 and is set back to 0. failCount
            // restarts for the new host.
            if (index >= hosts.size()) index = 0;
        }
    }

    public void setHosts(List<String> newHosts) {
        this.hosts = newHosts == null ? new ArrayList<String>() : newHosts;
        index = 0;
    }

    private HostRotator() {    }

    public String getCurrentHost() {
        // Also repairs an out-of-range index, for example after setHosts was given a shorter list.
        if (hosts == null || hosts.isEmpty()) return SdkSettings.getInstance().getChannel();
        if (index < 0 || index >= hosts.size())  index = 0;
        return hosts.get(index);
    }

    // Moves on to the next host after five recorded failures.
    public void onFailure() {
        ++failCount;
        if (failCount < 5) return;
        advanceHost();
    }
}
