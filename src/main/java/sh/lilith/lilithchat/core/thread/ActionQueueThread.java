package sh.lilith.lilithchat.core.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A daemon thread that runs the posted actions one at a time, in the order they were posted.
 */
public class ActionQueueThread extends Thread {
    private final BlockingQueue<Runnable> actions = new LinkedBlockingQueue<Runnable>();

    public ActionQueueThread(String name) {
        super(name);
        setDaemon(true);
    }

    public void post(Runnable action) {
        actions.add(action);
    }

    /** Ends the thread once the actions posted before have run. */
    public void quit() {
        post(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().interrupt();
            }
        });
    }

    @Override
    public void run() {
        while (true) {
            Runnable action;
            try {
                action = actions.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                action.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
