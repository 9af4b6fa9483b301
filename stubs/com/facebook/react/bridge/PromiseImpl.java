// Stand-in for React Native's promise implementation: records the first resolve or reject it gets, in place of handing it to JS.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private boolean settled;
    private boolean resolved;
    private Object value;
    private String code;
    private String message;
    private Throwable throwable;

    @Override
    public synchronized void resolve(Object value) {
        if (!settled) {
            settled = resolved = true;
            this.value = value;
            notifyAll();
        }
    }

    @Override
    public synchronized void reject(String code, String message, Throwable throwable) {
        if (!settled) {
            settled = true;
            this.code = code;
            this.message = message;
            this.throwable = throwable;
            notifyAll();
        }
    }

    /** Waits up to timeoutMillis for an answer; true once resolved or rejected. */
    public synchronized boolean await(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!settled && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return settled;
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    public synchronized boolean isResolved() {
        return resolved;
    }

    public synchronized Object getValue() {
        return value;
    }

    public synchronized String getCode() {
        return code;
    }

    public synchronized String getMessage() {
        return message;
    }

    public synchronized Throwable getThrowable() {
        return throwable;
    }
}
