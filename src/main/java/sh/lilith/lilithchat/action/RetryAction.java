/*
 * Adds retries to BaseAction: each failure or timeout resubmits this same object through
 * ActionManager until the budget runs out, then calls onFailed or onRetriesExhausted.
 */
package sh.lilith.lilithchat.action;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public abstract class RetryAction extends BaseAction {
    /**
     * Number of resubmissions left; -1 means retry without limit and is never decremented.
     */
    private int retriesLeft;
    private int retryDelay;

    public RetryAction(int actionId, JSONObject data, int timeout, int retries) {
        super(actionId, data, timeout);
        retriesLeft = retries;
        retryDelay = timeout;
    }

    @Override
    public void reportError(int errorCode, String message) {
        super.reportError(errorCode, message);
        if (retriesLeft > 0 || retriesLeft == -1) {
            if (retriesLeft > 0) {
                retriesLeft--;
            }
            // getElapsed is capped at the timeout, so interval is never negative: with a 5000 ms
            // timeout and a failure at 1200 ms, the retry waits 3800 ms, so attempts start at
            // least one timeout apart.
            long interval = retryDelay - getElapsed();
            if (interval <= 0) {
               ActionManager.getInstance().submit(this);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActionManager.getInstance().submit(RetryAction.this);
                    }
                }, interval);
            }
        } else {
            onFailed(errorCode, message);
        }
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        if (retriesLeft > 0 || retriesLeft == -1) {
            if (retriesLeft > 0) {
                retriesLeft--;
            }

            // The timeout has already used up the whole delay, so the resend happens at once.
            ActionManager.getInstance().submit(this);
        } else {
            onRetriesExhausted();
        }
    }

    public abstract void onFailed(int errorCode, String message);

    public abstract void onRetriesExhausted();

}
