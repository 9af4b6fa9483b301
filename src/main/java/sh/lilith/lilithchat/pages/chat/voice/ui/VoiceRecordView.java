package sh.lilith.lilithchat.pages.chat.voice.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import sh.lilith.lilithchat.R;

/**
 * The panel shown over the chat list while recording: the microphone's volume and a hint
 * (slide away to cancel, release to cancel, too short). It joins its parent when first shown.
 */
public class VoiceRecordView {

    private final ViewGroup parent;
    private final View view;
    private final ProgressBar volumeBar;
    private final TextView tipView;

    public VoiceRecordView(ViewGroup parent) {
        this.parent = parent;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lilithchat_sdk_voice_record_view, parent, false);
        volumeBar = (ProgressBar) view.findViewById(R.id.lilithchat_sdk_pb_record_volume);
        tipView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_record_tip);
    }

    public void show() {
        if (view.getParent() == null) {
            parent.addView(view);
        }
        volumeBar.setProgress(0);
        setCancelMode(false);
        view.setVisibility(View.VISIBLE);
    }

    public void setCancelMode(boolean cancel) {
        tipView.setText(cancel ? R.string.lilithchat_sdk_voice_release_to_cancel
                : R.string.lilithchat_sdk_voice_slide_to_cancel);
    }

    /** Volume from 0 to 100. */
    public void setVolume(int volume) {
        volumeBar.setProgress(volume);
    }

    public void showTooShort() {
        tipView.setText(R.string.lilithchat_sdk_voice_too_short);
    }

    public void dismiss() {
        view.setVisibility(View.GONE);
    }
}
