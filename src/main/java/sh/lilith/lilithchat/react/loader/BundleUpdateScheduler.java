package sh.lilith.lilithchat.react.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.common.http.HttpClientHolder;
import sh.lilith.lilithchat.lib.downloader.DownloadManager2;
import sh.lilith.lilithchat.lib.downloader.DownloadTask;

/**
 * Asks the bundle update server whether a newer bundle than the running one exists, posting the
 * device facts the loader gathered. The answer ({"version", "url", "md5", ...}) names the zip;
 * it is downloaded to files/llh_chat_js_download/lilithchat.android.zip with the answer as
 * meta.json beside it, and the next load unpacks it. A check that failed for want of network runs
 * again when the network returns, while the receiver is registered.
 */
class BundleUpdateScheduler {

    /** The update server; the host sets it. Without it no check runs. */
    static volatile String updateUrl;

    private volatile Context context;
    private volatile JSONObject pending;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            JSONObject info = pending;
            if (info != null) {
                schedule(info);
            }
        }
    };

    BundleUpdateScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    synchronized void registerReceiver() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    synchronized void unregisterReceiver() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    void schedule(final JSONObject deviceInfo) {
        final String url = updateUrl;
        if (url == null) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                check(url, deviceInfo);
            }
        });
    }

    private void check(String url, JSONObject deviceInfo) {
        JSONObject answer;
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), deviceInfo.toString())).build();
        try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
            pending = null;
            if (!response.isSuccessful()) {
                return;
            }
            answer = new JSONObject(response.body().string());
        } catch (IOException e) {
            pending = deviceInfo;
            return;
        } catch (JSONException e) {
            return;
        }
        String zipUrl = answer.optString("url", null);
        if (zipUrl == null || !isNewer(answer.optString("version"), deviceInfo.optString("version"))) {
            return;
        }
        final File dir = new File(context.getFilesDir(), "llh_chat_js_download");
        dir.mkdirs();
        final File zip = new File(dir, "lilithchat.android.zip");
        zip.delete();
        final JSONObject meta = answer;
        DownloadManager2.getInstance().init(context);
        DownloadManager2.getInstance().enqueue(new DownloadTask(zipUrl, zip, answer.optString("md5", null),
                new DownloadTask.DownloadListener() {
                    @Override
                    public void onProgress(DownloadTask task, long downloadedBytes, long totalBytes) {
                    }

                    @Override
                    public void onFinished(DownloadTask task, DownloadTask.DownloadResult result) {
                        if (result.isSuccess()) {
                            JsonFileUtils.writeJsonFile(meta, new File(dir, "meta.json"));
                        } else {
                            zip.delete();
                        }
                    }
                }));
    }

    private static boolean isNewer(String offered, String running) {
        try {
            return BundleVersion.parse(offered).compareTo(BundleVersion.parse(running)) > 0;
        } catch (IllegalArgumentException e) {
            // the running version is unknown (no meta): any valid offer is taken
            return running == null || running.length() == 0;
        }
    }
}
