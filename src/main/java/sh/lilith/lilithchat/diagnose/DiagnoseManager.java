/*
 * Runs a single network diagnosis of the chat connection and uploads the collected log as a signed
 * report. startDiagnose writes a device and network header, stops the chat engine, then moves the
 * shared step field through CHECK_CONF, GET_CONF, CHECK_IP, CHECK_IM and UPLOAD_REPORT. Each stage
 * runs on the background executor and calls the next, and stages are skipped when no config server
 * answers or no IM host is set. Every stage checks step and the diagnosing flag before and after
 * its blocking work, so reset makes pending stages return without advancing. uploadReport always
 * finishes with reset, which resumes the engine.
 */
package sh.lilith.lilithchat.diagnose;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.facebook.react.bridge.WritableMap;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.http.HttpClientHolder;
import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.net.NetworkUtils;
import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.lib.util.DateUtils;
import sh.lilith.lilithchat.lib.util.HashUtil;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.react.common.ViewEventEmitter;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.SDKConfigLoader;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.logger.DeviceProfile;
import sh.lilith.lilithchat.session.UserSession;

public class DiagnoseManager {
    /**
     * Stage of the current run, NONE between runs. Each stage method returns early unless step
     * equals its own value.
     */
    public enum DiagnoseStep {
        NONE,
        CHECK_CONF,
        GET_CONF,
        CHECK_IP,
        CHECK_IM,
        UPLOAD_REPORT
    }

    /**
     * Report text for the current run. It is cleared at start and on reset, and appendLog adds to
     * it only while diagnosing is true.
     */
    private StringBuffer logBuffer = new StringBuffer();
    private volatile boolean diagnosing = false;
    private NetworkCheckManager networkCheckManager;
    /**
     * Count of config hosts that answered during CHECK_CONF. The task that tests the last host
     * reads it to pick the next stage, then sets it back to zero.
     */
    private volatile int reachableConfCount = 0;
    /**
     * Hosts still to test. It is also the lock that makes each host task take one host and finish
     * its whole check before the next task starts.
     */
    private volatile LinkedList<String> pendingHosts;
    private volatile DiagnoseStep step = DiagnoseStep.NONE;
    private static DiagnoseManager INSTANCE = new DiagnoseManager();
    /** Where the report goes; a setting, so a run can point it at another server. */
    public static String reportUrl = "http://diagnose.example:8080/diag/upload";


    private DiagnoseManager() {
        this.networkCheckManager = NetworkCheckManager.getInstance();
        pendingHosts = new LinkedList<String>();
    }

    public static DiagnoseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must run with step set to CHECK_CONF, as startDiagnose does, or every queued task returns at
     * once.
     */
    private void checkConfServers() {
        synchronized (pendingHosts) {
            pendingHosts.clear();
            pendingHosts.addAll(SdkSettings.DEFAULT_HOSTS);
            reachableConfCount = 0;
        }

        // One task is queued per default host. A task carries no host of its own; it pops the next
        // one from pendingHosts.
        final int total = SdkSettings.DEFAULT_HOSTS.size();
        for (int h = 0; h < total; h++) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (DiagnoseManager.this.step != DiagnoseStep.CHECK_CONF || !DiagnoseManager.this.diagnosing) {
                        AppLogger.log("checkConfServerConnection fail,enablediag=" + DiagnoseManager.this.diagnosing);
                        return;
                    }

                    // The lock is held across the connection test. Tests therefore run one after
                    // another, and only the task that empties the list sees size 0.
                    synchronized (pendingHosts) {
                        String host = pendingHosts.removeFirst();
                        // Counts hosts taken so far. With 3 hosts, the first removal leaves 2, so
                        // index is 1.
                        int index = total - pendingHosts.size();
                        long latency = -1;
                        try {
                            final Uri uri = Uri.parse("https://" + host);
                            final String hostName = uri.getHost();
                            final String port = uri.getPort() != -1 ? String.valueOf(uri.getPort()) : uri.getScheme();

                            // The code treats -1 as unreachable and any other value as latency,
                            // with a 3000 ms timeout.
                            latency = NetworkCheckManager.testConnectionNoLoop(hostName,
                                    port, 3 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Checked again after the blocking test because reset or another stage may
                        // have run meanwhile.
                        if (DiagnoseManager.this.step != DiagnoseStep.CHECK_CONF || !DiagnoseManager.this.diagnosing) {
                            AppLogger.log("checkConfServerConnection fail-2,enablediag=" + DiagnoseManager.this.diagnosing);
                            return;
                        }


                        appendLog(String.format("config_check %s connect %s ",
                                host,
                                latency == -1 ? "fail" : "ok"));
                        if (latency != -1) {
                            reachableConfCount++;
                            Pair<String, Long> hostLatency = new Pair<>(host, latency);
                            networkCheckManager.addReachableHost(hostLatency);
                        }
                        // Config checks fill 0 to 0.6 of the bar. With 4 hosts, the third task
                        // reports 3 * 0.6 / 4 = 0.45.
                        reportProgress(0, index * 0.6 / total);
                        if (pendingHosts.size() == 0) {
                            if (reachableConfCount > 0) {
                                appendLog(String.format("config_get from %s", networkCheckManager.getCurrentHost()));
                                reportProgress(0, 0.6);
                                DiagnoseManager.this.step = DiagnoseStep.GET_CONF;
                                getImConfigFromConfServer();
                            } else {
                                appendLog("config_check fail");
                                String imHost = SdkSettings.getInstance().getHost();
                                int imPort = SdkSettings.getInstance().getPort();
                                // With no reachable config server, the stored IM host is still
                                // tested when it is non-empty and its port is zero or more;
                                // otherwise the report is uploaded at once.
                                if (!TextUtils.isEmpty(imHost) && imPort >= 0) {
                                    DiagnoseManager.this.step = DiagnoseStep.CHECK_IP;
                                    resolveHost(imHost, imPort);
                                } else {
                                    DiagnoseManager.this.step = DiagnoseStep.UPLOAD_REPORT;
                                    uploadReport();
                                }
                            }
                            reachableConfCount = 0;
                        }
                    }
                }
            });
        }
    }

    private void getImConfigFromConfServer() {
        // Only runs when the last CHECK_CONF task has set step to GET_CONF.
        if (DiagnoseManager.this.step != DiagnoseStep.GET_CONF || !diagnosing) {
            return;
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Uses user id 0 when no user is logged in.
                final long uid = UserSession.getInstance().getUser() != null ? UserSession.getInstance().getUser().userId : 0L;

                Context context = LilithChatInternal.getContext();
                final SharedPreferences sp = context.getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
                final String key_env_id = "llc_load_config_env_id_v2";
                final String key_access_type = "llc_load_config_access_type_v2";
                final String key_config_info_proto_version = "llc_load_config_info_v2_proto_version";

                // Reads the values saved by earlier config loads. The defaults are null and -1
                // when nothing was saved.
                final String envId = sp.getString(key_env_id, null);
                final int accessType = sp.getInt(key_access_type, -1);
                final String configProtoVersion = sp.getString(key_config_info_proto_version, null);

                JSONObject postData = new JSONObject();
                try {
                    postData.put("env_id", envId);
                    postData.put("user_id", uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Loads from the config URL of the host chosen by the network check manager. The
                // result is null on failure, and then nothing is updated.
                SDKConfigLoader.ServerEnvConfig config = SDKConfigLoader.loadConfig(NetworkCheckManager.getInstance().getConfigUrl(), postData);

                // Checked after the blocking load so that a reset during the request stops the
                // run.
                if (DiagnoseManager.this.step != DiagnoseStep.GET_CONF || !DiagnoseManager.this.diagnosing) {
                    AppLogger.log("getImConfigFromConfServer fail,enablediag=" + diagnosing);
                    return;
                }

                if (config != null) {
                    // update
                    if (accessType != config.accessType) {
                        // update access type
                        AccessManager.getInstance().setAccessType(config.accessType);
                        // Applied in both places and saved, so the stored type matches on the next
                        // compare.
                        LilithChatInternal.setAccessType(config.accessType);
                        sp.edit().putInt(key_access_type, config.accessType).apply();
                    }

                    // Only "v2" selects proto code 1; any other version, including null, selects
                    // 0.
                    if (TextUtils.isEmpty(configProtoVersion) || !configProtoVersion.equalsIgnoreCase(config.protoVersion)) {
                        // update proto version
                        sp.edit().putString(key_config_info_proto_version, config.protoVersion).apply();
                        if ("v2".equals(config.protoVersion)) {
                            SdkSettings.getInstance().setProtoVersionCode(1);
                        } else {
                            SdkSettings.getInstance().setProtoVersionCode(0);
                        }
                        LilithChatInternal.setProtoVersion(SdkSettings.getInstance().getProtoVersionCode());
                    }

                    if (config.imConfigs != null) {
                        String host = SdkSettings.getInstance().getHost();
                        int port = SdkSettings.getInstance().getPort();

                        // Only the first IM entry is used. Host and port are replaced when the
                        // stored host is empty, differs ignoring case, or the port differs.
                        if (TextUtils.isEmpty(host) || !host.equalsIgnoreCase(config.imConfigs.get(0).imHost) || port != config.imConfigs.get(0).imPort) {
                            SdkSettings.getInstance().setHost(config.imConfigs.get(0).imHost);
                            SdkSettings.getInstance().setPort(config.imConfigs.get(0).imPort);
                        }
                    }
                    if (config.bizConfigs != null) {
                        // The first biz entry becomes the channel, which HostRotator returns when
                        // it has no hosts.
                        SdkSettings.getInstance().setChannel(config.bizConfigs.get(0));
                    }

                    EnvConfigManager.getInstance().applyBackupHosts(config.imConfigs, config.bizConfigs);

                    EnvConfigManager.getInstance().saveConfig(config);
                }

                // Logged even when the load failed, as "fail".
                appendLog(String.format("config_get :%s", config != null ? config.toString() : "fail"));
                String host = SdkSettings.getInstance().getHost();
                int port = SdkSettings.getInstance().getPort();
                reportProgress(0, 0.7);
                // Uses whatever host and port are stored now, new or old. With no usable host, DNS
                // and IM checks are skipped.
                if (TextUtils.isEmpty(host) || port < 0) {
                    DiagnoseManager.this.step = DiagnoseStep.UPLOAD_REPORT;
                    uploadReport();
                } else {
                    DiagnoseManager.this.step = DiagnoseStep.CHECK_IP;
                    resolveHost(host, port);
                }
            }
        });
    }

    /**
     * Reads host and port before queueing, so the test uses the values current when the stage
     * starts.
     */
    private void checkImServer() {
        if (!diagnosing || step != DiagnoseStep.CHECK_IM) return;

        final String host = SdkSettings.getInstance().getHost();
        final int port = SdkSettings.getInstance().getPort();

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Per the codes listed below, a positive value is the round-trip latency and means
                // both connect and echo worked.
                long latency = NetworkCheckManager.testImServerAccessible(host, String.valueOf(port), 3 * 1000);
                if (!DiagnoseManager.this.diagnosing || DiagnoseManager.this.step != DiagnoseStep.CHECK_IM) {
                    AppLogger.log("checkImServerConnection fail,enablediag=" + diagnosing);
                    return;
                }

                // -1: echo could not be sent, -2: no echo response, 0: socket connect failed
                if (latency == -1) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", host, port));
                    appendLog(String.format(Locale.getDefault(), "send_echo failed, proto:%d ", SdkSettings.getInstance().getProtoVersionCode()));
                } else if (latency == -2) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", host, port));
                    appendLog(String.format(Locale.getDefault(), "send_echo ok,receive response fail, proto:%d ", SdkSettings.getInstance().getProtoVersionCode()));
                } else if (latency == 0) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect fail, ip: %s ,port:%d", host, port));
                } else {
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", host, port));
                    appendLog(String.format(Locale.getDefault(), "send_echo ok,receive response ok,proto:%d", SdkSettings.getInstance().getProtoVersionCode()));
                }


                // Every outcome, including failures, moves on to upload so the log is always
                // reported.
                DiagnoseManager.this.step = DiagnoseStep.UPLOAD_REPORT;
                reportProgress(0, 0.9);
                uploadReport();
            }
        });
    }

    private void uploadReport() {
        if (!diagnosing || step != DiagnoseStep.UPLOAD_REPORT) {
            AppLogger.log("uploadDiagnoseReport fail,enablediag=" + diagnosing);
            return;
        }

        // Cleared before the network call so a second call hits the guard above and cannot upload
        // twice.
        DiagnoseManager.this.step = DiagnoseStep.NONE;
        Response response = null;
        try {
            String info = logBuffer.toString();
            // The log is sent as UTF-8 bytes encoded in Base64; the same string goes into the
            // signature.
            String base64InfoStr = new String(Base64.encode(info.getBytes("utf-8"), Base64.DEFAULT), "utf-8");
            JSONObject jobj = new JSONObject();
            int accessType = AccessManager.getInstance().getAccessType();
            jobj.put("accessType", accessType);
            // Needs a logged-in user. Otherwise the exception is caught below and reported as a
            // failure.
            long uid = UserSession.getInstance().getUser().userId;
            jobj.put("uid", uid);
            long timestamp = System.currentTimeMillis() / 1000;
            jobj.put("timestamp", timestamp);
            int version = 4006045;
            jobj.put("version", String.valueOf(version));
            jobj.put("info", base64InfoStr);
            // The signature covers the fixed prefix followed by accessType, uid, timestamp in
            // seconds, version and the Base64 log, in that order; the receiver must join them the
            // same way.
            String signature = HashUtil.hash("YOUR_DIAG_SIGN_SALT" + String.valueOf(accessType) + String.valueOf(uid) + String.valueOf(timestamp) + String.valueOf(version) + base64InfoStr);
            jobj.put("signature", signature);
            Request request = new Request.Builder().url(reportUrl)
                    .post(RequestBody.create(MediaType.parse("application/json"), jobj.toString())).build();
            // Blocking call, so this must stay off the main thread, as the background stages
            // ensure.
            response = HttpClientHolder.getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                byte[] bytes = response.body().bytes();
                String responseStr = new String(bytes, "utf-8");
                AppLogger.log("uploadDiagnoseReport response:" + responseStr);
                JSONObject responseJson = new JSONObject(responseStr);
                String ret = responseJson.optString("ret");
                // An HTTP success still fails unless the body's ret is "ok". On failure, the
                // body's data text becomes the description.
                if ("ok".equals(ret)) {
                    reportProgress(1, 1.0);
                } else {
                    reportProgress(-1, 0.0, responseJson.optString("data"));
                }
            } else {

                reportProgress(-1, 0.0, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportProgress(-1, 0.0, "");
            AppLogger.log("uploadDiagnoseReport error:" + e.getMessage());
        } finally {
            // The body is closed in every path once a response exists.
            if (response != null) {
                IoUtils.closeQuietly(response.body());
            }
        }
        // Runs after success and failure alike, ending the run and resuming the engine.
        reset();
    }

    public void reset() {
        // A second call, or a call while idle, does nothing.
        if (!this.diagnosing) return;
        this.diagnosing = false;
        if (logBuffer.length() > 0) {
            logBuffer.delete(0, logBuffer.length());
        }
        this.step = DiagnoseStep.NONE;

        // The pending-host cleanup and resume run on the executor, after the flag is already
        // false, so in-flight tasks stop at their next check.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingHosts) {
                    pendingHosts.clear();
                    reachableConfCount = 0;
                }

                LilithChatInternal.resume();
            }
        });


    }

    /**
     * Only runs when step is CHECK_IP; the caller sets it just before the call.
     */
    private void resolveHost(final String host, final int port) {
        if (!diagnosing || step != DiagnoseStep.CHECK_IP) {
            AppLogger.log("checkImServerNetworkAddress fail,enablediag=" + diagnosing);
            return;
        }

        try {
            // Blocking DNS lookup. A failure jumps to the catch, which logs it and uploads the
            // report.
            InetAddress address = InetAddress.getByName(host);
            appendLog(String.format("config_dns_parse host: %s ,ip:%s ", host, address.getHostAddress()));
            reportProgress(0, 0.8);
            if (TextUtils.isEmpty(address.getHostAddress())) {
                return;
            }
            // A resolved address moves on to the socket and echo test.
            step = DiagnoseStep.CHECK_IM;
            checkImServer();
        } catch (Exception e) {
            e.printStackTrace();
            step = DiagnoseStep.UPLOAD_REPORT;
            appendLog(String.format(Locale.getDefault(), "config_dns_parse fail,host: %s,port:%d", host, port));
            uploadReport();
        }

    }

    private void reportProgress(int status, double progress) {
        reportProgress(status, progress, "");
    }

    /**
     * Posts to DIAGNOSE_UPLOAD_PROGRESS_CHANGED. Status is 0 while running, 1 after an accepted
     * upload and -1 on failure, and the description is added only when non-empty.
     */
    private void reportProgress(int status, double progress, String description) {
        WritableMap result = RNMapFactory.createMap();

        try {
            result.putInt("status", status);
            result.putDouble("progress", progress);
            if (!TextUtils.isEmpty(description)) {
                result.putString("despcription", description);
            }
            MessageDispatcher.getInstance().post(Message2.MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED, result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts a run unless one is active. The checks then proceed on the background executor.
     */
    public void startDiagnose() {
        // The check and set are locked together, so only one of two concurrent callers starts a
        // run.
        synchronized (this) {
            if (diagnosing) {
                return;
            }
            diagnosing = true;
        }

        // Clears text left from an earlier run before writing the header.
        if (logBuffer.length() > 0) {
            logBuffer.delete(0, logBuffer.length());
        }
        logBuffer.append("==== diagnose start==== ");
        // Header fields are best effort. An exception, such as no logged-in user, skips the rest
        // of the header but the run still starts.
        try {
            logBuffer.append(String.format(Locale.getDefault(), "user:%d,platform:android,os:%s,model:%s,", UserSession.getInstance().getUser().userId, DeviceProfile.getOsVersion(), DeviceProfile.getDeviceModel()));
            logBuffer.append(NetworkUtils.getNetworkInfoString(LilithChatInternal.getContext()));

            WritableMap sizeInfo = ViewEventEmitter.getContainerSizeMap();
            if (sizeInfo != null) {
                logBuffer.append(String.format(Locale.getDefault(), " width:%d,height:%d,scale:%.3f,fontscale:%.3f,densityDpi:%d  ",
                        sizeInfo.getInt("width"), sizeInfo.getInt("height"), sizeInfo.getDouble("scale"), sizeInfo.getDouble("fontScale"),
                        sizeInfo.getInt("densityDpi")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The engine is stopped before any check, and step is set to CHECK_CONF before
        // checkConfServers, whose tasks require it.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LilithChatInternal.stop();
                DiagnoseManager.this.diagnosing = true;
                DiagnoseManager.this.step = DiagnoseStep.CHECK_CONF;

                checkConfServers();
            }
        });


    }

    /**
     * Adds a timestamped entry to the report. Nothing is recorded outside a run, so stages that
     * already ended are dropped.
     */
    public void appendLog(String info) {
        if (!diagnosing) return;
        String str = String.format("%s %s ", DateUtils.formatDateTime(System.currentTimeMillis()), info);
        logBuffer.append(str);
    }

}
