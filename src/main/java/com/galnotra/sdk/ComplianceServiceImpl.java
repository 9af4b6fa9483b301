package com.galnotra.sdk;

import com.galnotra.sdk.compliance.ComplianceService;
import com.galnotra.sdk.compliance.abuse.HeartBeatCallback;

/**
 * The heart beat through one HeartBeatManager, made when the callback is set: it then starts on
 * each login, or at once through triggerHeartBeat when a player is logged in.
 */
public class ComplianceServiceImpl implements ComplianceService {

    public static final ComplianceServiceImpl INSTANCE = new ComplianceServiceImpl();

    private HeartBeatManager heartBeatManager;

    @Override
    public synchronized void setHeartBeatCallback(HeartBeatCallback callback) {
        if (heartBeatManager != null) {
            heartBeatManager.stopHeartBeat();
            heartBeatManager.stop();
        }
        heartBeatManager = new HeartBeatManager(callback);
        heartBeatManager.start();
    }

    @Override
    public synchronized void triggerHeartBeat() {
        if (heartBeatManager != null) {
            heartBeatManager.checkAndStart();
        }
    }

    @Override
    public synchronized void cancelHeartBeat() {
        if (heartBeatManager != null) {
            heartBeatManager.stopHeartBeat();
        }
    }
}
