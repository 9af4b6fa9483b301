/*
 * Turns generic updates into activity-style lifecycle calls. ThreadedUpdater delivers key 100 with
 * args [target name, event code, optional Object[] payload]. onUpdate drops events meant for
 * another target, unpacks the payload and calls one hook. The codes are 0 create, 1 start, 2
 * resume, 3 pause, 4 stop, 5 destroy, 6 new intent, 7 activity result and 8 permission result.
 * Every hook is empty, so subclasses override only the events they need.
 */
package com.galnotra.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public abstract class LifecycleHandler extends ThreadedUpdater {
    public static final String TAG = "LifeCycleObserver";
    /**
     * A null or empty name accepts every target; any other value accepts only an equal target
     * string.
     */
    public String targetName;

    public LifecycleHandler(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public final void onUpdate(int key, Object[] arg) {
        switch (key) {
            case 100:
                // Updates with fewer than two args are dropped without any call.
                if ((arg != null) && (arg.length >= 2)) {
                    String target = (String) arg[0];
                    // Example: targetName "Main" with target "Login" returns here; targetName ""
                    // lets "Login" through.
                    if (!TextUtils.isEmpty(targetName) && targetName != null &&
                            !targetName.equals(target)) {
                        return;
                    }
                    Object[] object = null;
                    // The event code must be an Integer; any other type throws ClassCastException.
                    int event = (int) arg[1];
                    if (arg.length >= 3) {
                        object = (Object[]) arg[2];
                    }
                    switch (event) {
                        case 0:
                            Bundle bundle = null;
                            if (object != null && object.length > 0) {
                                bundle = (Bundle) object[0];
                            }
                            onCreate(bundle);
                            break;
                        case 6:
                            Intent intent = null;
                            if (object != null && object.length > 0) {
                                intent = (Intent) object[0];
                            }
                            onNewIntent(intent);
                            break;
                        case 1:
                            onStart();
                            break;
                        case 2:
                            onResume();
                            break;
                        case 3:
                            onPause();
                            break;
                        case 4:
                            onStop();
                            break;
                        case 5:
                            onDestroy();
                            break;
                        case 7:
                            // Needs a payload of at least three items, [requestCode, resultCode,
                            // Intent]; a shorter one is delivered as 0, 0, null.
                            onActivityResult((object != null && object.length > 2) ? (int) object[0] : 0, (object != null && object.length > 2) ? (int) object[1] : 0, (object != null && object.length > 2) ? (Intent) object[2] : null);
                            break;
                        case 8:
                            // Same three-item rule: [requestCode, String[] permissions, int[]
                            // grants], otherwise 0, null, null.
                            onRequestPermissionsResult((object != null && object.length > 2) ? (int) object[0] : 0, (object != null && object.length > 2) ? (String[]) object[1] : null, (object != null && object.length > 2) ? (int[]) object[2] : null);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onNewIntent(Intent intent) {
    }
}
