/*
 * Singleton that runs push-to-talk voice recording for the React Native chat screen and reports
 * each stage to JavaScript as an event with an integer type and optional data. init must run
 * first, as it sets the context, recorder, audio and vibrator services and permission helper used
 * elsewhere. startRecord mutes music, vibrates and requests the microphone. A grant runs
 * checkAndStartRecord on a dedicated queue thread, and success starts a 60-second timer on the
 * main thread. endRecord sends, cancels or interrupts by elapsed time, and the recorder's encode
 * callback ends in handleEncodeResult, which emits path and seconds and clears per-recording
 * state.
 */
package sh.lilith.lilithchat.react.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.lang.ref.WeakReference;

import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.core.thread.ActionQueueThread;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.voice.VoiceRecorder2;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayHelper;
import sh.lilith.lilithchat.pages.chat.voice.VoiceRecordHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.sdk.StringResources;

public class VoiceRecordManager extends RNBaseEventEmitter
        implements VoiceRecorder2.RecordListener, PermissionHost {

    private static final VoiceRecordManager INSTANCE = new VoiceRecordManager();

    /**
     * Held weakly so the singleton does not keep the context alive once it is otherwise released.
     */
    private WeakReference<Context> contextRef;

    private VoiceRecorder2 voiceRecorder;

    private RecordCountdownTimer recordTimer;
    /**
     * Wall-clock start of the current recording. A value of 0 means no timer is running, which
     * endRecord reads as a recording that never got going.
     */
    private long startTime = 0l;
    private long duration = 0l;

    private int volumeCounter = 0;    //音量回调节流：每11次回调只通知一次
    private AudioManager audioManager;
    private Vibrator vibrator;
    /**
     * Lazily created worker thread that recorder start and stop work is posted to, keeping that
     * work off the main thread.
     */
    private ActionQueueThread actionQueue;
    private String voicePath;
    /**
     * Set when a recording is stopped for sending, and cleared in handleEncodeResult or by
     * cancelRecording. While it is set, startRecord refuses to begin.
     */
    private boolean recording = false;

    private PermissionHost.PermissionRequester permissionHelper;

    private VoiceRecordManager() {
        // empty constructor
    }

    /**
     * Cancels any running countdown and zeroes startTime, so a later endRecord treats the
     * recording as not started unless startTimer runs again.
     */
    private void resetTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        startTime = 0l;
    }

    /**
     * Unmutes music at once. Then, on the queue thread, it clears the recording flag and calls
     * stopRecord with true, the same argument interruptRecording uses, while stopRecording passes
     * false.
     */
    private void cancelRecording() {
        unmuteAudio();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                recording = false;
                voiceRecorder.stopRecord(true);
            }
        });
    }

    /**
     * Sets recording right away on the calling thread, so startRecord is blocked even before the
     * queued stop runs.
     */
    private void sendRecording() {
        stopRecording();
        recording = true;
    }

    private ActionQueueThread getActionQueue() {
        if (null == actionQueue) {
            synchronized (VoiceRecordHelper.class) {
                if (null == actionQueue) {
                    actionQueue = new ActionQueueThread("VoiceRecordActionQueue");
                    actionQueue.start();
                }
            }
        }
        return actionQueue;
    }

    public static VoiceRecordManager getInstance() {
        return INSTANCE;
    }

    private int getVoiceDuration() {
        return VoicePlayHelper.getInstance().getVoiceDuration(voicePath);
    }

    /**
     * Runs on the action queue. Fails with a message when the context is gone or RECORD_AUDIO is
     * not granted, and emits event 3 when the path is null. Otherwise it emits event 2 and starts
     * the recorder on a fresh path, returning true only if the start succeeds.
     */
    private Pair<Boolean, String> checkAndStartRecord() {
        Context context = contextRef.get();
        if (context == null || context.checkCallingOrSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return new Pair<Boolean, String>(false, "没有录音权限");
        }

        this.voicePath = createVoiceFilePath();
        if (this.voicePath == null) {
            sendEvent(3, null);
            return new Pair<Boolean, String>(false, "创建录音缓存失败");
        }

        sendEvent(2, null);
        if (!this.voiceRecorder.startRecord(true, this.voicePath)) {
            String errMsg = StringResources.getString("record_tips_fail");
            return new Pair<Boolean, String>(false, errMsg);
        } else {
            Logger.log("init voice recorder ok ... ");
            return new Pair<Boolean, String>(true, null);
        }
    }

    /**
     * Used when endRecord is called before the timer started. It stops the recorder on the queue
     * thread, then resets the timer and emits event 6 back on the main thread.
     */
    private void interruptRecording() {
        unmuteAudio();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                VoiceRecordManager.this.voiceRecorder.stopRecord(true);
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        resetTimer();
                        sendEvent(6, null);
                    }
                });
            }
        });
    }

    private void unmuteAudio() {
        VoicePlayHelper.getInstance().setStreamMute(audioManager, AudioManager.STREAM_MUSIC, false);
    }

    private void muteAudio() {
        VoicePlayHelper.getInstance().setStreamMute(audioManager, AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Replaces any earlier timer with one running 60 seconds in 1-second ticks, and records the
     * start time after starting it.
     */
    private void startTimer() {
        resetTimer();
        recordTimer = new RecordCountdownTimer(60000, 1000);
        recordTimer.start();
        startTime = System.currentTimeMillis();
    }

    private void stopRecording() {
        unmuteAudio();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                recording = true;
                voiceRecorder.stopRecord(false);
            }
        });
    }

    /**
     * Returns the stored context only when it is an Activity; an application context or a cleared
     * reference gives null.
     */
    @Override
    public Activity getOwnerActivity() {
        if (this.contextRef.get() instanceof Activity) {
            return (Activity) this.contextRef.get();
        }
        return null;
    }

    /**
     * A length of 100 or less is passed on as -1, meaning failure. Longer output gets its duration
     * from VoicePlayHelper, and handleEncodeResult then runs on the main thread.
     */
    @Override
    public void onEncodeComplete(long length) {
        Logger.log("voice encode complete ... >>> " + length);

        int voiceLength = -1;
        if (length > 100) {
            voiceLength = VoiceRecordManager.this.getVoiceDuration();
        }
        final int voiceLength0 = voiceLength;
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VoiceRecordManager.this.handleEncodeResult(voiceLength0);
            }
        });
    }

    /**
     * The counter climbs from 0 to 10, and the call that finds it at 10 resets it and emits event
     * 7 with the volume on the main thread.
     */
    @Override
    public void onRecordVolumeChange(final int volume) {
        if (this.volumeCounter < 10) {
            this.volumeCounter++;
        } else {
            this.volumeCounter = 0;
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    VoiceRecordManager.this.sendEvent(7, volume);
                }
            });

        }
    }

    /**
     * Handles only request 4001. A grant goes straight on to checking and starting the recorder. A
     * denial shows the microphone snackbar, whose action opens settings with request code 4002.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, boolean firstTime, boolean explicitDenied) {
        if (requestCode == 4001) {
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestRecordPermission();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                AppUtils2.showMicPermissionSnackbar(getOwnerActivity(), firstTime, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionHelper.openSettings(4002);

                    }
                });
            }
        }
    }

    /**
     * Supplies the explanation text for request 4001 and null for any other code.
     */
    @Override
    public String onShowRationalDialog(int requestCode, String[] permission) {
        String message = null;
        switch (requestCode) {
            case 4001:
                message = StringResources.getString("extension_menu_voice_msg_permission_explain");
                break;
        }
        return message;
    }

    private void requestRecordPermission() {
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, String> result = VoiceRecordManager.this.checkAndStartRecord();
                VoiceRecordManager.this.notifyPermissionResult(result);
            }
        });
    }

    /**
     * Builds a path under the app's cache/audlocal directory, with the current time in
     * milliseconds as the file name, so each recording gets a new name unless two start within the
     * same millisecond.
     */
    protected String createVoiceFilePath() {
        return FileUtils.getAppSubDir(this.contextRef.get(), "cache/audlocal").getAbsolutePath() +
                File.separator + System.currentTimeMillis();
    }

    public void stopActionQueue() {
        if (actionQueue != null) {
            actionQueue.quit();
        }
    }

    public boolean isVoicePlaying() {
        return VoicePlayHelper.getInstance().isPlaying();
    }

    /**
     * Refuses with a toast when external storage is unmounted or a previous recording is still
     * being sent. Otherwise it emits events 1 and 5 around stopping all playback, mutes music,
     * vibrates for 40 ms and asks for RECORD_AUDIO under request 4001. Recording itself begins
     * only from the permission callback.
     */
    public void startRecord() {
        if (!FileUtils.isExternalStorageMounted()) {
            ToastUtils.show("插入SD卡后方可录音");
            return;
        }

        if (recording) {
            ToastUtils.show("正在发送语音，请稍等...");
            return;
        }

        sendEvent(1, null);

        Logger.log("starting voice record ... ");
        // 停止所有语音播放
        VoicePlayHelper.getInstance().stopAll();

        sendEvent(5, null);

        muteAudio();
        vibrator.vibrate(40);

        permissionHelper.requestPermissions(4001, new String[] {Manifest.permission.RECORD_AUDIO});
    }

    public void stopVoicePlayback() {
        VoicePlayHelper.getInstance().stopAll();
    }

    /**
     * Each call builds a new recorder and registers a new permission helper. The audio and
     * vibrator services are fetched only when the context is non-null.
     */
    public void init(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        voiceRecorder = new VoiceRecorder2(this);

        if (contextRef != null && contextRef.get() != null) {
            audioManager = (AudioManager) contextRef.get().getSystemService(Context.AUDIO_SERVICE);
            vibrator = (Vibrator) contextRef.get().getSystemService(Context.VIBRATOR_SERVICE);
        }

        permissionHelper = new PermissionHost.PermissionRequester(this);
        permissionHelper.register();
    }

    /**
     * With send true and a running timer, a recording under 1000 ms is cancelled and reported as
     * event 6, and a longer one is stopped for sending: 800 ms cancels, 1500 ms sends. With no
     * timer the recording is interrupted and the method returns early, since interruptRecording
     * resets the timer itself. With send false the recording is cancelled.
     */
    public void endRecord(boolean send) {
        if (send) {
            if (startTime != 0) {
                Logger.log("end voice record ... ");
                this.duration = System.currentTimeMillis() - startTime;

                if (this.duration < 1000) {
                    // 小于1秒
                    cancelRecording();
                    sendEvent(6, null);
                } else {
                    sendRecording();
                }
            } else {
                Logger.log("interrupt voice record ... ");
                interruptRecording();
                return;
            }
        } else {
            cancelRecording();
        }
        resetTimer();
    }

    /**
     * Plays from the local copy when the file exists; otherwise downloads to that path first and
     * plays on completion. Download progress and errors are ignored, so a failed download plays
     * nothing.
     */
    public void playVoice(ReadableMap data) {
        final ChatMessage message = new ChatMessage();
        message.build(data);

        String url = message.content;
        final String path = VoiceDownloader.getLocalPath(contextRef.get(), url);

        File file = new File(path);
        if (file.exists()) {
            VoicePlayHelper.getInstance().play(message, path);
        } else {
            VoiceDownloader.download(url, path, new VoiceDownloader.ProgressListener() {
                @Override
                public void onComplete() {
                    VoicePlayHelper.getInstance().play(message, path);
                }

                @Override
                public void onProgressUpdate(int p) {
                    // do nothing
                }

                @Override
                public void onError() {
                    // do nothing
                }
            });
        }
    }

    /**
     * Does nothing while the emitter is inactive. Integer data is sent as an int, while Long and
     * Float are widened to double because the bridge map has no such types. Data of any other type
     * is left out.
     */
    public void sendEvent(int event, Object data) {
        if (!isActive()) { return; }

        WritableMap params = RNMapFactory.createMap();
        if (params != null) {
            params.putInt("type", event);
            if (data != null) {
                if (data instanceof WritableMap)
                    params.putMap("data", (WritableMap) data);
                else if (data instanceof  String)
                    params.putString("data", (String) data);
                else if (data instanceof Integer)
                    params.putInt("data", (Integer) data);
                else if (data instanceof Double)
                    params.putDouble("data", (Double) data);
                else if (data instanceof Long)
                    params.putDouble("data", (Long) data);
                else if (data instanceof Float)
                    params.putDouble("data", (Float) data);
            }
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCRNAudioRecordManagerListener", params);
    }

    /**
     * Back on the main thread, success starts the countdown. Failure emits event 3 with the
     * message and also toasts it when the context is still alive.
     */
    private void notifyPermissionResult(final Pair<Boolean, String> result) {
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (result.first) {
                    startTimer();
                } else {
                    VoiceRecordManager.this.sendEvent(3, result.second);

                    Context context = VoiceRecordManager.this.contextRef.get();
                    if (context != null) {
                        Toast.makeText(context, result.second, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Reports the encoded recording, then clears path, flag and duration whatever the outcome.
     * Milliseconds are rounded to seconds and capped at 60: 1499 gives 1, 61400 gives 60, and 400
     * rounds to 0, which is reported as event 6 instead of being sent.
     */
    private void handleEncodeResult(int voiceLength) {
        if (voiceLength == -1) {
            ToastUtils.show(StringResources.getString("record_tips_fail"));
        } else {
            int length = (int) Math.round(voiceLength / 1000.0);
            length = (length * 1000) > 60000 ? 60 : length;
            if (length == 0) {
                sendEvent(6, null);
            } else {
                WritableMap data = RNMapFactory.createMap();
                if (data != null) {
                    data.putString("path", voicePath);
                    data.putInt("duration", length);
                    sendEvent(4, data);
                }
            }
        }

        this.voicePath = null;
        this.recording = false;
        this.duration = 0L;
    }

    /**
     * Counts down 60 seconds with no per-tick work. On finish it only stores the time elapsed
     * since startTime into duration.
     */
    private class RecordCountdownTimer extends CountDownTimer {

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // do nothing
        }

        @Override
        public void onFinish() {
            VoiceRecordManager.this.duration = System.currentTimeMillis() - VoiceRecordManager.this.startTime;
        }
    }
}
