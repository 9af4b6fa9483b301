/*
 * Creates non-daemon threads with a fixed priority and sequential names of the form name-thread-N.
 * Threads go into the security manager's thread group when one is installed, otherwise into the
 * creating thread's group.
 */
package sh.lilith.lilithchat.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PoolThreadFactory implements ThreadFactory {

    /**
     * Shared by all factories, so each factory built without a name gets a distinct pool number,
     * starting at 1.
     */
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
    private final ThreadGroup group;
    /**
     * Per-factory counter: the first thread gets suffix 1, the next 2, and so on.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    private int priority = Thread.NORM_PRIORITY;

    public PoolThreadFactory(int priority) {
        this(priority, "warthog-pool-" + POOL_NUMBER.getAndIncrement());
    }

    public PoolThreadFactory(int priority, String name) {
        this.priority = priority;
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = name + "-thread-";
    }

    public Thread newThread(Runnable r) {
        // A stack size of zero lets the JVM choose the size.
        Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
        // A new thread inherits daemon status from its creator, so this forces it back to
        // non-daemon.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        t.setPriority(priority);
        return t;
    }

}
