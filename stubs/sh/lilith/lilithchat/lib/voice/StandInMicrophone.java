/*
 * Stand-in for the device microphone (a device, which the JVM has not got). Once opened it yields
 * 16-bit mono PCM at 8000 Hz in real time: a 440 Hz tone whose loudness swells and fades twice a
 * second, so a recording is as long as it was held and its volume moves.
 */
package sh.lilith.lilithchat.lib.voice;

public class StandInMicrophone {
    public static final int SAMPLE_RATE = 8000;

    private long openedAt;
    private long samplesRead;

    public void open() {
        openedAt = System.nanoTime();
        samplesRead = 0;
    }

    /** Blocks until the samples the buffer holds have been "spoken", then fills it. */
    public int read(short[] buffer) {
        long due = openedAt + (samplesRead + buffer.length) * 1000000000L / SAMPLE_RATE;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
                return 0;
            }
        }
        for (int i = 0; i < buffer.length; i++) {
            double t = (double) (samplesRead + i) / SAMPLE_RATE;
            double loudness = 0.2 + 0.8 * Math.abs(Math.sin(2 * Math.PI * t));
            buffer[i] = (short) (Short.MAX_VALUE * 0.5 * loudness * Math.sin(2 * Math.PI * 440 * t));
        }
        samplesRead += buffer.length;
        return buffer.length;
    }

    public void close() {
    }
}
