package sh.lilith.lilithchat.pages.chat.voice;

import android.media.MediaPlayer;
import android.util.SparseArray;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import sh.lilith.lilithchat.lib.ui.PlayButton;

/**
 * Plays the voice rows of the chat page, one at a time, through a MediaPlayer. A tap fetches the
 * row's file when it is not cached yet, then plays it; a tap on the playing row stops it. When a
 * row finishes, the next row of the list plays on if it is an unread voice.
 */
public class VoicePlayControl {

    public interface PlayControlListener {
        /** The file is here: the row starts playing through {@link #play(PlayButton)}. */
        void onStartPlay(int totalDuration);

        void onComplete();

        void onError();
    }

    private static final int STATE_UNREAD = 1024;
    private static final VoicePlayControl INSTANCE = new VoicePlayControl();

    private final SparseArray<PlayControlListener> rowListeners = new SparseArray<PlayControlListener>();
    private ListView listView;
    private BaseAdapter adapter;

    private MediaPlayer player;
    /** The row being fetched or played, its button and listener. */
    private VoiceMessageState current;
    private PlayButton currentButton;
    private PlayControlListener currentListener;
    private boolean playingOn;

    public static VoicePlayControl getInstance() {
        return INSTANCE;
    }

    public void attach(ListView listView, BaseAdapter adapter) {
        this.listView = listView;
        this.adapter = adapter;
        rowListeners.clear();
    }

    /** The row at this adapter position; asked to play on when the row before it finishes. */
    public void attachListener(int position, PlayControlListener listener) {
        rowListeners.put(position, listener);
    }

    /** A row is bound: its button shows whether its message is the one playing. */
    public void bindControl(PlayButton button, int duration, PlayControlListener listener) {
        VoiceMessageState state = (VoiceMessageState) button.getTag();
        boolean here = current != null && state != null && state.message == current.message;
        if (here) {
            currentButton = button;
            currentListener = listener;
        } else if (button == currentButton) {
            currentButton = null;
        }
        button.setPlaying(here && player != null);
    }

    /** A tap on a row's button. */
    public void play(PlayButton button, boolean autoPlay, int duration, PlayControlListener listener) {
        VoiceMessageState state = (VoiceMessageState) button.getTag();
        if (state == null) {
            return;
        }
        boolean wasPlaying = player != null && current != null && current.message == state.message;
        stop();
        if (wasPlaying) {
            return;
        }
        state.autoPlay = autoPlay;
        start(button, state, listener);
    }

    private void start(final PlayButton button, final VoiceMessageState state, PlayControlListener listener) {
        current = state;
        currentButton = button;
        currentListener = listener;
        String path = VoiceDownloader.getLocalPath(button.getContext(), state.audioUrl);
        if (new File(path).exists()) {
            resume(button, state);
            return;
        }
        // a row that plays on is not waited for by its own listener, which starts only tapped rows
        VoiceDownloader.ProgressListener progress = listener instanceof VoiceDownloader.ProgressListener && !state.autoPlay
                ? (VoiceDownloader.ProgressListener) listener : new VoiceDownloader.ProgressListener() {
            @Override
            public void onComplete() {
                resume(button, state);
            }

            @Override
            public void onProgressUpdate(int p) {
            }

            @Override
            public void onError() {
                if (current == state) {
                    stop();
                }
            }
        };
        VoiceDownloader.download(state.audioUrl, path, progress);
    }

    /**
     * Goes on with the row's state: a row whose file has just been fetched starts playing; any
     * other row's button is brought back to what its state is.
     */
    public void resume(PlayButton button, VoiceMessageState state) {
        if (state != current || player != null) {
            button.setPlaying(state == current && player != null);
            return;
        }
        if (currentListener != null) {
            currentListener.onStartPlay(state.duration);
        } else {
            play(button);
        }
    }

    /** Plays the row's cached file now. */
    public void play(PlayButton button) {
        VoiceMessageState state = (VoiceMessageState) button.getTag();
        if (state == null) {
            return;
        }
        if (playingOn) {
            // the row after a finished one: only an unread voice plays on
            playingOn = false;
            if (state.message.getMessageState() != STATE_UNREAD) {
                return;
            }
            state.autoPlay = true;
            VoiceDisplayUtil.markAsPlayed(state.message);
            start(button, state, rowListeners.get(positionOf(button)));
            return;
        }
        if (state != current || player != null) {
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(VoiceDownloader.getLocalPath(button.getContext(), state.audioUrl));
            mp.prepare();
        } catch (IOException | RuntimeException e) {
            mp.release();
            finish(false);
            return;
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer done) {
                if (done == player) {
                    finish(true);
                }
            }
        });
        player = mp;
        currentButton = button;
        button.setPlaying(true);
        mp.start();
    }

    private void finish(boolean completed) {
        PlayControlListener listener = currentListener;
        int position = positionOf(currentButton);
        stop();
        if (listener == null) {
            return;
        }
        if (!completed) {
            listener.onError();
            return;
        }
        listener.onComplete();
        PlayControlListener next = rowListeners.get(position + 1);
        if (position >= 0 && next != null && adapter != null && position + 1 < adapter.getCount()) {
            playingOn = true;
            next.onStartPlay(0);
            playingOn = false;
        }
    }

    private int positionOf(PlayButton button) {
        if (button == null || listView == null) {
            return -1;
        }
        int position = listView.getPositionForView(button);
        return position < 0 ? -1 : position - listView.getHeaderViewsCount();
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (currentButton != null) {
            currentButton.reset();
        }
        current = null;
        currentButton = null;
        currentListener = null;
    }

    public void release() {
        stop();
        rowListeners.clear();
        listView = null;
        adapter = null;
    }
}
