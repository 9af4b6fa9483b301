/*
 * Tracks request actions by sequence number and gives each one at most one outcome: a server
 * reply, a failure, or a timeout. submit asks the installed ActionSender for a seq, stores the
 * action under it and sends it. onResponse and onFailure look that seq up, and a background thread
 * expires overdue actions once a second. Every path removes the entry under the manager's lock
 * before any callbacks run, so a late reply for an action that already timed out finds no entry
 * and is dropped.
 */
package sh.lilith.lilithchat.action;

import android.os.SystemClock;
import android.util.SparseArray;

import org.json.JSONObject;

import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.core.log.Logger;

public class ActionManager extends Thread {


    private static volatile ActionManager instance;

    ActionManager() {
        setName("ActionManagerThread");
        start();
    }

    @Override
    public void run() {
        // The sweep runs once a second, so an action can expire up to about a second after its
        // deadline.
        while (running) {
                SystemClock.sleep(1000);
                synchronized (this) {
                    int size = pendingActions.size();
                    for (int i = 0; i < size; i++) {
                       final BaseAction action = pendingActions.valueAt(i);
                        if (action != null && action.isTimeout()) {
                            // Removing an entry shifts the later ones down, so i and size step
                            // back and the same index is checked again.
                            pendingActions.removeAt(i);
                            i--;
                            size--;
                            // The callbacks run outside the lock, because a RetryAction's
                            // onTimeout calls submit, which takes this same monitor.
                            BackgroundExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    action.onStart();
                                    action.onTimeout();
                                    action.onFinish();
                                }
                            });
                        }
                    }
                }
        }
    }

    @Override
    public void start() {
        running = true;
        setDaemon(true);
        setPriority(MIN_PRIORITY);
        super.start();
    }

    public static ActionManager getInstance() {
        if (instance == null) {
            synchronized (ActionManager.class) {
                if (instance == null) {
                    instance = new ActionManager();
                }
            }
        }
        return instance;
    }

    private boolean running;

    private ActionSender sender;

    public void setSender(ActionSender sender) {
        this.sender = sender;
    }

    /**
     * Actions waiting for a reply, keyed by seq and guarded by this manager's monitor.
     */
    private SparseArray<BaseAction> pendingActions = new SparseArray<BaseAction>(50);

    /**
     * Drops every pending action with this actionId without calling any of its callbacks, so
     * neither onTimeout nor onFinish fires for them.
     */
    public synchronized void cancelActionsById(int actionId) {
        for (int i = 0; i < pendingActions.size(); i++) {
            BaseAction action = pendingActions.valueAt(i);
            if (action != null) {
                if (action.getActionId() == actionId) {
                    pendingActions.removeAt(i);
                    i--;
                }
            }
        }
    }

    public static void reportErrorCode(int code) {

    }

    public void onResponse(JSONObject data) {
        // optInt returns 0 when SEQ is missing or not numeric, so such a message also takes the
        // push path below.
        int seq = data.optInt("SEQ");

        final JSONObject actionData = data.optJSONObject("DATA");

        if (seq == 0) { // 如果服务器主动推送数据，则将seq设置为0
            final int actionId = data.optInt("ACTIONID");
            ChatMessageBroker.getInstance().handleActionResponse(actionId, actionData);
        } else {
            final BaseAction action;
            // The lookup and the removal happen together under the lock, so if the sweep or
            // onFailure already claimed this seq, action is null and the reply is ignored.
            synchronized (this) {
                action = pendingActions.get(seq);
                pendingActions.remove(seq);
            }

            if (action != null) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // An exception from onStart or onSuccess is printed and swallowed, and
                        // onFinish still runs through finally.
                        try {
                            action.onStart();
                            action.onSuccess(actionData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            action.onFinish();
                        }
                    }
                });
            }
        }

    }

    public void onFailure(int s, final int errorCode, final String message) {
        reportErrorCode(errorCode);

        final BaseAction action;
        synchronized (this) {
            action = pendingActions.get(s);
            pendingActions.remove(s);
        }
        if (action != null) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    action.onStart();
                    action.reportError(errorCode, message);
                    action.onFinish();
                }
            });
        }
    }


    public void submit(final BaseAction action) {
        // A null action, or a missing sender, means nothing is sent and no callback fires, so
        // setSender must be called first.
        if (action == null) {
            return;
        }
        if (sender != null) {
            sender.fetchSeq(action, new SeqListener() {
                @Override
                public void onSeqFetched(int seq) {
                    Logger.log("seq %d fetched for action %d", seq, action.getActionId());
                    // The entry is stored before send and the whole block holds the lock, so a
                    // reply that arrives during send waits in onResponse until this block ends.
                    synchronized (ActionManager.this) {
                        pendingActions.put(seq, action);
                        // setSeq also restarts the action's timeout clock, so each resend gets a
                        // full window.
                        action.setSeq(seq);
                        try {
                            action.send();
                        } catch (Exception e) {
                            pendingActions.remove(seq);
                            action.onException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * 为请求获取 seq，获取后通过 listener 回调
     */
    public interface ActionSender {
        void fetchSeq(BaseAction baseAction, SeqListener listener);
    }

    public interface SeqListener {
        void onSeqFetched(int seq);
    }
}
