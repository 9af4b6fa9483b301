/*
 * Keeps one MediaPlayer for voice messages and remembers which message it is playing, guarding
 * both with the instance lock. play first stops everything, including the chat rows' player. It
 * starts a new player only when the requested message differs from the one playing, so a second
 * play of the same message acts as a stop. getVoiceDuration reads the length from a WAV header
 * when the file starts with RIFF, and otherwise asks a throwaway MediaPlayer.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;

import sh.lilith.lilithchat.pojo.ChatMessage;

/**
 * Plays a voice file for the React Native side through one MediaPlayer, and measures voice files.
 * Playing the message that is already playing stops it.
 */
public class VoicePlayHelper {

    private static final VoicePlayHelper INSTANCE = new VoicePlayHelper();

    private MediaPlayer player;
    private ChatMessage playing;

    public static VoicePlayHelper getInstance() {
        return INSTANCE;
    }

    /** Length of the recording in milliseconds, 0 when it cannot be read. */
    public int getVoiceDuration(String path) {
        // WAV, as the recorder writes it: bytes per second at 28, data size at 40
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            // A file shorter than the 44-byte header fails here and returns 0 from the catch,
            // without trying the MediaPlayer.
            file.readFully(header);
            if (new String(header, 0, 4, "US-ASCII").equals("RIFF")) {
                long byteRate = littleEndian(header, 28);
                // Example: a byte rate of 16000 and a data size of 32000 give 32000 * 1000 / 16000
                // = 2000 ms; a zero rate returns 0 instead of dividing.
                return byteRate == 0 ? 0 : (int) (littleEndian(header, 40) * 1000 / byteRate);
            }
        } catch (IOException e) {
            return 0;
        }
        MediaPlayer probe = new MediaPlayer();
        try {
            probe.setDataSource(path);
            probe.prepare();
            return probe.getDuration();
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            probe.release();
        }
    }

    private static long littleEndian(byte[] b, int at) {
        // Assembles four bytes lowest first; masking with 0xffL keeps each byte unsigned, so the
        // result stays within 0 to 2^32 - 1.
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    public void setStreamMute(AudioManager audioManager, int stream, boolean mute) {
        if (audioManager != null) {
            audioManager.adjustStreamVolume(stream,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Stops this player and the chat page's voice rows. */
    public void stopAll() {
        stop();
        VoicePlayControl.getInstance().stop();
    }

    private synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = null;
    }

    public void play(ChatMessage message, String path) {
        // Matches on server id and content; String.valueOf turns a null content into the text
        // "null" before comparing.
        boolean same = message != null && playing != null && message.serverMsgId == playing.serverMsgId
                && String.valueOf(message.content).equals(playing.content);
        stopAll();
        if (same) {
            return;
        }
        synchronized (this) {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(path);
                mp.prepare();
            } catch (IOException | RuntimeException e) {
                mp.release();
                return;
            }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer done) {
                    synchronized (VoicePlayHelper.this) {
                        // State is cleared only if this player is still current; a completion from
                        // a player that a newer play has replaced is ignored.
                        if (player == done) {
                            stop();
                        }
                    }
                }
            });
            player = mp;
            playing = message;
            mp.start();
        }
    }
}
