/*
 * Runs one background thread that takes posted messages from a priority queue in sequence order
 * and fans each out, first to MsgQueueEventEmitter, then to every live listener registered for its
 * type, each on its own BackgroundExecutor task. Listeners are held by weak reference in per-type
 * lists indexed by MessageType ordinal. Registration, removal and the per-message walk all
 * synchronize on the dispatcher, so they never overlap. The thread starts inside the constructor
 * on the first getInstance call and stops when a DESTROY_MESSAGE_PUMP message is taken.
 */
package sh.lilith.lilithchat.im.message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.im.message.Message2.MessageType;
import sh.lilith.lilithchat.react.common.MsgQueueEventEmitter;

public class MessageDispatcher extends Thread {

    /**
     * Unbounded; 100 is only the initial capacity, so put never blocks.
     */
    private PriorityBlockingQueue<Message2> queue;

    private List<List<WeakReference<MessageListener>>> listeners;

    /**
     * volatile so the double-checked read in getInstance sees a fully constructed dispatcher.
     */
    private static volatile MessageDispatcher instance;

    public static MessageDispatcher getInstance() {
        if (instance == null) {
            // double-checked locking
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }

        return instance;
    }

    private MessageDispatcher() {
        setName("MsgQ");
        queue = new PriorityBlockingQueue<Message2>(100, new Comparator<Message2>() {
            @Override
            public int compare(Message2 o1, Message2 o2) {
                // Lower sequence is taken first. The comparator never returns 0, and
                // PriorityBlockingQueue promises no order among equal elements, so two posts with
                // sequence 1 may arrive in either order.
                return o1.sequence < o2.sequence ? -1 : 1;
            }
        });
        // One slot per MessageType, each null until the first listener for that type registers;
        // the outer list never grows or shrinks after this.
        listeners = new ArrayList<List<WeakReference<MessageListener>>>(Collections.nCopies(MessageType.values().length, null));
        // The thread starts before the constructor returns, which is why the queue and listener
        // table are assigned first.
        start();
        
        if (AppLogger.enabled) AppLogger.log("started MsgQ");
    }

    public synchronized void registerListener(MessageType type, MessageListener listener) {
        List<WeakReference<MessageListener>> list = listeners.get(type.ordinal());
        if (list == null) {
            list = new ArrayList<WeakReference<MessageListener>>();
            listeners.set(type.ordinal(), list);
        }
        // Identity check: registering the same listener twice for one type keeps a single entry.
        // The reference is weak, so registering does not keep the listener alive.
        if (indexOfListener(listener, list) == -1) {
            list.add(new WeakReference<MessageListener>(listener));
        }
    }

    @Override
    public void run() {
        // Only this taking loop runs at the lowest priority; listener work runs on
        // BackgroundExecutor.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        dispatchLoop();
        if (AppLogger.enabled) AppLogger.log("destroyed MsgQ");
    }

    /**
     * Compares by reference identity, not equals; any exception while scanning is swallowed and
     * reported as -1, not found.
     */
    private int indexOfListener(MessageListener listener, List<WeakReference<MessageListener>> list) {
        try {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).get() == listener) {
                    return i;
                }
            }
        } catch (Exception e) { }
        return -1;
    }

    public synchronized void unregisterListener(MessageType type, MessageListener listener) {
        List<WeakReference<MessageListener>> list = listeners.get(type.ordinal());
        if (list != null) {
            int index = indexOfListener(listener, list);
            if (index != -1) {
                list.remove(index);
            }
        }
    }

    /**
     * Visits every type; the nested unregisterListener calls re-enter the lock already held.
     */
    public synchronized void unregisterAllListeners(MessageListener listener) {
        MessageType[] array = MessageType.values();
        for (int i = 0; i < array.length; i++) {
            unregisterListener(array[i], listener);
        }
    }

    /**
     * The shorter overloads default the sequence to 1 and extra to null.
     */
    public void post(MessageType type) {
        queue.put(Message2.obtain(type, null, 1, null));
    }

    public void post(MessageType type, Object data) {
        queue.put(Message2.obtain(type, data, 1, null));
    }

    public void post(MessageType type, Object data, int sequence) {
        queue.put(Message2.obtain(type, data, sequence , null));
    }
    
    public void post(MessageType type, Object data, int sequence, Object extra) {
        queue.put(Message2.obtain(type, data, sequence, extra));
    }
    
    private void dispatchLoop() {
        while (true) {
            try {
                Message2 msg = queue.take();
                // The stop message breaks out before emit or delivery and is not recycled.
                if (msg.type == MessageType.DESTROY_MESSAGE_PUMP) {
                    break;
                }

                // Emitted through MsgQueueEventEmitter for every taken message, even when no
                // listener is registered for its type.
                MsgQueueEventEmitter.getInstance().emitMessageEvent(msg.type, msg.data);

                // Held while walking and pruning, so that listener registration waits for it.
                synchronized (this) {
                List<WeakReference<MessageListener>> list = listeners.get(msg.type.ordinal());
                if (list != null && list.size() > 0) {
                    // The count starts at the number of references, live or cleared; each finished
                    // task and each pruned reference takes one off, and whichever reaches 0
                    // recycles. Example: three references, one cleared, give 3, then 2 after
                    // pruning, and the second task to finish recycles.
                    msg.listenerCount = list.size();
                    for (int i = 0; i < list.size(); i++) {
                        final MessageListener listener = list.get(i).get();
                        if (listener != null) {
                            final Message2 message = msg;
                            BackgroundExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Only with logging disabled are listener exceptions caught
                                    // and printed here; otherwise they propagate out of the task.
                                    if (AppLogger.enabled) {
                                        listener.onReceiveMessage(message);
                                    } else {
                                        try {
                                            listener.onReceiveMessage(message);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Listener tasks run in parallel: the count is taken
                                    // down under the message's lock, so it is recycled once.
                                    synchronized (message) {
                                        if (--message.listenerCount == 0) {
                                            message.recycle();
                                        }
                                    }

                                }
                            });
                        }  else {
                            // A cleared reference is removed during the walk, and i steps back so
                            // the element that slides into slot i is not skipped.
                            list.remove(i);
                            i--;
                            synchronized (msg) {
                                if (--msg.listenerCount == 0) {
                                    msg.recycle();
                                }
                            }

                        }

                    }
                }  else {
                    // With no listeners for the type, the message goes straight back to the pool.
                    msg.recycle();
                }
                }

            } catch (Exception e) {
                // Any exception is printed and the loop goes on taking messages.
                e.printStackTrace();
            }
        }

    }

}
