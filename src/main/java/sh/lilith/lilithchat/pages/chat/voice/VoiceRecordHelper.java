/*
 * Drives press-to-speak recording: a press starts the recorder on a serial action queue and shows
 * the record panel, and a 60-second timer ends the press as if it were released. A release either
 * drops the clip or lets the recorder encode it. When encoding completes, the clip is measured.
 * Clips under a second are deleted with a too-short hint; longer ones are uploaded, moved into the
 * voice download cache under the returned URL and reported with a whole-second length. The touch
 * callbacks, the timer and the start-failure path all reach onPressStart and onPressEnd on the
 * main thread.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.core.thread.ActionQueueThread;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.voice.VoiceRecorder2;
import sh.lilith.lilithchat.pages.chat.voice.ui.ContinuousButton;
import sh.lilith.lilithchat.pages.chat.voice.ui.VoiceRecordView;
import sh.lilith.lilithchat.session.UserSession;
import sh.lilith.lilithchat.upload.OssPathUtil;
import sh.lilith.lilithchat.upload.UploadCallback;

/**
 * Press to speak on the chat page: recording runs while the button is held (60 seconds at most);
 * releasing it uploads the clip and hands its URL and length in seconds to the listener, while
 * releasing away from the button drops it. Clips under a second are not sent. A restricted
 * target (one that blocked the user) gets no recording.
 */
public class VoiceRecordHelper implements ContinuousButton.TouchListener, VoiceRecorder2.RecordListener {

    public interface VoiceRecordListener {
        void onRecordFinish(String voiceUrl, int duration);
    }

    /**
     * In milliseconds; it also caps the reported length at MAX_DURATION / 1000 = 60 seconds.
     */
    private static final long MAX_DURATION = 60000;
    private static final int MIN_DURATION = 1000;

    /**
     * Set from outside; when true, a press only shows a toast and no recording starts.
     */
    public boolean restrictedTarget;

    private final Context context;
    private final VoiceRecordView recordView;
    private final VoiceRecorder2 recorder = new VoiceRecorder2(this);
    /** Recorder start and stop run here in order, off the main thread. */
    private final ActionQueueThread actionQueue = new ActionQueueThread("VoiceRecordHelper");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VoiceRecordListener listener;
    private boolean recording;
    /** The file being recorded; used on the action queue only. */
    private String recordPath;

    /**
     * Fires 60 s after a press starts and ends it as a release on the button, so the clip is kept
     * rather than dropped.
     */
    private final Runnable timeLimit = new Runnable() {
        @Override
        public void run() {
            onPressEnd(false);
        }
    };
    private final Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            recordView.dismiss();
        }
    };

    public VoiceRecordHelper(Context context, VoiceRecordView recordView, int msgType, long targetId) {
        this.context = context;
        this.recordView = recordView;
        actionQueue.start();
    }

    public void setVoiceRecordListener(VoiceRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPressStart() {
        // A second press while recording is ignored, so onPressStart and onPressEnd stay paired.
        if (recording) {
            return;
        }
        if (restrictedTarget) {
            ToastUtils.show(context.getString(R.string.lilithchat_sdk_blacklist_cant_send_msg2));
            return;
        }
        // Stops any voice being played, both the helper's own player and the chat rows'.
        VoicePlayHelper.getInstance().stopAll();
        recording = true;
        // Named by the current time in milliseconds, so each press gets a new file.
        final String path = FileUtils.getAppSubDir(context, "cache/audlocal").getAbsolutePath()
                + File.separator + System.currentTimeMillis();
        actionQueue.post(new Runnable() {
            @Override
            public void run() {
                recordPath = path;
                // If the recorder cannot start, the press is ended as cancelled back on the main
                // thread, which clears the flag and the timer and hides the panel.
                if (!recorder.startRecord(true, path)) {
                    ToastUtils.show(context.getString(R.string.lilithchat_sdk_voice_record_failed));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPressEnd(true);
                        }
                    });
                }
            }
        });
        // Cancels a pending hide left from an earlier too-short hint, so it cannot hide this new
        // panel.
        mainHandler.removeCallbacks(dismiss);
        recordView.show();
        mainHandler.postDelayed(timeLimit, MAX_DURATION);
    }

    @Override
    public void onPressMove(boolean outside) {
        if (recording) {
            recordView.setCancelMode(outside);
        }
    }

    @Override
    public void onPressEnd(final boolean cancelled) {
        if (!recording) {
            return;
        }
        recording = false;
        mainHandler.removeCallbacks(timeLimit);
        // A kept recording leaves the panel up; onEncodeComplete later hides it or swaps in the
        // too-short hint.
        if (cancelled) {
            recordView.dismiss();
        }
        actionQueue.post(new Runnable() {
            @Override
            public void run() {
                recorder.stopRecord(cancelled);
            }
        });
    }

    /** On the action queue, once a kept recording is written. */
    @Override
    public void onEncodeComplete(long length) {
        final File file = new File(recordPath);
        int millis = VoicePlayHelper.getInstance().getVoiceDuration(file.getPath());
        // Example: 800 ms is deleted; 1499 ms rounds to 1 second and 59600 ms to 60, and any
        // result is capped at 60.
        if (millis < MIN_DURATION) {
            file.delete();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    recordView.showTooShort();
                    mainHandler.postDelayed(dismiss, 1000);
                }
            });
            return;
        }
        mainHandler.post(dismiss);
        final int seconds = (int) Math.min(MAX_DURATION / 1000, Math.round(millis / 1000.0));
        String key = OssPathUtil.buildDefaultPath(UserSession.getInstance().getUser().userId);
        OssPathUtil.uploadFile(key, file, new UploadCallback() {
            @Override
            public void onComplete(boolean ok, final String url) {
                // On a failed upload the local clip is deleted and nothing reaches the listener.
                if (!ok) {
                    file.delete();
                    ToastUtils.show(context.getString(R.string.lilithchat_sdk_failed_to_send_message));
                    return;
                }
                // kept where the voice rows look for the URL's file, so it plays without a download
                file.renameTo(new File(VoiceDownloader.getLocalPath(context, url)));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRecordFinish(url, seconds);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRecordVolumeChange(final int volume) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recordView.setVolume(volume);
            }
        });
    }

    /** Drops a recording still running and ends the action queue. */
    public void release() {
        // Does nothing when no recording is running, since onPressEnd returns early then.
        onPressEnd(true);
        mainHandler.removeCallbacks(dismiss);
        actionQueue.quit();
    }
}
