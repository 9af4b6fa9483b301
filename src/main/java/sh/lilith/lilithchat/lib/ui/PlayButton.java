package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The play/stop button of a voice or video message; selected while playing. Its tag holds the
 * message's play state.
 */
public class PlayButton extends ImageView {
    public PlayButton(Context context) {
        super(context);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlaying(boolean playing) {
        setSelected(playing);
    }

    public boolean isPlaying() {
        return isSelected();
    }

    /** Back to the stopped look. */
    public void reset() {
        setPlaying(false);
        setImageLevel(0);
    }
}
