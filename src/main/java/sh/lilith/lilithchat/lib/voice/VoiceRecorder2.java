/*
 * Records 16-bit mono PCM from a microphone object on a background thread, writing it after a
 * 44-byte placeholder header. startRecord opens and truncates the file, reserves the header and
 * starts the thread. stopRecord sets the stop flag, waits for the thread to end, then either fills
 * in the WAV header and reports the file length, or deletes the file. The monitor guards
 * recordThread, output and path between the two calls; the recording thread reads only the
 * volatile stop flag.
 */
package sh.lilith.lilithchat.lib.voice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (16-bit mono PCM) on a thread of its own. Stopping
 * either keeps the file and reports its length through onEncodeComplete, or discards it.
 */
public class VoiceRecorder2 {

    public interface RecordListener {
        void onEncodeComplete(long length);

        void onRecordVolumeChange(int volume);
    }

    /**
     * This is the size of a canonical WAV header; zeros are written at start and overwritten by
     * writeHeader when the recording is kept.
     */
    private static final int HEADER_SIZE = 44;

    private final RecordListener listener;
    private Thread recordThread;
    /**
     * This is volatile so that the recording thread sees the flag set by stopRecord without taking
     * the lock.
     */
    private volatile boolean stopRequested;
    private RandomAccessFile output;
    private String path;

    public VoiceRecorder2(RecordListener listener) {
        this.listener = listener;
    }

    /** False when the file cannot be written or a recording is already running. */
    public synchronized boolean startRecord(final boolean reportVolume, String path) {
        // A non-null thread means a recording is running, because stopRecord clears it only after
        // the thread has ended.
        if (recordThread != null) {
            return false;
        }
        try {
            output = new RandomAccessFile(path, "rw");
            // Truncating removes earlier contents at the path, so that the length measured at stop
            // covers only this recording.
            output.setLength(0);
            output.write(new byte[HEADER_SIZE]);
        } catch (IOException e) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
                output = null;
            }
            return false;
        }
        this.path = path;
        stopRequested = false;
        final StandInMicrophone microphone = new StandInMicrophone();
        microphone.open();
        recordThread = new Thread("VoiceRecorder2") {
            @Override
            public void run() {
                // Each read takes a twentieth of a second of samples; at 16000 Hz that would be
                // 800 samples, or 1600 bytes.
                short[] samples = new short[StandInMicrophone.SAMPLE_RATE / 20];
                byte[] bytes = new byte[samples.length * 2];
                try {
                    while (!stopRequested) {
                        int n = microphone.read(samples);
                        long sum = 0;
                        for (int i = 0; i < n; i++) {
                            // The low byte comes first because WAV samples are little-endian.
                            bytes[2 * i] = (byte) samples[i];
                            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                            sum += Math.abs(samples[i]);
                        }
                        output.write(bytes, 0, n * 2);
                        // The n > 0 test guards the division by n. A mean absolute sample of 16384
                        // reports 16384*100/32767 = 50.
                        if (reportVolume && n > 0) {
                            // mean amplitude on a 0-100 scale
                            listener.onRecordVolumeChange((int) (sum * 100 / n / Short.MAX_VALUE));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    microphone.close();
                }
            }
        };
        recordThread.start();
        return true;
    }

    public void stopRecord(boolean discard) {
        long length;
        synchronized (this) {
            if (recordThread == null) {
                return;
            }
            stopRequested = true;
            boolean interrupted = false;
            // join is repeated after an interrupt, so the file is not closed while the thread
            // still writes; the interrupt is restored afterwards.
            while (recordThread.isAlive()) {
                try {
                    recordThread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            try {
                try {
                    // The length includes the 44 header bytes, so the PCM size is length - 44 and
                    // the listener gets the whole file size.
                    length = output.length();
                    if (!discard) {
                        writeHeader(output, length - HEADER_SIZE);
                    }
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                length = 0;
            }
            recordThread = null;
            if (discard) {
                new File(path).delete();
                return;
            }
        }
        // This is called outside the lock, so the listener may start a new recording from the
        // callback.
        listener.onEncodeComplete(length);
    }

    private static void writeHeader(RandomAccessFile out, long dataSize) throws IOException {
        int rate = StandInMicrophone.SAMPLE_RATE;
        out.seek(0);
        out.writeBytes("RIFF");
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        out.writeInt(Integer.reverseBytes((int) (dataSize + 36)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));   // PCM
        out.writeShort(Short.reverseBytes((short) 1));   // mono
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate * 2));    // bytes per second
        out.writeShort(Short.reverseBytes((short) 2));   // bytes per frame
        out.writeShort(Short.reverseBytes((short) 16));  // bits per sample
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataSize));
    }
}
