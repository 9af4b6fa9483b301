/*
 * Polls the points query endpoint in the background until the user's remaining points change, then
 * saves the new value and broadcasts it. start hands one task to the short-task executor, and the
 * running flag keeps a second task from starting while one is active. The task waits one second,
 * then queryVoucher repeats the query and a ten-second wait by recursion. VoucherException ends
 * the loop whether the points changed, the attempts ran out or a wait was interrupted, and the
 * catch in start resets retryCount and running.
 */
package com.galnotra.sdk;

import android.content.Intent;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.network.JsonResponse;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

public class VoucherPuller implements LifecycleListener {

    public static final String TAG = "PullGameVoucher";
    /**
     * Compared with greater-than, so queries run for retryCount 0 through 10: eleven attempts,
     * each unchanged result followed by a ten-second wait.
     */
    public static final int maxRetries = 10;

    public volatile int retryCount;
    public volatile boolean running;

    public static class VoucherException extends Exception {

        public VoucherException(Throwable cause) {
            super(cause);
        }

        public VoucherException() {
            super();
        }
    }

    /**
     * Synchronized so that wait can be called, and waiting releases the monitor. For example, with
     * stored points 120 and a reply of "150" with result success, 150 is saved and broadcast, and
     * the exception ends polling; a reply of "120" waits and retries. An unparsable value leaves
     * newPrice at 0 for the comparison.
     */
    private synchronized void queryVoucher() throws VoucherException {
        // should finish here
        if (retryCount > maxRetries) {
            throw new VoucherException();
        }

        LLog.d(TAG, "querying voucher, count = " + retryCount);

        // query
        User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        int price = user.userInfo.getRestPoint();
        Map<String, String> params = new HashMap<>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        params.put("app_uid", "" + user.getAppUid());
        params.put("app_token", user.getAppToken());
        HttpsEngine.HttpResult result = SDKRuntime.getInstance().getHttpsEngine().sendRequest(
                "/v2/api/sdk/pay/query_lilith_points", params);
        if (result != null && result.isSuccess()) {
            JsonResponse response = JsonResponse.parseData("/v2/api/sdk/pay/query_lilith_points", result.getBody());
            if (response != null && null != response.getData()) {
                String vouch = response.getData().optString("rest_points");
                String status = response.getData().optString("result");
                LLog.d(TAG, "voucher received, count = " + retryCount + ", point = " + vouch);
                if ("success".equals(status)) {
                    int newPrice = 0;
                    try {
                        newPrice = Integer.parseInt(vouch);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (newPrice != price) {
                        user.userInfo.setRestPoint(newPrice);
                        broadcastVoucher(newPrice);
                        throw new VoucherException();
                    }
                }
            }
        }
        // wait before retrying
        try {
            wait(10 * 1000);
        } catch (InterruptedException e) {
            throw new VoucherException(e);
        }
        retryCount++;
        queryVoucher();
    }

    /**
     * retryCount is reset before the running check, so calling start during an active poll
     * restarts its attempt count instead of adding a task.
     */
    public void start() {
        retryCount = 0;
        if (!running) {
            running = true;
            SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new
                    Runnable() {
                @Override
                public void run() {
                    synchronized (VoucherPuller.this) {
                        try {
                            VoucherPuller.this.wait(1000);
                        } catch (InterruptedException e) {
                            retryCount = 0;
                            running = false;
                            e.printStackTrace();
                            return;
                        }
                    }
                    try {
                        queryVoucher();
                    } catch (VoucherException e) {
                        retryCount = 0;
                        running = false;
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends type 11 and the new point value on the action returned by
     * Constants.BroadcastConstants.getRequiredAction.
     */
    public void broadcastVoucher(int vouch) {
        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime
                .getInstance().getApplicationContext()));
        intent.putExtra("type", 11);
        intent.putExtra("price", vouch);
        SDKRuntime.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // Clears the state so that start can launch a new task.
        retryCount = 0;
        running = false;
    }

    @Override
    public void onDestroy() {

    }
}
