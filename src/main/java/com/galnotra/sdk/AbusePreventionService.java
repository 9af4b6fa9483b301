/*
 * Relays compliance heartbeats to the app. onCreate registers a heartbeat callback with the
 * compliance service and an SDK state observer; the observer starts heartbeats when the SDK
 * becomes active and cancels them when it turns inactive. When a heartbeat reports a guest
 * timeout, a broadcast is sent on the app's required action and the heartbeat is cancelled.
 * onDestroy cancels the heartbeat and removes the observer, so the two lifecycle calls must be
 * paired.
 */
package com.galnotra.sdk;

import android.content.Intent;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.compliance.ComplianceServiceFactory;
import com.galnotra.sdk.compliance.abuse.HeartBeatType;

public class AbusePreventionService extends AbstractJsInvoker {
    public final static String TAG = "AbusePreventionManager";

    @Override
    public void onCreate() {
        LLog.d(TAG, "onCreate: ");
        ComplianceServiceFactory.getInstance().setHeartBeatCallback(type -> onHeartBeat(type));
        SDKRuntime.getInstance().addObserver(heartBeatCallbacks);
    }

    private void onHeartBeat(HeartBeatType type) {
        if (type == HeartBeatType.TYPE_GUEST_TIMEOUT) {
            handleGuestTimeout();
            LLog.re(TAG, "GUEST_TIMEOUT");
        }
    }

    @Override
    public void onDestroy() {
        ComplianceServiceFactory.getInstance().cancelHeartBeat();
        SDKRuntime.getInstance().deleteObserver(heartBeatCallbacks);
    }

    private void handleGuestTimeout() {
        sendGuestTimeoutBroadcast();
    }

    private void sendGuestTimeoutBroadcast() {
        String requiredAction = Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext());
        Intent intent = new Intent(requiredAction);
        // Receivers read the event kind from the "type" extra, and this broadcast always carries
        // 26 there.
        intent.putExtra("type", 26);
        intent.putExtra("is_vietnam", FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_IS_VIETNAM));
        SDKRuntime.getInstance().sendBroadcast(intent);
        // Cancelling after the broadcast stops further heartbeats until the observer's onActive
        // triggers them again.
        ComplianceServiceFactory.getInstance().cancelHeartBeat();
    }

    public final SdkStateObserver heartBeatCallbacks = new SdkStateObserver() {
        @Override
        public void onActive() {
            ComplianceServiceFactory.getInstance().triggerHeartBeat();
        }

        @Override
        public void onInactive() {
            ComplianceServiceFactory.getInstance().cancelHeartBeat();
        }
    };
}
