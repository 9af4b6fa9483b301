package com.galnotra.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.common.util.LLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's activities. It keeps the stack of open SDK screens, so a flow can close its
 * top screen (back) or all of them (finishAll, e.g. once a login went through), and publishes the
 * lifecycle of @NotifyLifeCycle screens as cmd 100.
 */
public class BaseActivity extends Activity {

    public static final String TAG = "BaseActivity";
    public static final int CMD_LIFECYCLE = 100;
    public static final List<BaseActivity> activities = new ArrayList<>();

    /**
     * Closes the top SDK screen.
     */
    public static synchronized void back() {
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).finish();
        }
    }

    /**
     * Closes every SDK screen.
     */
    public static synchronized void finishAll() {
        for (BaseActivity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * A failed flow leaves the SDK's screens: all of them close.
     */
    public static void handleException() {
        LLog.e(TAG, "handleException: closing the SDK screens");
        finishAll();
    }

    private void notifyLifeCycle(int event, Object... args) {
        if (getClass().isAnnotationPresent(NotifyLifeCycle.class)) {
            SDKRuntime.getInstance().notifyObservers(CMD_LIFECYCLE, getClass().getName(), event, args);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (BaseActivity.class) {
            activities.add(this);
        }
        notifyLifeCycle(0, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        notifyLifeCycle(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyLifeCycle(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        notifyLifeCycle(3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        notifyLifeCycle(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (BaseActivity.class) {
            activities.remove(this);
        }
        notifyLifeCycle(5);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        notifyLifeCycle(6, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        notifyLifeCycle(7, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        notifyLifeCycle(8, requestCode, permissions, grantResults);
    }
}
