/*
 * Gives every reporter hook an empty default so that a subclass overrides only the calls its
 * service takes. The lifecycle hooks (onAppCreate to doOnResume) receive the app's and activities'
 * events. The report calls carry login, register, role, download, pay and log events. Every method
 * here does nothing, apart from getAliLogSessionId returning an empty string.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;

import java.util.HashMap;

/**
 * A reporter the SDK's logs and analytics go to (ReporterCenter, SDKRuntime.getReporter(type)),
 * made by class name with its public no-arg constructor. Each reporter overrides the calls its
 * service takes; the others do nothing for it.
 */
public class BaseAnalytics {

    public void onAppCreate(Context context) {
    }

    public void onAttachContext(Context context) {
    }

    public void initReporter(Context context) {
    }

    public void initWithApplicationContext(Context context) {
    }

    public void initOnActivityCreate(Activity activity) {
    }

    public void onMainActivityCreate(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    /**
     * Receives the permission results in the same form as Activity.onRequestPermissionsResult.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void doOnPause(Activity activity) {
    }

    public void doOnResume(Activity activity) {
    }

    public void reportInit() {
    }

    public void reportGetVersion() {
    }

    /**
     * Paired with reportEndLogin for the same loginType and thirdParty, which also carries the
     * outcome.
     */
    public void reportBeginLogin(int loginType, String thirdParty) {
    }

    public void reportEndLogin(int loginType, String thirdParty, String msg, boolean success) {
    }

    public void reportLogin(User user) {
    }

    public void reportRegister(User user) {
    }

    public void reportWithRoleInfo(RoleInfo roleInfo) {
    }

    public void reportDownload(String serverName, int status, String downloadSize, String downloadTime, boolean success) {
    }

    public void report(String eventType, String eventValueMap) {
    }

    /**
     * Takes token-identified events with string args, unlike report(eventType, eventValueMap),
     * which takes the values as a single string.
     */
    public void report(String token, String eventName, String... args) {
    }

    public void reportWithRevenue(String token, String eventName, String currency, double amount, String... args) {
    }

    public void reportPrePay() {
    }

    public void reportPaySuccess() {
    }

    public void reportPayFailed() {
    }

    /**
     * The base version never calls the callback, so a caller waiting on it hears nothing unless
     * the reporter overrides this.
     */
    public void reportExtraId(String type, ExtraIdCallback callback) {
    }

    public void setAccountInfoToAli(String userName, String channel) {
    }

    /**
     * Reporters without a session id return an empty string here, never null.
     */
    public String getAliLogSessionId() {
        return "";
    }

    public void reportTraceLog(String eventName, String eventModuleName, int level, String logInfo, boolean isUp) {
    }

    public void reportAccountTraceLog(String message, String logLevel, String tag, HashMap<String, String> logParameters) {
    }

    public void reportGameDebugLog(String message, String tag, int level) {
    }
}
