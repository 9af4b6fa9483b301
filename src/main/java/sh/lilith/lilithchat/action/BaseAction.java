/*
 * Base for one request: it holds the action id, the JSON payload, the seq that ActionManager
 * assigns, and a timeout in milliseconds counted from the moment that seq is set.
 */
package sh.lilith.lilithchat.action;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.core.log.Logger;

public abstract class BaseAction {
    private int actionId;
    protected int seq;
    private int timeout;
    private long startTime;
    protected JSONObject data;

    public BaseAction(int actionId, JSONObject data, int timeout) {
        this.actionId = actionId;
        this.data = data;
        this.timeout = timeout;
    }

    public void setSeq(int s) {
        seq = s;
        startTime = System.currentTimeMillis();
    }

    /**
     * Time since the last setSeq, capped at timeout: with a timeout of 5000 it returns 5000 after
     * 7200 ms and 1200 after 1200 ms.
     */
    public long getElapsed() {
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed > timeout) {
            return timeout;
        } else {
            return System.currentTimeMillis() - startTime;
        }
    }

    public JSONObject getData() {
        return data;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isTimeout() {
        // A timeout of zero or less turns expiry off, so the sweep never drops such an action.
        if (timeout <= 0) {
            return false;
        }

        return System.currentTimeMillis() - startTime > timeout;
    }

    public void reportError(int errorCode, String message) {
         // The toast appears only when Logger.debug is set; otherwise the base version shows
         // nothing.
         if (Logger.debug) {
             ToastUtils.show(message + "[error code:" + errorCode + "]");
         }
    }

    public int getActionId() {
        return this.actionId;
    }

    public void onException(Exception e) {
    }

    public abstract void onSuccess(JSONObject data);
    public void onStart() {
    }
    public void onFinish() {
    }
    public void onTimeout() {
    }
    public abstract void send() throws UnsupportedEncodingException;
}
