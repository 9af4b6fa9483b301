/*
 * Sends error and info logs as broadcasts on the package name plus .lilith.error.log, carrying
 * log_type and a log_info text prefixed with the current user ID. reportErrorLimited throttles
 * through two static fields shared by all callers, while reportInfo and reportError are not
 * throttled.
 */
package sh.lilith.lilithchat.common.report;

import android.content.Context;
import android.content.Intent;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.UserSession;

/**
 * 错误汇报
 */
public class ErrorReporter {

    /**
     * Start of the current one-minute window; the first window begins at class load, not at the
     * first report.
     */
    private static long lastResetTime = System.currentTimeMillis();
    private static int errorCount = 0;

    /**
     * 报告错误
     */
    public static void reportErrorLimited(String errInfo, String errTag) {
        // The count is bumped before the limit test. In the first window, calls 1 to 4 send and
        // the fifth is dropped. A call that opens a new window resets the count to 0 and sends, so
        // later windows allow five. A call with a null context or errInfo still counts.
        if (System.currentTimeMillis() - lastResetTime < 60 * 1000) {
            // 1分钟内累积
            errorCount++;
        } else {
            lastResetTime = System.currentTimeMillis();
            errorCount = 0;
        }

        if (errorCount < 5) {
            Intent intent = new Intent();
            Context context = LilithChatInternal.getContext();

            if (context == null || errInfo == null) {
                return;
            }

            String packageName = context.getPackageName();

            if (packageName != null) {
                // Stays empty when no user is logged in or the user ID is not positive.
                String userId = "";
                UserInfo2 user = UserSession.getInstance().getUser();
                if (user != null && user.userId > 0) {
                    userId = String.valueOf(user.userId);
                }
                intent.setAction(packageName + ".lilith.error.log");
                intent.putExtra("log_type", errTag);
                intent.putExtra("log_info", String.format("userId=%s, errorInfo=%s", userId, errInfo));
                context.sendBroadcast(intent);
            }
        }
    }

    public static void reportInfo(String logType, String info) {
        Intent intent = new Intent();
        Context context = LilithChatInternal.getContext();

        if (context == null) {
            return;
        }

        String packageName = context.getPackageName();

        if (packageName != null) {
            String userId = "";
            UserInfo2 user = UserSession.getInstance().getUser();
            if (user != null && user.userId > 0) {
                userId = String.valueOf(user.userId);
            }
            intent.setAction(packageName + ".lilith.error.log");
            intent.putExtra("log_type", logType);
            if (info != null) {
                intent.putExtra("log_info", String.format("userId=%s, info=%s", userId, info));
            } else {
                intent.putExtra("log_info", String.format("userId=%s", userId));
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * 统计错误
     */
    public static void reportError(String logType) {
        reportInfo(logType, null);
    }
}
