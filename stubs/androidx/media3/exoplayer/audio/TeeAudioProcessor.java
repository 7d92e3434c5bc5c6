/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

/** Would hand each decoded buffer to its sink; the stand-in player decodes none. */
public final class TeeAudioProcessor implements AudioProcessor {
    public interface AudioBufferSink {
        void flush(int sampleRateHz, int channelCount, int encoding);
        void handleBuffer(ByteBuffer buffer);
    }

    public TeeAudioProcessor(AudioBufferSink sink) {}
}
