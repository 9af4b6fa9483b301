/*
 * Runs the periodic log upload. report stores a log line in the database; a timer task later reads
 * the newest stored records, sends them as one gzipped batch, and deletes them once the server
 * answers ok. start and stop control the timer on a lazily created singleton, and records saved
 * while it is stopped stay in the database.
 */
package sh.lilith.lilithchat.sdk.logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

import org.json.JSONObject;

import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.IoUtils;

public class LoggerManager {

    /** Where batches go; a setting, so a run can point it at another server. */
    static String reportUrl = "https://logger.example:11080/log/im_client_log";

    /**
     * Both fields are null while stopped; start creates them, and stop cancels and clears them.
     */
    Timer timer;
    ReportTask reportTask;

    private static volatile LoggerManager instance;

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static LoggerManager getInstance() {
        if (instance == null) {
            synchronized (LoggerManager.class) {
                if (instance == null) {
                    instance = new LoggerManager();
                }
            }
        }
        return instance;
    }

    /**
     * 服务启动后，每30秒运行一次日志上报任务
     */
    public void start() {
        // Calling start while already running does nothing. stop nulls both fields because a
        // cancelled Timer cannot schedule new tasks, so a later start needs a fresh one.
        if (timer == null) {
            timer = new Timer("im_report_timer");
        }

        if (reportTask == null) {
            reportTask = new ReportTask(10);
            // The first run comes 30000 ms after start, then one run every 30000 ms, each sending
            // up to 10 records.
            timer.schedule(reportTask, 30000L, 30000L);
        }
    }

    /**
     * 停止日志上报服务
     */
    public void stop() {
        try {
            if (reportTask != null) {
                reportTask.cancel();
                reportTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the log; it is sent on a later timer run. Returns false when the database is not
     * ready or log is empty.
     */
    public boolean report(String log) {
        return LogItemDao.saveItem(System.currentTimeMillis(), log);
    }

    private final class ReportTask extends TimerTask {

        private int batchSize;

        ReportTask(int batchSize) {
            super();
            this.batchSize = batchSize;
        }

        /**
         * Reads up to batchSize records, builds the body, and posts it gzipped with up to 3
         * retries. Records are deleted only when the response is successful and its body contains
         * ok. On any other outcome they stay for the next run, so they may be sent again.
         */
        public void sendBatch(int batchSize, boolean newest) {
            List<LogItem> items = null;
            try {
                if (newest) {
                    items = LogItemDao.getNewestItems(batchSize);
                } else {
                    items = LogItemDao.getOldestItems(batchSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (items == null || items.isEmpty()) {
                return;
            }
            AppLogger.info("LoggerManager", "Begin sending report items, count = " + items.size());
            LogItem.LogBatch batch = new LogItem.LogBatch(LilithChatInternal.getContext()).addItems(items);
            JSONObject jsonObject = batch.buildJson(null);
            if (jsonObject == null) {
                return;
            }
            URL url = null;
            try {
                url = new URL(reportUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url == null) {
                return;
            }

            Response response = null;
            try {
                response = LogUploader.post2(url, jsonObject.toString(), null, true, 3);
                if (response != null && response.isSuccessful()) {
                    try {
                        String content = response.body().string();
                        if (content != null && content.contains("ok")) {
                            LogItemDao.deleteItems(batch.getItemIds());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // Closes the body on every path, including after it has been read.
                if (response != null) {
                    IoUtils.closeQuietly(response.body());
                }
            }
        }

        @Override
        public void run() {
            // Each run sends the newest records first, so when more than 10 are stored, older ones
            // wait until newer ones have been cleared.
            sendBatch(batchSize, true);
        }
    }

}
